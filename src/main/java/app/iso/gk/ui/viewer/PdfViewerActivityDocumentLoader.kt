/*
 * Reads the activity's document from the intent URI, throwing IllegalStateException when the
 * intent carries no data.
 */
package app.iso.gk.ui.viewer

internal class PdfViewerActivityDocumentLoader(private val activity: PdfViewerActivity) {
    suspend fun read() = activity.readDocument(activity.intent.data ?: error("Missing document"))
}
