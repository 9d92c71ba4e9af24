package app.iso.gk.ui.gallery

import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.restoreFromRecycleBin

/**
 * Runs the recycle-bin restore of [media]. Wrapping it in [runCatching] keeps any exception
 * from propagating to the caller.
 */
internal class RestoreMediaAttempt(
    private val activity: GalleryPagerActivity,
    private val media: MediaItemObj,
) {

    /**
     * @return the [Result] wrapping the boolean returned by [restoreFromRecycleBin]. On
     * failure the original [Throwable] is preserved.
     */
    fun run(): Result<Boolean> = runCatching {
        // Any thrown exception becomes a failure. A returned false is still a success.
        restoreFromRecycleBin(activity, media)
    }
}
