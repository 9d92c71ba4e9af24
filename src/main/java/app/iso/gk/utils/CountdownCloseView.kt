/*
 * A close button that shows "×" and, after countdown is given a time source, polls it every 250 ms
 * while attached. Each poll passes the elapsed time and the remaining time to CountdownCloseLabel,
 * and any label change fades in. Polling stops when the source returns null or zero, or when the
 * view detaches, and it restarts on reattach.
 */
package app.iso.gk.utils

import android.content.Context
import android.os.SystemClock
import android.view.View

import androidx.appcompat.widget.AppCompatTextView

class CountdownCloseView(context: Context) : AppCompatTextView(context) {

    /**
     * A null result from this source ends the tick loop until countdown or a reattach runs it
     * again.
     */
    private var remaining: (() -> Long?)? = null
    private var started = 0L
    private var label = "×"

    private val tick: Runnable =
        object : Runnable {
            override fun run() {
                // Guards a tick that runs after detach, because removeCallbacks cannot stop a run
                // already in progress.
                if (!isAttachedToWindow) {
                    return
                }
                val millis = remaining?.invoke() ?: return
                updateLabel(
                    CountdownCloseLabel.text(
                        elapsed = SystemClock.uptimeMillis() - started,
                        remaining = millis,
                    )
                )
                if (millis > 0L) {
                    // The 250 ms poll catches each half-second label switch within a quarter
                    // second.
                    postDelayed(this, 250L)
                }
            }
        }

    init {
        tag = "banner.dismiss"
        text = "×"
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_NONE
    }

    fun countdown(time: () -> Long?) {
        this.remaining = time
        started = SystemClock.uptimeMillis()
        // Drops any pending tick so a repeated countdown call does not start a second loop.
        removeCallbacks(tick)
        if (isAttachedToWindow) {
            tick.run()
        }
    }

    private fun updateLabel(value: String) {
        // The 250 ms ticks animate only when the text actually changes.
        if (value == label) {
            return
        }
        label = value
        // The end action reads the label field, so a newer value replaces an interrupted fade.
        animate().cancel()
        animate()
            .alpha(0.2f)
            .setDuration(90L)
            .withEndAction {
                text = label
                animate()
                    .alpha(1f)
                    .setDuration(90L)
                    .start()
            }
            .start()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        tick.run()
    }

    override fun onDetachedFromWindow() {
        // Stops polling and fading, and restores alpha so a fade cut off by detaching does not
        // leave the view dimmed.
        removeCallbacks(tick)
        animate().cancel()
        alpha = 1f
        super.onDetachedFromWindow()
    }
}
