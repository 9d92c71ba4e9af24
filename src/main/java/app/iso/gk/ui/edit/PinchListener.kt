package app.iso.gk.ui.edit

import android.view.ScaleGestureDetector

import app.obvoto.shared.editor.CompositionPaneGestures

/** Two-finger pinch zoom, delegated to the shared gestures. A handled pinch
 * clears the highlight and refreshes the tile positions. */
class PinchListener(
    private val gestures: CompositionPaneGestures,
    private val activity: PipCompositionActivity,
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    /**
     * Returning false makes the detector keep compounding the scale factor until a pinch is
     * handled.
     */
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        if (gestures.pinch(detector.scaleFactor)) {
            activity.highlighted = null
            activity.updatePositionsOnly()
            // True lets the detector start measuring the next step from the current span.
            return true
        }
        return false
    }
}
