package app.iso.gk.ocr

import android.content.Context
import android.graphics.Rect
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * On-device text extractor backed by Google ML Kit Text Recognition.
 *
 * The recogniser is created lazily once per process and shared between
 * callers.
 *
 * [extractText] is `suspend` so callers can fire it from a coroutine
 * scope (the call hops to [Dispatchers.IO] internally) and the result
 * has been materialised into plain Kotlin types — callers don't have to
 * juggle ML Kit's `Text` hierarchy directly.
 */
object OcrExtractor {

    /**
     * Loads an [InputImage] from [uri], runs ML Kit TextRecognition and
     * flattens the result into a [Result].
     */
    suspend fun extractText(context: Context, uri: Uri): Result =
        withContext(Dispatchers.IO) {
            // Decoding the image reads from the content resolver, which is why this runs on IO; a
            // read failure throws here, before recognition starts.
            val input = InputImage.fromFilePath(context, uri)
            // Cancelling the coroutine does not stop the ML Kit task, so both listeners check
            // isActive and drop results that arrive late.
            suspendCancellableCoroutine { continuation ->
                recognizer.process(input)
                    .addOnSuccessListener { text ->
                        if (!continuation.isActive) return@addOnSuccessListener
                        val blocks = text.textBlocks.map { block ->
                            Block(
                                text = block.text,
                                boundingBox = block.boundingBox,
                                lines = block.lines.map { line -> line.text }
                            )
                        }
                        continuation.resume(
                            Result(
                                fullText = text.text,
                                blocks = blocks
                            )
                        )
                    }
                    .addOnFailureListener { e ->
                        if (continuation.isActive) continuation.resumeWithException(e)
                    }
            }
        }

    /**
     * Built on the first call; the default lazy is synchronised, so concurrent first callers share
     * one client.
     */
    private val recognizer: TextRecognizer by lazy {
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    }

    /** Single block of recognised text. */
    data class Block(
        val text: String,
        val boundingBox: Rect?,
        val lines: List<String>
    )

    /** Result of an OCR run. */
    data class Result(
        val fullText: String,
        val blocks: List<Block>
    ) {
        val isEmpty: Boolean get() = fullText.isBlank()
        /**
         * Counts UTF-16 chars, including whitespace and line breaks.
         */
        val characterCount: Int get() = fullText.length
        /**
         * The blank guard is needed because splitting an empty string yields one empty element,
         * which would count as one word. Example: "  hello   world\n" trims to "hello   world" and
         * splits into 2 words.
         */
        val wordCount: Int
            get() = if (isEmpty) 0 else fullText.trim().split(Regex("\\s+")).size
    }
}
