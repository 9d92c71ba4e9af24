package app.iso.gk.utils

import android.graphics.Rect
import android.view.FocusFinder
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

/**
 * Hardware keyboard handling for a window: Escape goes back, Tab and the arrows move focus, and
 * with nothing focused the screen's media keys ([dialog] windows have none) get the key first.
 * A touch sets where the next focus move starts.
 */
class KeyboardNavigation(private val dialog: Boolean = false) {
    private var anchor: View? = null

    /** Remembers the focusable view under the touch at raw screen coordinates [x], [y]. */
    fun touched(root: View, x: Int, y: Int) {
        anchor = root.getFocusables(View.FOCUS_FORWARD).lastOrNull { view ->
            val box = Rect()
            view.isShown && view.getGlobalVisibleRect(box) && box.contains(x, y)
        }
    }

    fun dispatch(root: View, focus: View?, event: KeyEvent, media: (Int) -> Boolean, back: () -> Unit): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false
        val key = event.keyCode
        if (key == KeyEvent.KEYCODE_ESCAPE) { back(); return true }
        // Text fields keep their own keys; Tab still leaves them.
        if (focus is EditText && key != KeyEvent.KEYCODE_TAB) return false
        if (focus == null && !dialog && media(key)) return true
        val direction = when (key) {
            KeyEvent.KEYCODE_TAB -> if (event.isShiftPressed) View.FOCUS_BACKWARD else View.FOCUS_FORWARD
            KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
            KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
            KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
            else -> return false
        }
        val from = focus ?: anchor?.takeIf { it.isAttachedToWindow && it.rootView === root.rootView }
        val next = from?.focusSearch(direction)
            ?: FocusFinder.getInstance().findNextFocus(root as? ViewGroup ?: return false, null, direction)
            ?: return false
        anchor = null
        return next.requestFocus(direction)
    }

    companion object {
        /** Left and right step through the viewer's items; Escape closes it. */
        fun viewer(root: View, navigate: (Int) -> Unit, close: () -> Unit) {
            root.isFocusable = true
            root.isFocusableInTouchMode = true
            root.setOnKeyListener { _, _, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (event.keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> navigate(-1)
                    KeyEvent.KEYCODE_DPAD_RIGHT -> navigate(1)
                    KeyEvent.KEYCODE_ESCAPE -> close()
                    else -> return@setOnKeyListener false
                }
                true
            }
            root.requestFocus()
        }
    }
}
