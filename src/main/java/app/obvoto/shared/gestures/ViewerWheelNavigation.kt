package app.obvoto.shared.gestures

import kotlin.math.abs

/**
 * Converts wheel scrolling into one step of -1, 0 or 1, at most one per 140 ms.
 * Horizontal motion is used only when it exceeds the vertical motion.
 */
class ViewerWheelNavigation {
    private var lastNavigationTime: Long? = null

    fun direction(
        verticalScroll: Float,
        horizontalScroll: Float,
        timestamp: Long,
    ): Int {
        // Vertical wins ties and is negated.
        val horizontal = if (abs(verticalScroll) >= abs(horizontalScroll)) {
            -verticalScroll
        } else {
            horizontalScroll
        }
        // Tiny motion returns before the throttle, so it consumes no time slot.
        if (abs(horizontal) < 0.01f) return 0
        val last = lastNavigationTime
        // A rejected event leaves the timestamp unchanged, so the 140 ms counts from the last
        // emitted step.
        if (last != null && timestamp - last < 140L) return 0
        lastNavigationTime = timestamp
        return if (horizontal > 0f) 1 else -1
    }
}
