/*
 * Turns a split fraction into integer pixel bounds and drag deltas into new fractions, both held
 * between 0.25 and 0.75.
 */
package app.obvoto.shared.screens

import kotlin.math.roundToInt

/** Split bounds for the viewer pane divider. */
internal object ViewerSplitGeometry {
    data class Bounds(val first: Int, val divider: Int, val second: Int)

    private const val MIN_FRACTION = 0.25f
    private const val MAX_FRACTION = 0.75f

    /** Divider thickness in dp. */
    const val DIVIDER_DP = 28

    fun boundedFraction(fraction: Float): Float =
        if (fraction.isFinite()) fraction.coerceIn(MIN_FRACTION, MAX_FRACTION) else 0.5f

    /**
     * Converts a pixel drag to a fraction, for example 0.5 + 100 / 1000 = 0.6; a zero extent or
     * non-finite delta returns fraction unchanged and unclamped.
     */
    fun resize(fraction: Float, delta: Float, extent: Int): Float =
        if (extent <= 0 || !delta.isFinite()) fraction
        else boundedFraction(fraction + delta / extent)

    fun measure(extent: Int, divider: Int, fraction: Float): Bounds {
        val dividerExtent = divider.coerceIn(0, extent)
        // Halves round up, so extent 1001 at 0.5 gives first 501 and second 500, keeping first +
        // second equal to extent.
        val first = (extent * boundedFraction(fraction)).roundToInt()
        return Bounds(first = first, divider = dividerExtent, second = extent - first)
    }
}
