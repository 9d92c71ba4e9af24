/*
 * This FrameLayout intercepts every touch event, so its children never receive touches and the
 * layout's own touch handling gets them all.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout

class FoldersHeadingLayout internal constructor(context: Context) : FrameLayout(context) {
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean = true
}
