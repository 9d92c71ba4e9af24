package app.obvoto.shared.controls

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Track a pointer drag of the scroll grip. */
class ScrollGripDrag {
    var active by mutableStateOf(false)
        private set
    var fraction by mutableFloatStateOf(0f)
        private set

    /** Enter dragging mode and capture the measured fraction. */
    fun begin(measured: Float) {
        fraction = scrollProgress(measured)
        active = true
    }

    /** Leave dragging mode. */
    fun end() {
        active = false
    }

    /** Set the fraction for a grip position and return it. */
    fun jump(value: Float): Float {
        fraction = scrollProgress(value)
        return fraction
    }

    /** Convert one drag delta to a fraction, starting from the measured fraction when not dragging. */
    fun move(deltaPixels: Float, viewport: Float, minimumGrip: Float, measured: Float,): Float {
        // While dragging, deltas add to the drag's own fraction rather than the measured one.
        val origin = if (active) fraction else scrollProgress(measured)
        // The track length leaves out the minimum grip and is at least 1, so it is never zero or
        // negative. For viewport 1000, grip 100 and delta 90, the fraction moves by 0.1.
        val track = (viewport - minimumGrip).coerceAtLeast(1f)
        return jump(origin + deltaPixels / track)
    }
}
