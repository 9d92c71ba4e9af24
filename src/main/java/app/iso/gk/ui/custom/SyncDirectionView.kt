/*
 * Shows a sync direction as a text glyph and pulses it while a transfer runs. bind sets the glyph,
 * the spoken description and the running flag, then starts or stops the animator. bind only starts
 * the animator while the view is attached, so onAttachedToWindow calls bind again with the stored
 * sending and active fields. The detach callback stops it.
 */
package app.iso.gk.ui.custom

import android.animation.ValueAnimator
import android.content.Context
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import app.obvoto.shared.screens.syncFolderDirectionArrow

/**
 * The folder sync-direction indicator: an arrow for sending or receiving, and a neutral
 * ↔ mark while the direction is still being checked. While running, the arrow pulses and
 * drifts in its direction; the checking mark sways sideways.
 */
class SyncDirectionView(context: Context) : AppCompatTextView(context) {

    /**
     * Null means the direction is still being checked. The update listener reads this field on
     * every frame, so a later bind with a new direction changes the motion without restarting the
     * animator.
     */
    private var sending: Boolean? = true
    private var active = false
    private var pulse: ValueAnimator? = null

    init {
        textSize = 20f
        gravity = Gravity.CENTER
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    fun bind(send: Boolean?, running: Boolean) {
        sending = send
        text = send?.let(::syncFolderDirectionArrow) ?: "↔"
        contentDescription = when(send) {
            true -> if (running) "Sending" else "Sender"
            false -> if (running) "Receiving" else "Receiver"
            null -> "Checking"
        }
        active = running
        if (!running) stop()
        else if (pulse == null && isAttachedToWindow) {
            // The value runs from 0 to 1 over 850 ms and back, so alpha swings between 0.45 and
            // 1.0. At density 2 the arrow moves up to 4 px, and the checking mark sways from -4 px
            // to +4 px.
            pulse = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 850
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
                addUpdateListener {
                    val value = it.animatedValue as Float
                    alpha = 0.45f + value * 0.55f
                    // Sending drifts up, receiving drifts down, checking stays level
                    val direction = when (sending) {
                        true -> -1
                        false -> 1
                        null -> 0
                    }
                    translationY = direction * 2 * resources.displayMetrics.density * value
                    translationX = if (sending == null)
                        (value * 2f - 1f) * 2f * resources.displayMetrics.density
                    else 0f
                }
                start()
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        bind(sending, active)
    }

    override fun onDetachedFromWindow() {
        stop()
        super.onDetachedFromWindow()
    }

    fun stop() {
        pulse?.cancel(); pulse = null
        alpha = 1f; translationY = 0f; translationX = 0f
    }
}
