package app.obvoto.shared.gestures

import kotlin.math.hypot

/** Converts two concurrent touch samples into centroid pan plus focal zoom deltas. */
class ViewerPinchGesture(private val minimumSpan: Float) {

    data class Transform(
        val factor: Float,
        val dx: Float,
        val dy: Float,
        val focusX: Float,
        val focusY: Float,
    )

    private data class Sample(val x: Float, val y: Float, val span: Float)
    private var previous: Sample? = null

    fun reset() {
        previous = null
    }

    /**
     * Emits nothing until a previous sample with a span above [minimumSpan] exists,
     * or while the pointers are not moving.
     */
    fun update(x0: Float, y0: Float, x1: Float, y1: Float, active: Boolean): Transform? {
        val current = Sample(
            x = (x0 + x1) / 2f,
            y = (y0 + y1) / 2f,
            span = hypot(x0 - x1, y0 - y1),
        )
        val prior = previous
        // The baseline is stored before the early return, so inactive or small-span frames still
        // re-anchor it and the next transform does not jump.
        previous = current
        // A span above minimumSpan keeps the division below away from zero.
        if (!active || prior == null || prior.span <= minimumSpan) return null
        // Spans from 100 to 120 give factor 1.2, scaled around the prior centroid.
        return Transform(
            factor = current.span / prior.span,
            dx = current.x - prior.x,
            dy = current.y - prior.y,
            focusX = prior.x,
            focusY = prior.y,
        )
    }
}
