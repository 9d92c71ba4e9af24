/*
 * Runs text recognition on a media URI off the main thread, then shows the text in a bottom sheet,
 * or a message when none was found. Other failures become a user message, and the extract button
 * is re-enabled on every exit, including cancellation.
 */
package app.iso.gk.ui.viewer

import android.net.Uri
import app.iso.gk.R
import app.iso.gk.ocr.ExtractedTextBottomSheet
import app.iso.gk.utils.showMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class ExtractTextAction(
    private val fragment: PaneMediaViewerFragment,
    private val uri: Uri,
) {
    suspend operator fun invoke() {
        try {
            // Recognition runs on the Default dispatcher, and the code after withContext resumes
            // on the caller's dispatcher to update the UI.
            val result = withContext(Dispatchers.Default) {
                ExtractTextResult(fragment, uri).extract()
            }
            if (result.isEmpty) {
                val context = fragment.requireContext()
                context.showMessage(fragment.getString(R.string.ocr_no_text_found))
            } else {
                ExtractedTextBottomSheet.show(
                    fragment.childFragmentManager,
                    result.fullText,
                    result.wordCount,
                    result.characterCount,
                )
            }
        } catch (e: CancellationException) {
            // The exception is rethrown so coroutine cancellation keeps propagating and is not
            // reported to the user as an error.
            throw e
        } catch (e: Exception) {
            val context = fragment.requireContext()
            context.showMessage("Could not read text: ${e.localizedMessage ?: "Unknown error"}")
        } finally {
            enableExtractButton()
        }
    }

    private fun enableExtractButton() {
        fragment.ui?.btnExtractText?.isEnabled = true
    }
}
