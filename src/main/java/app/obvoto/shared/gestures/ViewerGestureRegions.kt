package app.obvoto.shared.gestures

/**
 * Splits the viewport width into start, center and end bands. They use
 * integer arithmetic so the resulting widths never create a rounding gap.
 */
object ViewerGestureRegions {
    data class Widths(val start: Int, val center: Int, val end: Int)

    fun proportional(totalWidth: Int): Widths {
        val width = totalWidth.coerceAtLeast(0)
        /**
         * Width 1000 gives start 100, center 800 and end 100, and the three always sum to width.
         */
        val start = width / 10
        val wide = width - start
        /**
         * Long keeps wide * 8 from overflowing Int.
         */
        val center = (wide.toLong() * 8 / 9).toInt()
        return Widths(start = start, center = center, end = wide - center)
    }

    fun fixedEdges(totalWidth: Int, requestedEdgeWidth: Int): Widths {
        val width = totalWidth.coerceAtLeast(0)
        // Edges are capped at half the width so center is never negative, and an odd width leaves
        // the spare pixel in center.
        val edge = requestedEdgeWidth.coerceIn(0, width / 2)
        return Widths(start = edge, center = width - edge * 2, end = edge)
    }
}
