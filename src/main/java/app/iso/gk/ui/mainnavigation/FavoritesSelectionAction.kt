/*
 * Forwards a selection action id to the fragment's onSelectionAction handler.
 */
package app.iso.gk.ui.mainnavigation

private class FavoritesSelectionAction(private val fragment: FavoritesFragment) :
    Function1<Int, Unit> {
    override fun invoke(id: Int) = fragment.onSelectionAction(id)
}
