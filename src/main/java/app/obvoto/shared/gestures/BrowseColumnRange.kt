package app.obvoto.shared.gestures

/** The album-browse pane's column ceiling by width bucket. */
object BrowseColumnRange {
    
    const val WIDE_WIDTH_DP = 600
    
    const val STANDARD_MAX = 8
    
    const val WIDE_MAX = 10
    
    /**
     * Widths of 600 dp and up allow ten columns, narrower eight.
     */
    fun maximum(widthDp: Int): Int = if (widthDp >= WIDE_WIDTH_DP) WIDE_MAX else STANDARD_MAX
    
}
