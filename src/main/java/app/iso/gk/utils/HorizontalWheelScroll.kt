/*
 * Turns pointer scroll events, such as a mouse wheel, into horizontal pixel scrolling of a
 * RecyclerView. delta converts one event into an offset, and bind installs a listener that applies
 * it and consumes the event.
 */
package app.iso.gk.utils

import android.view.InputDevice
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

object HorizontalWheelScroll {

    @Suppress("DEPRECATION")
    fun delta(event: MotionEvent, density: Float): Int? {
        if (event.action != MotionEvent.ACTION_SCROLL || !event.isFromSource(InputDevice.SOURCE_CLASS_POINTER)) return null
        val vertical = event.getAxisValue(MotionEvent.AXIS_VSCROLL)
        val horizontal = event.getAxisValue(MotionEvent.AXIS_HSCROLL)
        // The axis with the larger magnitude wins. Vertical is negated, so a downward wheel notch
        // (negative VSCROLL) scrolls toward the end.
        val amount = if (abs(horizontal) > abs(vertical)) horizontal else -vertical
        if (amount == 0f) return null
        // Each unit is 64 dp: amount 1 at density 2.0 gives 128 px.
        return (amount * 64f * density).toInt()
    }

    fun bind(list: RecyclerView) {
        list.setOnGenericMotionListener { _, event ->
            val px = delta(event, list.resources.displayMetrics.density) ?: return@setOnGenericMotionListener false
            list.scrollBy(px, 0)
            true
        }
    }
}
