/*
 * Prepares an edited video for overwriting the content at uri. It shows progress, applies the
 * watermark step with percent updates, and makes sure the result is a separate file. It then hides
 * the panel and passes that file to overwriteController.
 */
package app.iso.gk.ui.edit

import android.net.Uri
import android.view.View
import app.iso.gk.utils.EditProgress
import app.iso.gk.utils.ExportWatermark
import app.iso.gk.utils.showMessage
import app.iso.gk.utils.showProgress
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun VideoEditActivity.saveVideoChoice(path: String, uri: Uri) {
    try {
        binding.layoutProcessing.showProgress(
            EditProgress("Preparing video…", 0)
        )
        val source = File(path)
        // Progress updates from the callback are posted through runOnUiThread before the layout is
        // touched.
        val prepared = ExportWatermark.video(this, source) { percent ->
            runOnUiThread {
                binding.layoutProcessing.showProgress(
                    EditProgress("Applying obvoTo signature…", percent)
                )
            }
        }
        // The watermark step may hand back the source itself; stage a copy so the original is not overwritten in place.
        val preparedFile = if (prepared == source) {
            // The disk copy runs on Dispatchers.IO.
            withContext(Dispatchers.IO) {
                File.createTempFile("overwrite-video-", ".mp4", cacheDir).also {
                    source.copyTo(it, overwrite = true)
                }
            }
        } else {
            prepared
        }
        binding.layoutProcessing.root.visibility = View.GONE
        overwriteController.request(uri, preparedFile)
    } catch (e: Exception) {
        // Cancellation is rethrown so that it is not reported as a failed save.
        if (e is CancellationException) throw e
        binding.layoutProcessing.root.visibility = View.GONE
        showMessage("Could not prepare video for overwrite")
    }
}
