/*
 * Wires the previous and next time labels of the video viewer to tap gestures, and shows a
 * one-time guided tour of the viewer controls. bind routes touches through a GestureDetector, so a
 * single tap fires only after the double-tap window passes. Both actions are dropped if the media
 * changed since the finger went down, or if the owner is no longer resumed. tutorial keeps a
 * shared-preferences flag so the tour starts once, and it pauses playback while the tour runs.
 */
package app.iso.gk.utils

import android.app.Activity
import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.TooltipCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.Player
import app.iso.gk.R

object ViewerTimeActions {

    fun bind(
        view: View,
        owner: LifecycleOwner,
        mediaKey: () -> Long,
        previous: Boolean,
        single: () -> Unit,
        double: () -> Unit
    ) {
        // Captured on each down, so a tap that began on one media item cannot act on the next one
        // if the item changes before the tap is confirmed.
        var touchedMediaKey: Long? = null
        fun valid(): Boolean = touchedMediaKey == mediaKey() &&
            owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        val detector = GestureDetector(view.context, object :
            GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent): Boolean {
                touchedMediaKey = mediaKey()
                return true
            }

            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                if (valid()) single()
                return true
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                if (valid()) double()
                return true
            }
        })
        view.isClickable = true
        view.isFocusable = true
        view.contentDescription = if (previous)
            "Previous media; double tap to rewind 10 seconds"
        else
            "Next media; double tap to forward 10 seconds"
        TooltipCompat.setTooltipText(view, view.contentDescription)
        // The touch listener consumes every event, so this click listener is reached only through
        // performClick, such as an accessibility click. It calls single without the media and
        // lifecycle check.
        view.setOnClickListener { single() }
        view.setOnTouchListener { _, event ->
            detector.onTouchEvent(event)
            true
        }
    }

    fun tutorial(
        owner: LifecycleOwner,
        activity: Activity,
        player: Player,
        root: View
    ) {
        val preferences = activity.getSharedPreferences("viewer_tutorial", Context.MODE_PRIVATE)
        // Once the flag is set the tour is never offered again; a finishing activity skips it
        // without setting the flag.
        if (preferences.getBoolean("time_controls_v2", false) || activity.isFinishing) return
        // Read before the pause below, so the callback knows whether playback was running when the
        // tour began.
        val resumePlayback = player.playWhenReady

        val started = GuidedSpotlight.show(activity, owner, listOf(
            GuidedSpotlight.Step(
                title = "Previous and next",
                message = "Tap the left time for previous media; double tap to rewind 10 seconds. Tap the right time for next media; double tap to jump forward 10 seconds.",
                target = root.findViewById(R.id.videoControlsToolbar)
            ),
            GuidedSpotlight.Step(
                title = "Playback and gestures",
                message = "Drag the progress slider to seek. Play/Pause stays in the center. Double tap the center to play or pause. Triple tap the media to favorite it.",
                target = root.findViewById(R.id.centerPlaybackControls)
            ),
            GuidedSpotlight.Step(
                title = "Brightness and volume",
                message = "Drag up or down along the left edge for brightness, or the right edge for volume.",
                target = root
            ),
            GuidedSpotlight.Step(
                title = "Loop a section",
                message = "Loop / Slideshow is at the bottom left. A–B is at the bottom right beside Mute. Tap A–B to show the A and B time buttons. Tap each at the playback position you want. Tap a set time to clear that endpoint, then tap again to capture a new time. The loop is highlighted on the progress bar. Tap X on either time box to clear the loop.",
                target = root.findViewById(R.id.btnAbLoop)
            )
        )) {
            // Resumes only if the player was set to play before the tour and the owner is still
            // resumed, so a backgrounded screen stays paused.
            if (resumePlayback && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                player.play()
            }
        }
        if (started) {
            // The flag is saved only when show reports that the tour started, so a tour that could
            // not start is offered again on the next call.
            preferences.edit().putBoolean("time_controls_v2", true).apply()
            player.pause()
        }
    }
}
