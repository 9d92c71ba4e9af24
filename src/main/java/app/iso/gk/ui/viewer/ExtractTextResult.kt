/*
 * Wraps one OCR call by reading the fragment's context at call time and passing it, with the URI,
 * to OcrExtractor.
 */
package app.iso.gk.ui.viewer

import android.net.Uri
import app.iso.gk.ocr.OcrExtractor

class ExtractTextResult(
    private val fragment: PaneMediaViewerFragment,
    private val uri: Uri,
) {
    suspend fun extract(): OcrExtractor.Result {
        val context = fragment.requireContext()
        return OcrExtractor.extractText(context, uri)
    }
}
