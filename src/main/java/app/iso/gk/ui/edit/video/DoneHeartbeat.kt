/*
 * Gives a button a repeating double-pulse scale animation until it is stopped. start does nothing
 * while an animation is already running or the button is disabled. stop cancels the animation and
 * resets the scale to 1, so a later start begins afresh.
 */
package app.iso.gk.ui.edit.video

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.view.View

class DoneHeartbeat(private val button: View) {
    private var animation: ObjectAnimator? = null

    fun start() {
        if (animation != null || !button.isEnabled) return
        animation = ObjectAnimator.ofPropertyValuesHolder(
            button,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.12f, 1f, 1.08f, 1f, 1f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.12f, 1f, 1.08f, 1f, 1f)
        ).apply {
            duration = 1_300L
            repeatCount = ValueAnimator.INFINITE
            start()
        }
    }

    fun stop() {
        animation?.cancel()
        animation = null
        button.scaleX = 1f
        button.scaleY = 1f
    }
}
