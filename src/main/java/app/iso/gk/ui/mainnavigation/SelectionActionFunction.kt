/*
 * Forwards a selection action id to the fragment's onSelectionAction.
 */
package app.iso.gk.ui.mainnavigation

internal class SelectionActionFunction(
    private val owner: AlbumsFragment
) : (Int) -> Unit {
    operator override fun invoke(id: Int) = owner.onSelectionAction(id)
}
