/*
 * Shows an indefinite snackbar offering to save a streamed file; tapping its action launches a
 * coroutine in the activity's lifecycle scope that saves the stream and toasts the outcome.
 */
package app.iso.gk.ui.viewer

import android.net.Uri
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.iso.gk.sync.StreamDownloads
import com.google.android.material.snackbar.Snackbar
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

private class SaveStreamToast(
    private val activity: VideoPlayerActivity,
    private val stream: Uri,
) {
    suspend fun save() {
        val message = try {
            StreamDownloads.save(activity, stream)
        } catch (ex: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of showing an error toast.
            throw ex
        } catch (ex: Exception) {
            // Any other failure shows its message, or a fixed fallback when it has none.
            ex.message ?: "Download failed"
        }
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }
}

/** While the viewer shows [stream], a file streamed from a paired device, it offers to save that file to this device. */
internal fun VideoPlayerActivity.offerStreamSave(stream: Uri) {
    Snackbar.make(findViewById(android.R.id.content), "Streamed from a paired device", Snackbar.LENGTH_INDEFINITE)
        .setAction("Save to this device") { lifecycleScope.launch { SaveStreamToast(this@offerStreamSave, stream).save() } }.show()
}
