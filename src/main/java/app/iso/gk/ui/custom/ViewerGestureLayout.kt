/*
 * Splits its width into three side-by-side regions and turns two-finger gestures over any of them
 * into pinch transforms. Touches pass to the children until a second pointer appears.
 * onInterceptTouchEvent then marks the stream active, reports the first update, fires onMultiStart
 * and stops ancestors from intercepting. onTouchEvent feeds the rest of the stream to the pinch
 * tracker until the last finger lifts or the stream is cancelled.
 */
package app.iso.gk.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import app.obvoto.shared.gestures.ViewerGestureRegions
import app.obvoto.shared.gestures.ViewerPinchGesture

/**
 * Pinch layer holding three side-by-side regions. Once a second finger touches down it
 * intercepts the rest of that touch stream and reports it as a pinch transform.
 */
class ViewerGestureLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, style: Int = 0)
    : ViewGroup(context, attrs, style) {
    /**
     * Created on first access, which is the first ACTION_DOWN, with 8 dp converted to pixels for
     * this screen.
     */
    private val pinch by lazy { ViewerPinchGesture(8f * resources.displayMetrics.density) }
    var onTransform: ((factor: Float, dx: Float, dy: Float, focusX: Float, focusY: Float) -> Unit)? = null
    var onMultiStart: (() -> Unit)? = null
    private var active = false

    init { setMotionEventSplittingEnabled(true) }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val regions = ViewerGestureRegions.proportional(width)
        val h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        // Expects exactly three children, measured at the widths from the proportional split and
        // all at the full height.
        getChildAt(0).measure(MeasureSpec.makeMeasureSpec(regions.start, MeasureSpec.EXACTLY), h)
        getChildAt(1).measure(MeasureSpec.makeMeasureSpec(regions.center, MeasureSpec.EXACTLY), h)
        getChildAt(2).measure(MeasureSpec.makeMeasureSpec(regions.end, MeasureSpec.EXACTLY), h)
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // ViewGroup does not mirror children for RTL languages, so reverse the physical
        // placement in RTL.
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        var left = 0
        for (idx in 0 until childCount) {
            val child = getChildAt(idx)
            val next = left + child.measuredWidth
            // In RTL each child is placed from the right edge. With width 1000 and child widths
            // 250, 500 and 250, child 0 spans 750 to 1000 and child 2 spans 0 to 250.
            val childLeft = if (rtl) width - next else left
            child.layout(childLeft, 0, childLeft + child.measuredWidth, child.measuredHeight)
            left = next
        }
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            active = false; pinch.reset()
        }
        // Only starts when a transform listener is set and at least two pointers are down. The
        // ACTION_DOWN branch above has already cleared the previous stream's state.
        if (!active && event.pointerCount >= 2 && onTransform != null) {
            active = true
            updatePinch(event, moved = false)
            onMultiStart?.invoke()
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        return active || super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!active) return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_POINTER_UP -> pinch.reset()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                active = false
                pinch.reset()
                parent?.requestDisallowInterceptTouchEvent(false)
            }
            else -> if (event.pointerCount == 2) updatePinch(event, event.actionMasked == MotionEvent.ACTION_MOVE)
               else pinch.reset()
        }
        return true
    }

    private fun updatePinch(event: MotionEvent, moved: Boolean) {
        // Uses pointer indexes 0 and 1. A null result reports nothing.
        val t = pinch.update(event.getX(0), event.getY(0), event.getX(1), event.getY(1), moved)
        if (t != null) onTransform?.invoke(t.factor, t.dx, t.dy, t.focusX, t.focusY)
    }
}
