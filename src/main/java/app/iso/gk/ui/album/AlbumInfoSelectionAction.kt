/*
 * Forwards a selection action id to the fragment's handler.
 */
package app.iso.gk.ui.album

private class AlbumInfoSelectionAction(private val receiver: AlbumInfoFragment) : (Int) -> Unit {
    override fun invoke(id: Int) = receiver.onSelectionAction(id)
}
