package app.obvoto.shared.gestures

/**
 * The column counts a browser opens at, before anybody has asked for any.
 */
object GalleryColumnDefaults {

    /** The album browser: [ordinaryMaximum], capped in cover mode at three columns in portrait
     *  and eight in landscape. */
    fun maximum(cover: Boolean, landscape: Boolean, ordinaryMaximum: Int): Int = when {
        // Cover mode only ever lowers the ordinary maximum; ten in landscape becomes eight.
        cover -> minOf(ordinaryMaximum, if (landscape) 8 else 3)
        else -> ordinaryMaximum
    }

    /** The split pane: the saved column count capped at eight, or three when none was saved. */
    fun splitPane(saved: Int?): Int = when {
        // A saved zero or negative count is treated as unsaved.
        saved != null && saved > 0 -> saved.coerceAtMost(8)
        else -> 3
    }

    /** The media grid: three columns in portrait, five in landscape. */
    fun portraitOrLandscape(landscape: Boolean): Int = if (landscape) 5 else 3
}
