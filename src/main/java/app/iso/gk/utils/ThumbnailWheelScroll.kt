package app.iso.gk.utils

import android.view.MotionEvent
import app.iso.gk.ui.viewer.SharedViewerThumbnailStrip

/** Mouse-wheel scrolling over the viewer's thumbnail strip, so the wheel there doesn't change media. */
object ThumbnailWheelScroll {
    private const val STEP_DP = 64f

    fun handle(event: MotionEvent, strip: SharedViewerThumbnailStrip): Boolean {
        if (event.actionMasked != MotionEvent.ACTION_SCROLL) return false
        if (!ViewerMouseArea.overControls(event, strip)) return false
        val delta = event.getAxisValue(MotionEvent.AXIS_VSCROLL).takeIf { it != 0f }
            ?: -event.getAxisValue(MotionEvent.AXIS_HSCROLL)
        // Wheel down (negative VSCROLL) moves the list forward.
        strip.scrollByWheel((-delta * STEP_DP * strip.resources.displayMetrics.density).toInt())
        return true
    }
}
