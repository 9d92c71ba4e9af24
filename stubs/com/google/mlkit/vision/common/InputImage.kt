// Stand-in for ML Kit's vision input (com.google.mlkit, whose recognisers are native code that
// cannot run on the JVM): only the members the app calls. Holds the encoded image file's bytes.
package com.google.mlkit.vision.common

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException

class InputImage private constructor(internal val bytes: ByteArray) {
    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun fromFilePath(context: Context, imageUri: Uri): InputImage {
            val stream = if (imageUri.scheme == "file") File(imageUri.path!!).inputStream()
            else context.contentResolver.openInputStream(imageUri) ?: throw IOException("Cannot open $imageUri")
            return InputImage(stream.use { it.readBytes() })
        }
    }
}
