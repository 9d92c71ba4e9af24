/*
 * Applies the export watermark, then writes the result at quality 100 in the given format to a
 * returned cache temp file, deleting a partly written file on failure.
 */
package app.iso.gk.ui.edit

import android.graphics.Bitmap
import app.iso.gk.utils.ExportWatermark
import java.io.File

internal class WatermarkedPhotoWriter(
    private val activity: PhotoEditActivity,
    private val bitmap: Bitmap,
    private val format: Bitmap.CompressFormat
) {
    fun write(): File {
        val output = ExportWatermark.photo(activity, bitmap)
        return try {
            File.createTempFile("overwrite-photo-", ".tmp", activity.cacheDir).also { file ->
                try {
                    file.outputStream().use { stream ->
                        check(output.compress(format, 100, stream))
                    }
                } catch (error: Exception) {
                    file.delete()
                    throw error
                }
            }
        } finally {
            // The watermark call may hand back the input itself, so the output is recycled only
            // when it is a separate bitmap.
            if (output !== bitmap) {
                output.recycle()
            }
            bitmap.recycle()
        }
    }
}
