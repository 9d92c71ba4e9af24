package app.iso.gk.ui.viewer

import android.net.Uri
import android.widget.Toast
import app.iso.gk.sync.StreamDownloads
import java.util.concurrent.CancellationException

private class SaveStreamToast(
    private val activity: VideoPlayerActivity,
    private val stream: Uri,
) {
    suspend fun save() {
        val message = try {
            StreamDownloads.save(activity, stream)
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Exception) {
            // Other failures show their own message, or a fallback when it is null.
            ex.message ?: "Download failed"
        }
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }
}
