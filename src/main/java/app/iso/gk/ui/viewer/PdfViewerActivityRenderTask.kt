/*
 * Runnable that prepares and shows a PDF for the activity. It reads the document if not yet
 * loaded, copies it into a cached file and opens an isolated rendering session. It then renders at
 * the given width.
 */
package app.iso.gk.ui.viewer

internal class PdfViewerActivityRenderTask(private val activity: PdfViewerActivity, private val width: Int) : Runnable {
    override fun run() {
        try {
            val uri = activity.document?.uri ?: activity.intent.data ?: error("Missing document")
            if (activity.document == null) activity.document = activity.readDocument(uri)
            val copy = DocumentProviderFiles.copyPdf(activity.applicationContext, uri)
            // The activity may close during the copy; the copy is then deleted instead of being
            // kept.
            if (activity.closed) {
                copy.delete()
                return
            }
            activity.cached = copy
            activity.renderer = IsolatedDocumentSession(activity.applicationContext)
            // Closing can also happen while the session starts, so both the session and the copy
            // are released.
            if (activity.closed) {
                activity.renderer?.close()
                copy.delete()
                return
            }
            activity.render(width)
        } catch (error: Exception) {
            activity.cached?.delete()
            activity.cached = null
            activity.showError(error.message)
        }
    }
}
