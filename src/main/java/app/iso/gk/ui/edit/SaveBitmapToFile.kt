/*
 * Writes the bitmap to file as PNG; check throws if compression fails.
 */
package app.iso.gk.ui.edit

import android.graphics.Bitmap

import java.io.File

internal fun saveBitmapToFile(file: File, bitmap: Bitmap) {
    file.outputStream().use { output ->
        check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
    }
}
