/*
 * Wraps AndroidWorkbookPreview in a stored lambda that passes the sheet list through unchanged.
 */
package app.iso.gk.ui.viewer

import androidx.compose.runtime.Composable

import app.obvoto.shared.screens.WorkbookPreviewSheet

internal val pdfViewerWorkbookPreview: @Composable (List<WorkbookPreviewSheet>) -> Unit = { sheets ->
    AndroidWorkbookPreview(sheets)
}
