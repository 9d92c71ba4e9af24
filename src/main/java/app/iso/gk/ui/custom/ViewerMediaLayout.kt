/*
 * Lets a video scrub claim a touch stream before the children act on it. On ACTION_DOWN,
 * isScrubStart decides whether the stream is a candidate. While it is, each intercepted event is
 * offered to scrub, and the first one scrub accepts makes this layout own the gesture. From then
 * on, onTouchEvent forwards events to scrub until the stream ends.
 */
package app.iso.gk.ui.custom

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import app.iso.gk.utils.ViewerVideoScrub

/** Video scrub container. Takes over a touch stream that may start a scrub before its children handle it. */
class ViewerMediaLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, style: Int = 0)
    : RelativeLayout(context, attrs, style) {
    var scrub: ViewerVideoScrub? = null
    var isScrubStart: ((MotionEvent) -> Boolean)? = null
    private var candidate = false
    private var ownsGesture = false

    /**
     * Maps the view's bounds into this layout's coordinates and tests the event point. A detached
     * or hidden view never contains it.
     */
    fun contains(view: View, event: MotionEvent): Boolean {
        if (!view.isAttachedToWindow || !view.isShown) return false
        val rect = Rect(0, 0, view.width, view.height)
        offsetDescendantRectToMyCoords(view, rect)
        return rect.contains(event.x.toInt(), event.y.toInt())
    }

    /**
     * While candidate is set, the request is dropped entirely, so ancestors never see it and this
     * layout keeps receiving every event.
     */
    override fun requestDisallowInterceptTouchEvent(disallow: Boolean) {
        // While a scrub may still start, children may not stop this layout from intercepting.
        if (!candidate) super.requestDisallowInterceptTouchEvent(disallow)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            ownsGesture = false
            candidate = isScrubStart?.invoke(event) == true
        }
        // Once the gesture is owned, later events are intercepted and go to onTouchEvent.
        if (ownsGesture) return true
        if (candidate && scrub?.touch(event, true) == true) {
            ownsGesture = true
            return true
        }
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL ||
            event.actionMasked == MotionEvent.ACTION_POINTER_DOWN) candidate = false
        // A lift, a cancel or a second finger ends candidacy above, so children can again block
        // interception.
        return super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!ownsGesture) return super.onTouchEvent(event)
        scrub?.touch(event)
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            ownsGesture = false
            candidate = false
        }
        return true
    }
}
