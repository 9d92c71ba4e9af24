/*
 * Builds a failure handler that cancels the given FFmpeg session by its id.
 */
package app.iso.gk.viewmodel

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegSession

internal fun cancelSessionOnFailure(session: FFmpegSession): (Throwable) -> Unit = {
    FFmpegKit.cancel(session.sessionId)
}
