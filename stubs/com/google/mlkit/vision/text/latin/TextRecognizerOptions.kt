// Stand-in for ML Kit's Latin-script recogniser options (com.google.mlkit:text-recognition, native
// code that cannot run on the JVM): the default options name tesseract's English data.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor(val language: String) {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions("eng")
    }
}
