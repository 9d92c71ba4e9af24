package app.iso.gk.ui.viewer

/**
 * Viewer for documents that are neither media nor PDF; reuses [PdfViewerActivity]
 * without PDF rendering.
 */
class FileViewerActivity : PdfViewerActivity() {
    /**
     * Turns off PDF rendering in the shared viewer.
     */
    override val rendersPdf: Boolean get() = false
}
