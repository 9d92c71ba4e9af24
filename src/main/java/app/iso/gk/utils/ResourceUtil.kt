/*
 * Copies a raw resource into a file in 1 KB chunks, replacing any existing file at that path.
 */
package app.iso.gk.utils

import android.content.res.Resources
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object ResourceUtil {
    fun rawToFile(resId: Int, resources: Resources, file: File) {
        val stream = resources.openRawResource(resId)
        if (file.exists()) {
            file.delete()
        }
        val output = FileOutputStream(file)
        try {
            val buff = ByteArray(1024)
            var read: Int
            // The read returns -1 at end of stream, which ends the loop.
            while (stream.read(buff).also { read = it } > 0) {
                output.write(buff, 0, read)
            }
        } catch (_: IOException) {
            // A partial copy is removed, so a failed copy leaves no file that looks complete.
            file.delete()
        } finally {
            // The input and output streams are closed whether or not the copy failed.
            stream.close()
            output.flush()
            output.close()
        }
    }
}
