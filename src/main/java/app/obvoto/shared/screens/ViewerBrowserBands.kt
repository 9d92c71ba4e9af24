/*
 * Splits a height into header, content and footer bands that always sum to it, clamping the header
 * first.
 */
package app.obvoto.shared.screens

data class ViewerBrowserBands(
    val header: Int,
    val content: Int,
    val footer: Int,
) {
    /**
     * Offset where the footer starts, measured from the top.
     */
    val footerTop: Int get() = header + content

    companion object {
        fun measure(height: Int, header: Int, footer: Int): ViewerBrowserBands {
            val clampedHeader = header.coerceIn(0, height)
            val remaining = height - clampedHeader
            val clampedFooter = footer.coerceIn(0, remaining)
            // Example: height 100, header 30, footer 90 gives bands 30, 0, 70.
            return ViewerBrowserBands(clampedHeader, remaining - clampedFooter, clampedFooter)
        }
    }
}
