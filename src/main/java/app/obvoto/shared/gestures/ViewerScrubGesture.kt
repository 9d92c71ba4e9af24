/*
 * Tracks a single-finger drag from the point given to begin, locking it to horizontal or vertical
 * once movement exceeds the threshold. A second pointer cancels it. The position method reuses the
 * stored start X, so begin must come first.
 */
package app.obvoto.shared.gestures

import kotlin.math.abs
import kotlin.math.min

/** Separates a horizontal scrub from a vertical drag. */
class ViewerScrubGesture(private val threshold: Float) {
    enum class Axis { PENDING, HORIZONTAL, VERTICAL, CANCELED }

    private var startX = 0f
    private var startY = 0f
    var axis: Axis = Axis.PENDING
        private set

    fun begin(x: Float, y: Float) {
        startX = x
        startY = y
        axis = Axis.PENDING
    }

    fun move(x: Float, y: Float, pointerCount: Int): Axis {
        if (pointerCount != 1) {
            cancel()
        } else if (axis == Axis.PENDING) {
            val dx = abs(x - startX)
            val dy = abs(y - startY)
            if (dx > threshold && dx > dy) axis = Axis.HORIZONTAL
            if (dy > threshold && dy > dx) axis = Axis.VERTICAL
        }
        return axis
    }

    fun cancel() {
        axis = Axis.CANCELED
    }

    fun position(startPosition: Long, x: Float, viewportWidth: Int, durationMs: Long): Long {
        val duration = durationMs.coerceAtLeast(0L)
        val range = min(duration, 60_000L).toFloat()
        // A full viewport width spans at most 60 s: with width 1000, a 500 px move and a 120000 ms
        // duration, this adds 30000 ms.
        val next = startPosition + ((x - startX) / viewportWidth.coerceAtLeast(1) * range).toLong()
        return next.coerceIn(0L, duration)
    }
}
