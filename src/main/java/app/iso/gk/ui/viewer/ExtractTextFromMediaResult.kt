/*
 * Suspends while OcrExtractor extracts text from one media URI, using the viewer activity as
 * context.
 */
package app.iso.gk.ui.viewer

import android.net.Uri
import app.iso.gk.ocr.OcrExtractor

internal class ExtractTextFromMediaResult(
    private val activity: VideoPlayerActivity,
    private val uri: Uri,
) {
    suspend fun extract(): OcrExtractor.Result {
        return OcrExtractor.extractText(activity, uri)
    }
}
