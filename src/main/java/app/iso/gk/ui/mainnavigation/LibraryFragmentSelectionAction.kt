/*
 * A function wrapper that forwards each selection action id to the fragment's onSelectionAction.
 */
package app.iso.gk.ui.mainnavigation

internal class LibraryFragmentSelectionAction(private val fragment: LibraryFragment) : Function1<Int, Unit> {

    override operator fun invoke(actionId: Int) = fragment.onSelectionAction(actionId)
}
