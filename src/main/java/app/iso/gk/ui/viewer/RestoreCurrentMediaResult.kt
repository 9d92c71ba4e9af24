/*
 * Calls restoreFromRecycleBin for one media item and catches any thrown exception into a failed
 * Result instead of propagating it.
 */
package app.iso.gk.ui.viewer

import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.restoreFromRecycleBin

internal class RestoreCurrentMediaResult(
    private val activity: VideoPlayerActivity,
    private val media: MediaItemObj,
) {
    fun restore(): Result<Boolean> {
        return runCatching { restoreFromRecycleBin(activity, media) }
    }
}
