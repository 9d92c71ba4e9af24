/*
 * Renders a still image and an audio file into an H.264/AAC video with FFmpegKit. The call
 * suspends until the session finishes and returns whether FFmpeg reported success. While it runs,
 * a progress percentage is reported, and cancelling the coroutine cancels the FFmpeg session.
 */
package app.iso.gk.ui.edit.photo

import app.iso.gk.utils.EditorExecution
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import java.io.File
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object PhotoMusicExport {

    suspend fun create(
        image: File,
        audio: File,
        output: File,
        durationMs: Long,
        volume: Float,
        onProgress: (Int) -> Unit
    ): Boolean {
        // Throws IllegalArgumentException when the duration is not positive. The duration is also
        // the divisor for progress.
        require(durationMs > 0)
        // 2500 ms becomes "2.500". Locale.US keeps a dot as the decimal separator whatever the
        // device locale is.
        val seconds = "%.3f".format(Locale.US, durationMs / 1000.0)
        // Volume is clamped first, so 1.5 becomes "1.000".
        val soundVolume = "%.3f".format(Locale.US, volume.coerceIn(0f, 1f))
        // The looped image is cut to the duration with -t. The pad filter rounds each dimension up
        // to even, which yuv420p needs, so 1001x667 becomes 1002x668.
        val command = "-loop 1 -framerate 30 -i ${image.quotePath()} -i ${audio.quotePath()}" +
            " -map 0:v:0 -map 1:a:0 -t $seconds" +
            " -vf pad=ceil(iw/2)*2:ceil(ih/2)*2" +
            " -af volume=$soundVolume" +
            " -c:v libx264 -preset veryfast -crf 12 -tune stillimage -pix_fmt yuv420p" +
            " -c:a aac -b:a 192k -movflags +faststart -y ${output.quotePath()}"
        return suspendCancellableCoroutine { continuation ->
            val session = FFmpegKit.executeAsync(
                command,
                { completed ->
                    if (continuation.isActive) continuation.resume(ReturnCode.isSuccess(completed.returnCode))
                },
                {},
                { stats -> onProgress(((stats.time / durationMs) * 100).toInt().coerceIn(0, 99)) },
                EditorExecution.decoderExecutor { continuation.isActive }
            )
            // Stops the running FFmpeg process when the caller's coroutine is cancelled.
            continuation.invokeOnCancellation { FFmpegKit.cancel(session.sessionId) }
        }
    }

    /**
     * Quotes the path so spaces don't split the argument. Embedded double quotes are
     * backslash-escaped.
     */
    private fun File.quotePath(): String =
        "\"" + path.replace("\"", "\\\"") + "\""
}
