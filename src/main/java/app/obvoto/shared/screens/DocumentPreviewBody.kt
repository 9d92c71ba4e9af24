/*
 * Renders one document preview state inside the shared scrolling column by matching on the state.
 * It can show a loading line, nothing, an extract button, an external message with an open button,
 * readable text with its notices, or a caller-supplied workbook slot. Action buttons appear only
 * when their callback is non-null, so callers choose which actions exist by passing or omitting
 * lambdas.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obvoto.shared.controls.DocumentTextContent

/** Shared layout for the document preview branches. */
@Composable
fun DocumentPreviewBody(
    state: DocumentPreviewState,
    textStyle: TextStyle,
    detailStyle: TextStyle,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    wordNoticePadding: PaddingValues = PaddingValues(top = 12.dp, bottom = 4.dp),
    onOpenWith: (() -> Unit)? = null,
    onExtract: (() -> Unit)? = null,
    workbook: @Composable (List<WorkbookPreviewSheet>) -> Unit = {},
) {
    // Every branch draws inside the same column, so padding and scrolling stay the same whatever
    // the state.
    DocumentPreviewColumn(modifier, contentPadding) {
        when (state) {
            DocumentPreviewState.Loading -> BasicText("Opening file…", style = detailStyle)
            // Unavailable draws nothing, leaving only the column's padding.
            DocumentPreviewState.Unavailable -> Unit
            // With no onExtract callback, the Archive state shows an empty column.
            DocumentPreviewState.Archive -> onExtract?.let { PreviewAction("Extract ZIP", it) }
            is DocumentPreviewState.External -> {
                // The message goes in with both flags false, while Readable passes its markdown
                // flag in the same slot.
                DocumentTextContent(state.message, textStyle, Modifier, false, false)
                onOpenWith?.let { PreviewAction("Open With", it) }
            }
            is DocumentPreviewState.Readable -> {
                DocumentTextContent(state.text, textStyle, Modifier, state.markdown, false)
                // This notice sits directly under the text, spaced by wordNoticePadding, in a 12
                // sp detail style.
                if (state.textOnlyWord) {
                    BasicText(
                        "Text view · Original page layout and embedded images are not shown.",
                        modifier = Modifier.padding(wordNoticePadding),
                        style = detailStyle.copy(fontSize = 12.sp),
                    )
                }
                // A null limit message adds nothing; otherwise it follows the text and any Word
                // notice.
                state.previewLimitMessage?.let { BasicText(it, style = detailStyle) }
            }
            is DocumentPreviewState.Workbook -> workbook(state.sheets)
        }
    }
}

@Composable
private fun PreviewAction(label: String, onClick: () -> Unit) {
    // Full width and at least 48 dp tall, each action button stays a large tap target.
    Button(onClick, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(label) }
}
