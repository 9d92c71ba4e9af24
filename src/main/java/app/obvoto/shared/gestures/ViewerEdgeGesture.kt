package app.obvoto.shared.gestures

import kotlin.math.abs

/** Direction lock for edge adjustment and swipe navigation, with tap detection. */
class ViewerEdgeGesture(
    private val threshold: Float,
    private val tapSlop: Float,
) {
    enum class Axis { PENDING, HORIZONTAL, VERTICAL, CANCELED }

    var axis = Axis.PENDING
        private set
    private var moved = false

    fun reset() {
        axis = Axis.PENDING
        moved = false
    }

    fun cancel() {
        axis = Axis.CANCELED
        // Setting moved keeps isTap false, and the axis stays CANCELED until reset because update
        // only changes a pending axis.
        moved = true
    }

    /** The first clear direction wins; an ambiguous path keeps the axis pending. */
    fun update(totalDx: Float, totalDy: Float): Axis {
        // Once set, moved stays true even if the pointer returns, so a wandering touch is never a
        // tap.
        if (abs(totalDx) > tapSlop || abs(totalDy) > tapSlop) moved = true
        if (axis == Axis.PENDING) {
            axis = when {
                // Vertical is checked first, and each axis must lead by 1.35 times: dx 10 and dy
                // 14 locks vertical, since 14 > 13.5.
                abs(totalDy) >= threshold && abs(totalDy) > abs(totalDx) * 1.35f -> Axis.VERTICAL
                abs(totalDx) >= threshold && abs(totalDx) > abs(totalDy) * 1.35f -> Axis.HORIZONTAL
                else -> axis
            }
        }
        return axis
    }

    fun isTap(): Boolean {
        return axis == Axis.PENDING && !moved
    }
}
