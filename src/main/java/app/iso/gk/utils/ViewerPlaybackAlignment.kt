/*
 * Keeps the center playback controls centered over whichever media view is visible, the photo view
 * or the player view. The constructor re-anchors the controls to the parent's top-start corner and
 * registers a global layout listener on the root. On each layout pass, align() gives the controls
 * the media's width and sets translations that move the controls' center onto the media's center.
 * The listener is removed when the lifecycle owner is destroyed.
 */
package app.iso.gk.utils

import android.view.View
import android.view.ViewTreeObserver
import android.widget.RelativeLayout

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import app.iso.gk.databinding.ActivityVideoPlayerBinding

class ViewerPlaybackAlignment(
    owner: LifecycleOwner,
    private val b: ActivityVideoPlayerBinding
) : DefaultLifecycleObserver {

    /**
     * Held in a field so that onDestroy can remove this same listener instance.
     */
    private val listener = ViewTreeObserver.OnGlobalLayoutListener { align() }

    init {
        // Pin the controls to the top-start corner; align() then centers them with translations.
        val c = b.centerPlaybackControls
        val params = c.layoutParams as RelativeLayout.LayoutParams
        params.removeRule(RelativeLayout.ALIGN_START)
        params.removeRule(RelativeLayout.ALIGN_END)
        params.removeRule(RelativeLayout.CENTER_VERTICAL)
        params.addRule(RelativeLayout.ALIGN_PARENT_START)
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        c.layoutParams = params

        b.root.viewTreeObserver.addOnGlobalLayoutListener(listener)
        owner.lifecycle.addObserver(this)
    }

    private fun align() {
        val visibleMedia = if (b.photoView.visibility == View.VISIBLE) b.photoView else b.playerView
        // The media has not been measured yet, so there is no box to center on.
        if (visibleMedia.width <= 0 || visibleMedia.height <= 0) return

        val c = b.centerPlaybackControls
        // Reassigning layoutParams requests a new layout, which fires this listener again, so the
        // width is written only when it differs.
        if (c.layoutParams.width != visibleMedia.width) {
            c.layoutParams.width = visibleMedia.width
            c.layoutParams = c.layoutParams
        }
        // Example: media top 200 and height 800 give a center of 600; controls top 0 and height
        // 160 give a center of 80, so translationY becomes 520.
        c.translationX = visibleMedia.left + visibleMedia.width / 2f - (c.left + c.width / 2f)
        c.translationY = visibleMedia.top + visibleMedia.height / 2f - (c.top + c.height / 2f)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        if (b.root.viewTreeObserver.isAlive) b.root.viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }
}
