package app.iso.gk.utils

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs
import kotlin.math.roundToInt

/** Converts a mouse wheel event to a vertical View scroll delta in pixels, or 0 if it does not apply. */
fun View.verticalWheelDelta(event: MotionEvent): Int {
    if (event.actionMasked != MotionEvent.ACTION_SCROLL || !event.isFromSource(InputDevice.SOURCE_CLASS_POINTER)) return 0
    // Ctrl or Shift wheel gestures are not ordinary vertical scrolling.
    if ((event.metaState and (KeyEvent.META_CTRL_ON or KeyEvent.META_SHIFT_ON)) != 0) return 0

    val vertical = event.getAxisValue(MotionEvent.AXIS_VSCROLL)
    val horizontal = event.getAxisValue(MotionEvent.AXIS_HSCROLL)
    // The dominant axis wins. Vertical is negated because positive AXIS_VSCROLL means wheel up,
    // while positive scrollBy moves content down.
    val normalized = if (abs(vertical) >= abs(horizontal)) -vertical else horizontal
    if (normalized == 0f) return 0

    // When no factor is available, 64 dp per unit is used, for example 128 px at density 2.
    val factor = ViewConfiguration.get(context).scaledVerticalScrollFactor
        .takeIf { it > 0f }
        ?: 64f * resources.displayMetrics.density
    val delta = (normalized * factor).roundToInt()
    if (delta != 0) return delta
    // A tiny nonzero delta still scrolls one pixel in its direction.
    return if (normalized > 0f) 1 else -1
}

/**
 * Scrolls by the wheel delta when the view can scroll in that direction.
 * Returns whether it scrolled.
 */
fun View.scrollVerticalWheel(event: MotionEvent): Boolean {
    val delta = verticalWheelDelta(event)
    // Returning false when the view cannot move that way leaves the event unconsumed.
    if (delta == 0 || !canScrollVertically(if (delta > 0) 1 else -1)) return false
    scrollBy(0, delta)
    return true
}

@JvmName("verticalWheelDeltaOf")
fun verticalWheelDelta(view: View, event: MotionEvent): Int = view.verticalWheelDelta(event)
