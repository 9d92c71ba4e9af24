/*
 * Writes a bitmap as PNG to a temp file in the activity cache directory, recycling the bitmap on
 * success and failure; a false compress result throws through check.
 */
package app.iso.gk.ui.edit

import android.graphics.Bitmap

import java.io.File

internal fun PhotoEditActivity.saveBitmapToTempFile(bitmap: Bitmap): File {
    val file = File.createTempFile("photo-composition-", ".png", cacheDir)
    try {
        file.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
    } catch (error: Throwable) {
        bitmap.recycle()
        throw error
    }
    bitmap.recycle()
    return file
}
