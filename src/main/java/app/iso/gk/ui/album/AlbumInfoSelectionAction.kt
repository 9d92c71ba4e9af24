package app.iso.gk.ui.album

/**
 * Passes the chosen action's Int straight to the fragment's handler.
 */
private class AlbumInfoSelectionAction(private val receiver: AlbumInfoFragment) : (Int) -> Unit {
    override fun invoke(p1: Int) = receiver.onSelectionAction(p1)
}
