/*
 * Forwards a filmstrip handle and its fraction to the activity's moveFilmstripHandle.
 */
package app.iso.gk.ui.edit

private class FilmstripHandleListener(
    private val activity: VideoEditActivity
) : (Int, Float) -> Unit {
    override fun invoke(handle: Int, fraction: Float) {
        activity.moveFilmstripHandle(handle, fraction)
    }
}
