/*
 * Compresses the bitmap to a full-quality JPEG temp file in the activity's cache directory and
 * returns it, deleting any partly written file on failure.
 */
package app.iso.gk.ui.edit

import android.graphics.Bitmap
import java.io.File

internal class ClipResultWriter(
    private val activity: PhotoEditActivity,
    private val bitmap: Bitmap
) {
    fun write(): File {
        val file = File.createTempFile("merge-clip-result-", ".jpg", activity.cacheDir)
        return try {
            try {
                file.outputStream().use { stream ->
                    check(bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream))
                }
            } catch (error: Exception) {
                file.delete()
                throw error
            }
            file
        } finally {
            // The bitmap is recycled on success and failure alike, so callers must not use it
            // afterwards.
            bitmap.recycle()
        }
    }
}
