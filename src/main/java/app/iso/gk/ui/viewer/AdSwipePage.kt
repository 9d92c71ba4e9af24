/*
 * Lets a FrameLayout holding an ad turn horizontal one-finger swipes into page steps.
 * onInterceptTouchEvent records the down point and takes the gesture from children once horizontal
 * travel passes slop and exceeds vertical travel. onTouchEvent then calls navigate(1) when a swipe
 * is released to the left of its start, or navigate(-1) otherwise.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout

import kotlin.math.abs

internal class AdSwipePage(
    context: Context,
    private val navigate: (Int) -> Unit,
) : FrameLayout(context) {
    /**
     * Double the platform touch slop, so small jitter during a tap stays with the ad's own views.
     */
    private val slop = ViewConfiguration.get(context).scaledTouchSlop * 2
    private var downX = 0f
    private var downY = 0f
    private var swiping = false

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                swiping = false
            }
            MotionEvent.ACTION_MOVE -> if (event.pointerCount == 1 &&
                abs(event.x - downX) > slop && abs(event.x - downX) > abs(event.y - downY)
            ) swiping = true
        }
        return swiping
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_MOVE && event.pointerCount == 1 &&
            abs(event.x - downX) > slop && abs(event.x - downX) > abs(event.y - downY)
        ) swiping = true
        if (event.actionMasked == MotionEvent.ACTION_UP && swiping) {
            swiping = false
            navigate(if (event.x < downX) 1 else -1)
        }
        if (event.actionMasked == MotionEvent.ACTION_CANCEL) swiping = false
        return true
    }
}
