/*
 * Turns LocalDocumentReader output into a preview state: a workbook when the reader returned
 * sheets, otherwise a readable view of its text, markdown and word content.
 */
package app.iso.gk.ui.viewer

import app.iso.gk.model.MediaItemObj
import app.obvoto.shared.screens.DocumentPreviewState
import app.obvoto.shared.screens.WorkbookPreviewSheet

internal class PdfViewerActivityPreviewLoader(
    private val activity: PdfViewerActivity,
    private val item: MediaItemObj,
) {
    suspend fun read(): DocumentPreviewState {
        val preview = LocalDocumentReader.read(activity, item)
        // Any non-null sheets list, even an empty one, selects the workbook form; each sheet keeps
        // only its name and rows.
        return preview.sheets?.let {
            DocumentPreviewState.Workbook(it.map { sheet ->
                WorkbookPreviewSheet(sheet.name, sheet.rows)
            })
        } ?: DocumentPreviewState.Readable(
            preview.text,
            preview.markdown,
            preview.word,
            preview.truncated.takeIf { it }
                ?.let { "Showing the beginning of this large document. Open With displays the full file." },
        )
    }
}
