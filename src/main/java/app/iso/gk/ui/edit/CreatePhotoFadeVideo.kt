/*
 * Turns a still image into an MP4 of the given length with a fade in or out, or a fade at each
 * end, then opens the result. It shows the processing overlay and sends a command to
 * EditCommandExport, which reports progress back onto the UI thread. On failure the temporary
 * output is deleted and a toast shown, while cancellation is rethrown. Once the try block is
 * reached, the input image is deleted whatever the outcome.
 */
package app.iso.gk.ui.edit

import android.view.View
import android.widget.Toast

import app.iso.gk.utils.EditCommandExport
import app.iso.gk.utils.EditProgress
import app.iso.gk.utils.showProgress

import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException

internal suspend fun PhotoEditActivity.createPhotoFadeVideo(
    inputFile: File,
    duration: Double,
    both: Boolean,
    fadeIn: Boolean,
) {
    binding.layoutProcessing.showProgress(EditProgress("Creating photo video…"))
    val output = File.createTempFile("photo-fade-", ".mp4", cacheDir)
    // Cleared once the export ends so late progress callbacks do not reshow the overlay.
    var keepProgress = true
    try {
        val seconds = String.format(Locale.US, "%.3f", duration)
        // Each fade lasts at most 2 s, and with both fades each gets at most half the clip, e.g. 3
        // s gives 1.5 s and 10 s gives 2 s.
        val fadeDuration = minOf(2.0, if (both) duration / 2 else duration)
        // A fade-out ends at the clip end, e.g. 10 − 2 = 8 s.
        val start = if (fadeIn) 0.0 else duration - fadeDuration
        val secondFade = if (both) ",fade=t=out:st=${duration - fadeDuration}:d=$fadeDuration" else ""
        // Padding rounds width and height up to even values for yuv420p encoding.
        val filter = "pad=ceil(iw/2)*2:ceil(ih/2)*2,fade=t=${if (fadeIn) "in" else "out"}:st=$start:d=$fadeDuration$secondFade"
        val command = buildString {
            append("-loop 1 -framerate 30 -i \"")
            append(inputFile.path)
            append("\" -t ")
            append(seconds)
            append(" -vf \"")
            append(filter)
            append("\" -c:v libx264 -preset veryfast -crf 12 -pix_fmt yuv420p -movflags +faststart -y \"")
            append(output.path)
            append('"')
        }
        val accepted = EditCommandExport.run(
            command,
            (duration * 1000).toLong(),
            { value: Int -> runOnUiThread { if (keepProgress && !isDestroyed) binding.layoutProcessing.showProgress(EditProgress("Creating photo video…", value)) } }
        )
        check(accepted)
        openCreatedVideo(output)
    } catch (error: Exception) {
        backgroundWork.failure()
        output.delete()
        // Cancellation propagates after cleanup and gets no toast.
        if (error is CancellationException) throw error
        Toast.makeText(this, "Unable to create fade", Toast.LENGTH_LONG).show()
    } finally {
        keepProgress = false
        inputFile.delete()
        // A running save keeps the overlay visible.
        if (!generatedVideoSave.isSaving) binding.layoutProcessing.root.visibility = View.GONE
    }
}
