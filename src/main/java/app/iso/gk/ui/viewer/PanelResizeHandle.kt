/*
 * A text-glyph view that turns touch drags or D-pad presses along one axis into incremental resize
 * deltas passed to onDrag. Touch handling follows the raw screen coordinate on the chosen axis, Y
 * when vertical and X otherwise. It reports the change since the previous event, so callers add up
 * movement rather than receiving positions. onDragStateChanged brackets each gesture with true on
 * down and false on up or cancel. A press that never passes touch slop counts as a tap and goes to
 * performClick.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.appcompat.widget.AppCompatTextView
import app.iso.gk.R
import com.google.android.material.color.MaterialColors
import kotlin.math.hypot

class PanelResizeHandle(
    context: Context,
    private val vertical: Boolean = false,
    private val onDragStateChanged: (Boolean) -> Unit = {},
    private val onDrag: (delta: Float) -> Unit,
) : AppCompatTextView(context) {
    // Raw screen position of the initial touch, used only to measure total travel in both axes
    // against touch slop.
    private var downX = 0f
    private var downY = 0f
    // Previous position on the drag axis; each move reports axis minus lastX and then advances it,
    // so the reported deltas sum to the total movement.
    private var lastX = 0f
    // Becomes true once travel exceeds touch slop and stays true until the next ACTION_DOWN.
    private var moved = false

    init {
        text = if (vertical) "⋯" else "⋮"
        textSize = 28f
        gravity = Gravity.CENTER
        setTextColor(MaterialColors.getColor(this, R.attr.colorOnSurface))
        setBackgroundColor(MaterialColors.getColor(this, R.attr.colorSurfaceContainerHighest))
        contentDescription = "Drag to resize panel"
        isFocusable = true

        setOnTouchListener { _, event ->

            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX
                    downY = event.rawY
                    moved = false
                    onDragStateChanged(true)
                    lastX = if (vertical) event.rawY else event.rawX
                    // Keeps the parent from intercepting the rest of this gesture; it is released
                    // again on up or cancel.
                    parent.requestDisallowInterceptTouchEvent(true)
                }

                MotionEvent.ACTION_MOVE -> {
                    if (hypot(event.rawX - downX, event.rawY - downY) >
                            ViewConfiguration.get(context).scaledTouchSlop) moved = true
                    val axis = if (vertical) event.rawY else event.rawX
                    val delta = axis - lastX
                    lastX = axis
                    // Before slop is exceeded, deltas go out only when no click listener is set,
                    // so a tappable handle does not jitter. With a listener, a 3px wiggle sends
                    // nothing, and because lastX still advances that movement is dropped.
                    if (moved || !hasOnClickListeners()) onDrag(delta)
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Only a completed drag flushes the final delta; a cancel or a tap sends none.
                    if (event.actionMasked == MotionEvent.ACTION_UP && moved) {
                        val axis = if (vertical) event.rawY else event.rawX
                        val delta = axis - lastX
                        lastX = axis
                        if (delta != 0f) onDrag(delta)
                    }
                    onDragStateChanged(false)
                    parent.requestDisallowInterceptTouchEvent(false)
                    if (event.actionMasked == MotionEvent.ACTION_UP && !moved) performClick()
                }
            }
            true
        }

        setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            // Each key press moves 16dp; at density 2.0 that is -32px for up or left and +32px for
            // down or right, and any other key is left unhandled.
            when (keyCode) {
                (if (vertical) KeyEvent.KEYCODE_DPAD_UP else KeyEvent.KEYCODE_DPAD_LEFT) -> {
                    onDrag(-resources.displayMetrics.density * 16); true
                }

                (if (vertical) KeyEvent.KEYCODE_DPAD_DOWN else KeyEvent.KEYCODE_DPAD_RIGHT) -> {
                    onDrag(resources.displayMetrics.density * 16); true
                }

                else -> false
            }
        }

    }
}
