package app.obvoto.shared.gestures

/**
 * View-local edge adjustment mapping. Values are clamped to the 0..1 range.
 */
object ViewerEdgeAdjustment {
    const val EDGE_WIDTH_DP = 24f
    private const val WHEEL_STEP = 0.05f

    /**
     * The band is never wider than the viewport: with a viewport of 40 and densityDpi 2, min(40,
     * 48) gives 40.
     */
    fun bandWidth(
        viewportWidth: Float,
        densityDpi: Float,
    ): Float = minOf(viewportWidth, EDGE_WIDTH_DP * densityDpi)

    /**
     * A drag the full viewport height spans the whole range, and upward motion raises the value.
     * The height floor of 1 avoids division by zero.
     */
    fun drag(
        startValue: Float,
        verticalDelta: Float,
        viewportHeight: Float,
    ): Float = (startValue - verticalDelta / viewportHeight.coerceAtLeast(1f)).coerceIn(0f, 1f)

    fun wheel(
        currentValue: Float,
        wheelDeltaY: Float,
    ): Float = (currentValue + WHEEL_STEP * wheelDeltaY).coerceIn(0f, 1f)

    /** A zero direction or a start outside the viewport belongs to no edge. */
    fun contains(
        x: Float,
        viewportWidth: Float,
        bandWidth: Float,
        direction: Int,
    ): Boolean = when {
        direction == 0 || x < 0f || x > viewportWidth -> false
        // A negative direction selects the start edge.
        direction < 0 -> x <= bandWidth
        else -> x >= viewportWidth - bandWidth
    }
}
