/*
 * Runs an FFmpeg command through FFmpegKit as a suspending call that resumes with whether the
 * command returned a success code. Both overloads reduce the command to an argument array.
 * Statistics callbacks become percentages for the caller, and cancelling the coroutine cancels the
 * FFmpeg session.
 */
package app.iso.gk.utils

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.ReturnCode
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object EditCommandExport {
    /**
     * FFmpegKit's own parser splits the single string into arguments.
     */
    suspend fun run(command: String, durationMs: Long, progress: (Int) -> Unit): Boolean =
        execute(FFmpegKitConfig.parseArguments(command), durationMs, progress)

    suspend fun run(arguments: List<String>, durationMs: Long, progress: (Int) -> Unit): Boolean =
        execute(arguments.toTypedArray(), durationMs, progress)

    /**
     * Completion resumes with whether the return code is a success, and log output is ignored. The
     * isActive checks stop late callbacks from resuming or reporting progress once the
     * continuation is cancelled or finished.
     */
    private suspend fun execute(
        arguments: Array<String>, durationMs: Long, progress: (Int) -> Unit
    ): Boolean = suspendCancellableCoroutine { continuation ->
        val session = FFmpegKit.executeWithArgumentsAsync(
            arguments,
            { result ->
                if (continuation.isActive) continuation.resume(ReturnCode.isSuccess(result.returnCode))
            },
            {},
            { stats ->
                if (continuation.isActive) {
                    // The percentage is elapsed time divided by duration, times 100, kept within 0
                    // to 99. A zero or negative duration is treated as 1 ms, so the divisor is
                    // never zero.
                    progress((stats.time / durationMs.coerceAtLeast(1L) * 100).toInt().coerceIn(0, 99))
                }
            },
            EditorExecution.decoderExecutor { continuation.isActive }
        )
        // Cancelling the coroutine stops the running FFmpeg session by its id.
        continuation.invokeOnCancellation { FFmpegKit.cancel(session.sessionId) }
    }
}
