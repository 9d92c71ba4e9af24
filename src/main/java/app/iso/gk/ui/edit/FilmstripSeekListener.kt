/*
 * Passes a seek fraction straight to the activity's seekFilmstrip.
 */
package app.iso.gk.ui.edit

private class FilmstripSeekListener(
    private val activity: VideoEditActivity
) : (Float) -> Unit {
    override fun invoke(fraction: Float) {
        activity.seekFilmstrip(fraction)
    }
}
