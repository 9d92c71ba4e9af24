/*
 * Watches touches for a horizontal swipe to the adjacent tab and, once recognised, takes over the
 * gesture and reports the new tab's label. Each down event checks whether a child could use a
 * horizontal drag itself; if none can and the input is not a mouse, an AdjacentTabGesture is built
 * from the current index and label count. Move events feed it offsets from the down point until it
 * claims the drag; this view then intercepts and blocks ancestor interception. On release,
 * finish's index is mapped back to a label and passed to the pages callback.
 */
package app.iso.gk.ui.custom

import android.content.Context
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.SeekBar
import app.obvoto.shared.gestures.AdjacentTabGesture

open class SwipeTabsLayout(context: Context) : FrameLayout(context) {
    private var labels = emptyList<String>()
    private var selected = ""
    private var select: ((String) -> Unit)? = null
    private var gesture: AdjacentTabGesture? = null
    private var downX = 0f
    private var downY = 0f
    private var started = 0L
    private var intercepting = false

    fun pages(values: List<String>, current: String, onSelect: (String) -> Unit) {
        // A change in labels or selection cancels any running gesture, whose index and count came
        // from the old values.
        if (values != labels || current != selected) gesture?.cancel()
        labels = values
        selected = current
        select = onSelect
    }

    private fun View.ownsHorizontal(x: Float, y: Float): Boolean {
        // x and y are in this view's coordinates; points outside it or invisible views never own
        // the drag.
        if (visibility != View.VISIBLE || x < 0 || y < 0 || x >= width || y >= height) return false
        // Text fields, sliders, horizontal scrollers, nested tab layouts and anything able to
        // scroll sideways keep horizontal drags.
        if (this is SwipeTabsLayout || this is EditText || this is SeekBar ||
            this is HorizontalScrollView || canScrollHorizontally(-1) || canScrollHorizontally(1)
        ) return true
        if (this is ViewGroup) for (index in childCount - 1 downTo 0) {
            val child = getChildAt(index)
            // Children are tested topmost first, shifting the point by this view's scroll and the
            // child's position.
            if (child.ownsHorizontal(x + scrollX - child.left, y + scrollY - child.top)) return true
        }
        return false
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                intercepting = false
                downX = event.x
                downY = event.y
                started = event.eventTime
                val owned = (0 until childCount).any { index ->
                    val child = getChildAt(index)
                    child.ownsHorizontal(downX - child.left, downY - child.top)
                }
                // Mouse input and drags a child can use get no gesture, so later events pass
                // through untouched.
                gesture = if (!owned && !event.isFromSource(InputDevice.SOURCE_MOUSE)) {
                    val density = resources.displayMetrics.density
                    AdjacentTabGesture(
                        index = labels.indexOf(selected),
                        count = labels.size,
                        touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat(),
                        density = density,
                    )
                } else null
            }

            MotionEvent.ACTION_MOVE -> gesture?.let {
                if (it.move(event.x - downX, event.y - downY, event.eventTime - started)) {
                    intercepting = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
            }

            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_DOWN ->
                gesture?.cancel()
        }
        // Once this returns true, children get a cancel and later events go to onTouchEvent.
        return intercepting || super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // When no child took the down event, later events arrive here without passing through
        // onInterceptTouchEvent, so the gesture is tracked from here as well.
        if (!intercepting && gesture?.active == true && event.actionMasked != MotionEvent.ACTION_DOWN)
            onInterceptTouchEvent(event)
        // Claiming events while the gesture is active keeps the stream coming here even when the
        // layout is not clickable.
        if (!intercepting) return super.onTouchEvent(event) || gesture?.active == true
        when (event.actionMasked) {
            MotionEvent.ACTION_POINTER_DOWN -> gesture?.cancel()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val target = if (event.actionMasked == MotionEvent.ACTION_UP)
                    // Only a real release can pick a tab; a cancel just resets state.
                    gesture?.finish(event.x - downX) else null
                gesture = null
                intercepting = false
                // Interception is handed back to ancestors for the next gesture.
                parent?.requestDisallowInterceptTouchEvent(false)
                target?.let { select?.invoke(labels[it]) }
            }
        }
        return true
    }
}
