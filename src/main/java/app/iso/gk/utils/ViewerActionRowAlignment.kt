/*
 * Moves the bottom toolbar's content up toward the seek bar after each layout pass of the root
 * view. The constructor enables clipping, adds the layout listener and observes the lifecycle, and
 * onDestroy removes the listener.
 */
package app.iso.gk.utils

import android.view.ViewTreeObserver
import androidx.core.view.isVisible
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.iso.gk.databinding.ActivityVideoPlayerBinding

/** Shifts the bottom toolbar's content up toward the seek bar, within the toolbar's spare height. */
internal class ViewerActionRowAlignment(
    owner: LifecycleOwner, private val b: ActivityVideoPlayerBinding
) : DefaultLifecycleObserver {
    private val listener = ViewTreeObserver.OnGlobalLayoutListener { align() }

    init {
        b.bottomToolbar.setClipChildren(true)
        b.bottomToolbar.setClipToPadding(true)
        b.root.viewTreeObserver.addOnGlobalLayoutListener(listener)
        owner.lifecycle.addObserver(this)
    }

    private fun align() {
        if (b.videoControlsToolbar.isVisible && b.bottomToolbar.isVisible) {
            val seekY = IntArray(2).also(b.seekBarVideoProgress::getLocationInWindow)
            val actionsY = IntArray(2).also(b.bottomToolbar::getLocationInWindow)
            val seekCenter = seekY[1] + b.seekBarVideoProgress.height / 2f
            val actionsBottom = actionsY[1] + b.bottomToolbar.height
            val actionsCenter = actionsY[1] + b.bottomToolbar.height / 2f
            // Once the toolbar is at least 4dp tall, limit comes out as 2dp: at density 2 and
            // height 100px, slack is 92 and limit is 4px.
            val slack = (b.bottomToolbar.height - 4f * b.root.resources.displayMetrics.density).coerceAtLeast(0f)
            val limit = ((b.bottomToolbar.height - slack) / 2f).coerceAtLeast(0f)
            // Targets the midpoint of the seek centre and the toolbar bottom, clamped so content
            // only moves up: seek centre 1000, top 1020 and height 100 give 1060 - 1070 = -10,
            // which is clamped to -4.
            b.bottomToolbar.contentTranslationY = ((seekCenter + actionsBottom) / 2f - actionsCenter).coerceIn(-limit, 0f)
        } else b.bottomToolbar.contentTranslationY = 0f
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Removing a listener from a dead observer throws.
        if (b.root.viewTreeObserver.isAlive)
            b.root.viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }
}
