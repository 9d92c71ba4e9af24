package app.obvoto.shared.editor

/** Maps between a handle position on the filmstrip and a time fraction. */
data class FilmstripAxis(val width: Float, val handleWidth: Float) {
    /**
     * At least 1, so a handle as wide as the strip never divides by zero. Width 100, handle 20:
     * travel 80, center(0.5) = 50.
     */
    val travel get() = (width - handleWidth).coerceAtLeast(1f)

    /** Left edge of the handle window for a time fraction. */
    fun left(fraction: Float) = fraction * travel

    /** Center of the handle window for a time fraction. */
    fun center(fraction: Float) = left(fraction) + handleWidth / 2f

    /** Time fraction under a drawn window center. */
    fun fractionAt(center: Float) = ((center - handleWidth / 2f) / travel).coerceIn(0f, 1f)
}
