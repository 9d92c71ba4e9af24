/*
 * Stacks a MergeSegmentBar over a time label and keeps both in step with an ExoPlayer. attach
 * polls the player while the owner is started and moves the bar's active clip and position.
 * Scrubbing the bar pauses and seeks the player. setTrimming stops the polling updates, so the
 * span text from previewTrim stays on screen.
 */
package app.iso.gk.ui.edit

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.media3.exoplayer.ExoPlayer
import app.obvoto.shared.editor.MergeTimelineClip
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The merge editor's timeline under the preview: the clip bar, which follows the player's clip and
 * position, and the time of the playhead or, during a trim drag, of the trimmed span.
 */
class MergePlaybackPanel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {
    val bar = MergeSegmentBar(context)
    private val time = TextView(context).apply { gravity = Gravity.CENTER }
    private var player: ExoPlayer? = null
    private var trimming = false

    init {
        orientation = VERTICAL
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, (56 * resources.displayMetrics.density).toInt()))
        addView(time, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        bar.onScrubStart = { player?.pause() }
        // Bar positions are timeline milliseconds, and subtracting the clip's start gives the
        // offset inside that media item: start 12000 and position 15500 seek to 3500. Indices past
        // the playlist are ignored.
        bar.onScrub = { index, position ->
            val start = bar.clips.getOrNull(index)?.startMs ?: 0L
            player?.takeIf { index < it.mediaItemCount }?.seekTo(index, (position - start).coerceAtLeast(0L))
        }
    }

    /** Follows [player] while [owner] is started. */
    fun attach(player: ExoPlayer, owner: LifecycleOwner) {
        this.player = player
        owner.lifecycleScope.launch {
            owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Polls every 100 ms; repeatOnLifecycle cancels the loop on stop and restarts it
                // on start.
                while (true) {
                    if (!trimming) follow(player)
                    delay(100)
                }
            }
        }
    }

    private fun follow(player: ExoPlayer) {
        val index = player.currentMediaItemIndex
        val clip = bar.clips.getOrNull(index) ?: return
        bar.active = index
        // The inverse of the scrub mapping: the in-clip position plus the clip's timeline start.
        bar.position = clip.startMs + player.currentPosition
        time.text = "${label(player.currentPosition)} / ${label(clip.length)}"
    }

    internal fun setSegments(clips: List<MergeTimelineClip>) {
        bar.clips = clips
        // Keeps active a valid index when the new list is shorter.
        if (bar.active !in clips.indices) bar.active = 0
    }

    /** While trimming the bar keeps the dragged edge and stops following the player. */
    fun setTrimming(value: Boolean) {
        trimming = value
    }

    fun previewTrim(index: Int, startMs: Long, endMs: Long) {
        bar.active = index
        time.text = "${label(startMs)} – ${label(endMs)} (${label(endMs - startMs)})"
    }

    private fun label(ms: Long): String {
        val seconds = ms.coerceAtLeast(0L) / 1000.0
        // Shows minutes, then seconds padded to four characters with one decimal: 75300 gives
        // "1:15.3" and 5200 gives "0:05.2". Negative times show as zero.
        return String.format(Locale.US, "%d:%04.1f", (seconds / 60).toInt(), seconds % 60)
    }
}
