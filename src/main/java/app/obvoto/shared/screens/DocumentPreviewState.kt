/*
 * Models each state a document preview can take: loading, readable text, workbook sheets, an
 * external case carrying a message, an archive, or unavailable.
 */
package app.obvoto.shared.screens

sealed interface DocumentPreviewState {
    data object Loading : DocumentPreviewState

    /**
     * Every field except text has a default, so plain text needs only the text argument.
     */
    data class Readable(
        val text: String,
        val markdown: Boolean = false,
        val textOnlyWord: Boolean = false,
        val previewLimitMessage: String? = null,
    ) : DocumentPreviewState

    data class Workbook(
        val sheets: List<WorkbookPreviewSheet>,
    ) : DocumentPreviewState

    data class External(
        val message: String,
    ) : DocumentPreviewState

    data object Archive : DocumentPreviewState

    data object Unavailable : DocumentPreviewState
}
