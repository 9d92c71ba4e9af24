/*
 * Wraps the fragment's selectionAction as a function object taking an action id.
 */
package app.iso.gk.ui.mainnavigation

internal class SelectionActionFunction(
    private val fragment: MusicAlbumsFragment
) : (Int) -> Unit {
    override fun invoke(actionId: Int) {
        fragment.selectionAction(actionId)
    }
}
