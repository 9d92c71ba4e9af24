package app.iso.gk.ui.custom

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout

// Decorative layer that never consumes touches.
internal class ArtworkFrame(
    context: Context,
) : FrameLayout(context) {
    /**
     * Returning false also skips the children, so the ComposeView never receives input.
     */
    override fun dispatchTouchEvent(event: MotionEvent) = false
}
