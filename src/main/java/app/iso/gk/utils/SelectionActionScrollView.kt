/*
 * Scrolls the selection toolbar sideways when HorizontalWheelScroll.delta yields a value for a
 * generic motion event, and otherwise leaves the event to normal dispatch.
 */
package app.iso.gk.utils

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.HorizontalScrollView

/**
 * Horizontal scroll view for the selection toolbar that also scrolls on mouse wheel events.
 */
class SelectionActionScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : HorizontalScrollView(context, attrs) {

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        val delta = HorizontalWheelScroll.delta(
            event,
            resources.displayMetrics.density
        )
        // A non-null delta becomes a horizontal pixel scroll, and the event is consumed so that
        // nothing else handles it.
        if (delta != null) {
            scrollBy(delta, 0)
            return true
        }
        return super.dispatchGenericMotionEvent(event)
    }
}
