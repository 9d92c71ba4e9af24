/*
 * Resumes the suspended caller with the finished FFmpeg session. If that caller is no longer
 * waiting and the model reports sessionClosed, it calls cleanupTemporaryEdits instead.
 */
package app.iso.gk.viewmodel

import com.arthenica.ffmpegkit.FFmpegSession
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class SessionCompleteCallback(
    private val continuation: CancellableContinuation<FFmpegSession>,
    private val model: EditVideoViewModel,
) : FFmpegSessionCompleteCallback {
    override fun apply(session: FFmpegSession) {
        if (continuation.isActive) continuation.resume(session)
        else if (model.sessionClosed) model.cleanupTemporaryEdits()
    }
}
