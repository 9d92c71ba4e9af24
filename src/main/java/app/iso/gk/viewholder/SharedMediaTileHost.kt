/*
 * A FrameLayout that reports every touch event as unhandled, so its children receive no touches.
 */
package app.iso.gk.viewholder

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout

internal class SharedMediaTileHost(context: Context) : FrameLayout(context) {
    override fun dispatchTouchEvent(event: MotionEvent): Boolean = false
}
