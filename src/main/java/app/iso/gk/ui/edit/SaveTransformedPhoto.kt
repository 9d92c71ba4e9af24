/*
 * Decodes a photo, applies the matrix with filtering, and overwrites the same file as PNG,
 * returning it.
 */
package app.iso.gk.ui.edit

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix

import java.io.File
import java.io.FileOutputStream

internal fun saveTransformedPhoto(file: File, matrix: Matrix): File {
    val original = BitmapFactory.decodeFile(file.path)
    val output = Bitmap.createBitmap(original, 0, 0, original.width, original.height, matrix, true)
    // Safe to truncate the source here because it was fully decoded into memory above.
    FileOutputStream(file).use { output.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // createBitmap may hand back the source bitmap itself
    if (output !== original) output.recycle()
    original.recycle()
    return file
}
