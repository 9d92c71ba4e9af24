/*
 * Lets a horizontal drag seek every current player together. A down snapshots the players and the
 * first one's position. Moves ask ViewerScrubGesture for the axis, and once it is horizontal they
 * pause and seek the players. Up or cancel restores each player's earlier playWhenReady.
 */
package app.iso.gk.utils

import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.media3.exoplayer.ExoPlayer
import app.obvoto.shared.gestures.ViewerScrubGesture

class ViewerVideoScrub(
    view: View,
    private val width: () -> Int,
    private val players: () -> List<ExoPlayer>,
    private val cancelTaps: () -> Unit,
    private val scrubbing: (Boolean) -> Unit = {}
) {
    private val gesture = ViewerScrubGesture(ViewConfiguration.get(view.context).scaledTouchSlop * 2f)
    private var active = false
    private var start = 0L
    private var targets: List<ExoPlayer> = emptyList()
    private var resume: List<Boolean> = emptyList()

    // Returns true only when the event was used for scrubbing, or when reserveHorizontal claims a
    // horizontal drag that cannot scrub.
    fun touch(event: MotionEvent, reserveHorizontal: Boolean = false): Boolean = when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
            finish()
            targets = players()
            // Every seek is computed from this start, taken from the first player, or 0 when there
            // is none.
            start = targets.firstOrNull()?.currentPosition ?: 0L
            gesture.begin(event.rawX, event.rawY)
            false
        }

        MotionEvent.ACTION_MOVE -> move(event, reserveHorizontal)
        MotionEvent.ACTION_UP,
        MotionEvent.ACTION_CANCEL,
        MotionEvent.ACTION_POINTER_DOWN -> { val handled = active; finish(); gesture.cancel(); handled }
        else -> false
    }

    private fun move(event: MotionEvent, reserveHorizontal: Boolean): Boolean {
        if (gesture.move(event.rawX, event.rawY, event.pointerCount) != ViewerScrubGesture.Axis.HORIZONTAL) return false
        if (!active) {
            if (targets.isEmpty()) return reserveHorizontal
            // A duration of zero or below is not yet known, so the drag does not become a scrub.
            if (targets.any { it.duration <= 0L }) return reserveHorizontal
            active = true
            resume = targets.map { it.playWhenReady }
            cancelTaps()
            scrubbing(true)
            targets.forEach { it.pause() }
        }
        // The shortest known duration bounds the seek, so one position fits all players.
        val duration = targets.asSequence().map { it.duration }.filter { it > 0L }.minOrNull() ?: 0L
        val position = gesture.position(start, event.rawX, width(), duration)
        targets.forEach { it.seekTo(position) }
        return true
    }

    private fun finish() {
        if (!active) return
        active = false
        scrubbing(false)
        // resume was built from targets in the same order, so each index restores its own player.
        targets.forEachIndexed { index, player -> player.playWhenReady = resume[index] }
    }
}
