/*
 * Builds a short video from one captured picture and a chosen audio track, shown in a bottom
 * sheet. setAudio copies the picked audio into a cache file and reads its duration. Only after
 * that can render write the bitmap as a PNG, call PhotoMusicExport.create with the chosen length
 * and volume, and hand the resulting file to ready. The audio, processing and loading fields are
 * shared by the dismiss listener, setAudio and render. While processing is set, dismissing the
 * sheet does not delete the audio.
 */
package app.iso.gk.ui.edit.photo

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.iso.gk.databinding.LayoutBackgroundMusicBinding
import app.iso.gk.ui.offcanvas.SharedCheckboxControls
import app.iso.gk.utils.EditProgress
import app.iso.gk.utils.EditorExecution
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PhotoMusicSheet(
    private val activity: AppCompatActivity,
    private val choose: () -> Unit,
    private val capture: () -> Bitmap,
    private val progress: (EditProgress?) -> Unit,
    private val ready: (File) -> Unit
) {
    private val binding = LayoutBackgroundMusicBinding.inflate(activity.layoutInflater)
    private val dialog = BottomSheetDialog(activity)
    private var audio: File? = null
    /**
     * Length of the loaded audio in milliseconds, and the upper bound for the length render
     * accepts.
     */
    private var durationMs = 0L
    private var fullTrack = true
    private var processing = false
    private var loading: Job? = null

    /**
     * Starts disabled because fullTrack starts true; the checkbox callback toggles it.
     */
    private val seconds = EditText(activity).apply {
        hint = "Duration in seconds"
        setText("10")
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        isEnabled = false
    }

    init {
        binding.txtVideoVolume.visibility = View.GONE
        binding.seekVideoVolume.visibility = View.GONE
        binding.audioView.visibility = View.GONE
        // render divides this by 100, so the default gives a volume factor of 1.0.
        binding.seekBackgroundMusicVolume.progress = 100
        // The duration field is only editable when the full track is not used
        SharedCheckboxControls.add(
            binding.seekBackgroundMusicVolume.parent as LinearLayout,
            "Full audio track",
            { fullTrack }
        ) { checked ->
            fullTrack = checked
            seconds.isEnabled = !checked
        }
        (binding.seekBackgroundMusicVolume.parent as LinearLayout)
            .addView(seconds)

        binding.btnAddBackgroundAudio.setOnClickListener { choose() }
        binding.musicBtnFinish.setOnClickListener { dialog.dismiss() }
        binding.btnProcessAddBackgroundMusic.setOnClickListener { render() }
        dialog.setContentView(binding.root)
        // Keep the selected audio while an export is using it
        dialog.setOnDismissListener {
            if (!processing) {
                loading?.cancel()
                audio?.delete()
                audio = null
            }
        }
    }

    fun show() = dialog.show()

    fun setAudio(uri: Uri) {
        // Drops any earlier load and its file so only one temp audio exists, and hides the render
        // button until a duration is known.
        loading?.cancel()
        audio?.delete()
        audio = null
        binding.btnProcessAddBackgroundMusic.visibility = View.GONE
        binding.txtAddBackgroundMusic.text = "Loading audio…"
        loading = activity.lifecycleScope.launch {
            val target = File.createTempFile("photo-music-", ".audio", activity.cacheDir)
            try {
                durationMs = withContext(EditorExecution.dispatcher) {
                    // A null stream from the resolver fails requireNotNull, and that exception is
                    // handled by the catch below.
                    activity.contentResolver.openInputStream(uri).use { stream ->
                        val input = requireNotNull(stream)
                        target.outputStream().use(input::copyTo)
                    }
                    val retriever = MediaMetadataRetriever()
                    try {
                        retriever.setDataSource(target.path)
                        // Missing or non-numeric duration metadata becomes 0, which the require
                        // below rejects, so such files end in the error branch.
                        retriever
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                            ?.toLongOrNull() ?: 0L
                    } finally {
                        retriever.release()
                    }
                }
                require(durationMs > 0)
                audio = target
                binding.txtAddBackgroundMusic.text = "Selected audio · ${durationMs / 1000.0} seconds"
                seconds.setText(String.format(
                    Locale.US,
                    "%.1f",
                    minOf(10.0, durationMs / 1000.0)
                ))
                binding.btnProcessAddBackgroundMusic.visibility = View.VISIBLE
            } catch (exception: Exception) {
                target.delete()
                // The temp file is removed first. Cancellation is then rethrown so the coroutine
                // ends as cancelled without showing the error.
                if (exception is CancellationException) {
                    throw exception
                }
                binding.txtAddBackgroundMusic.text = "Choose another audio file"
                Toast.makeText(
                    activity,
                    "Unable to read this audio",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun render() {
        val track = audio ?: return
        val length = if (fullTrack) {
            durationMs
        } else {
            // For example "2.5" gives 2500 ms; empty or non-numeric text gives 0, which the next
            // check rejects.
            seconds.text.toString().toDoubleOrNull()?.times(1000)?.toLong() ?: 0L
        }
        // With an 8000 ms track, asking for 9 seconds gives 9000 > 8000 and is refused with an
        // error on the field.
        if (length <= 0 || length > durationMs) {
            seconds.error = "Choose a duration up to ${durationMs / 1000.0} seconds"
            return
        }
        // Must be set before dismiss, or the dismiss listener would delete the audio this export
        // needs.
        processing = true
        dialog.dismiss()
        progress(EditProgress("Preparing photo and music…"))
        activity.lifecycleScope.launch {
            val frame = File.createTempFile("photo-music-frame-", ".png", activity.cacheDir)
            val output = File.createTempFile("photo-music-video-", ".mp4", activity.cacheDir)
            try {
                try {
                    val image = capture()
                    try {
                        withContext(EditorExecution.dispatcher) {
                            frame.outputStream().use { stream ->
                                check(image.compress(Bitmap.CompressFormat.PNG, 100, stream))
                            }
                        }
                    } finally {
                        // Recycled whether or not the PNG write succeeded, so the bitmap from
                        // capture is not reused after this.
                        image.recycle()
                    }
                    // A false result throws IllegalStateException, which goes to the same failure
                    // path as any other error.
                    check(PhotoMusicExport.create(
                        frame,
                        track,
                        output,
                        length,
                        binding.seekBackgroundMusicVolume.progress / 100f
                    ) { value ->
                        activity.runOnUiThread {
                            // Updates that arrive after the finally block clears processing are
                            // ignored, so they cannot show progress again after progress(null).
                            if (processing) {
                                progress(EditProgress("Creating photo video…", value))
                            }
                        }
                    })
                    progress(null)
                    ready(output)
                } catch (exception: Exception) {
                    // On success the output file goes to ready; here only the partial output is
                    // removed.
                    output.delete()
                    progress(null)
                    if (exception is CancellationException) {
                        throw exception
                    }
                    Toast.makeText(
                        activity,
                        "Unable to create photo video",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } finally {
                // Runs on success, failure and cancellation. The audio file is consumed, so
                // another export needs a newly chosen track.
                frame.delete()
                track.delete()
                audio = null
                processing = false
            }
        }
    }
}
