package app.iso.gk.utils

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import kotlin.math.abs

/**
 * A row that can be dragged sideways to dismiss while [onSwipeDismiss] is set. The drag starts past
 * the touch slop when mostly horizontal; the dismiss is also offered as an accessibility action.
 */
class SwipeDismissLayout(
    context: Context,
) : LinearLayout(context) {

    /**
     * null = drag disabled and the accessibility dismiss action removed.
     */
    var onSwipeDismiss: (() -> Unit)? = null
        set(value) {
            field = value
            val action = AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_DISMISS
            if (value == null) ViewCompat.removeAccessibilityAction(this, action.id)
            else ViewCompat.replaceAccessibilityAction(this, action, null) { _, _ ->
                if (isEnabled) onSwipeDismiss?.invoke()?.let { true } ?: false else false
            }
        }

    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var dragging = false

    override fun performClick(): Boolean = super.performClick()

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = ev.rawX; downY = ev.rawY; dragging = false }
            MotionEvent.ACTION_MOVE -> {
                // Take the gesture only once it is clearly a horizontal drag past the slop.
                if (onSwipeDismiss != null && abs(ev.rawX - downX) > slop && abs(ev.rawX - downX) > abs(ev.rawY - downY) * 1.4f) {
                    dragging = true
                    isPressed = false
                    cancelLongPress()
                    parent?.requestDisallowInterceptTouchEvent(true)
                    return true
                }
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    @Suppress("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // No dismiss handler: plain touch handling.
        if (onSwipeDismiss == null) return super.onTouchEvent(ev)

        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = ev.rawX; downY = ev.rawY; super.onTouchEvent(ev); return true }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && abs(ev.rawX - downX) > slop && abs(ev.rawX - downX) > abs(ev.rawY - downY) * 1.4f) {
                    dragging = true
                    isPressed = false
                    cancelLongPress()
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                if (dragging) {
                    translationX = ev.rawX - downX
                    // Fade with the drag, down to 35% opacity.
                    alpha = maxOf(1f - abs(translationX) / maxOf(width, 1), 0.35f)
                    return true
                }
            }
            MotionEvent.ACTION_UP -> if (dragging) {
                // Commits past the larger of 48dp and 20% of the width.
                val commit = abs(ev.rawX - downX) > maxOf(48 * resources.displayMetrics.density, width * 0.2f)
                dragging = false
                isPressed = false
                translationX = 0f
                alpha = 1f
                if (commit) onSwipeDismiss?.invoke()
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                dragging = false
                isPressed = false
                translationX = 0f
                alpha = 1f
            }
        }
        return super.onTouchEvent(ev)
    }
}
