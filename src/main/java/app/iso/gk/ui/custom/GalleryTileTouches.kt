package app.iso.gk.ui.custom

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AbstractComposeView

/**
 * Decides once per gesture, on its down, whether a tile takes a press itself: it does unless the
 * finger lands on a shown, clickable view inside it (a selection circle, an expand button).
 * Compose hosts don't count, so a drawn tile still acts as one press target.
 */
internal class GalleryTileTouches {
    private var owned = false
    private val hit = Rect()

    fun ownsPress(tile: ViewGroup, event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            owned = !hasClickableAt(tile, event.rawX.toInt(), event.rawY.toInt())
        }
        return owned
    }

    private fun hasClickableAt(group: ViewGroup, x: Int, y: Int): Boolean {
        for (index in 0 until group.childCount) {
            val child = group.getChildAt(index)
            if (!child.isShown || !child.getGlobalVisibleRect(hit) || !hit.contains(x, y)) continue
            if (child.isClickable && child !is AbstractComposeView) return true
            if (child is ViewGroup && hasClickableAt(child, x, y)) return true
        }
        return false
    }
}
