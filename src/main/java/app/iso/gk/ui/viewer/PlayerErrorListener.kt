/*
 * A player listener that asks the activity to refresh when metadata, the current item, playing
 * state, shuffle, repeat or the timeline change, and shows a long toast on playback errors.
 */
package app.iso.gk.ui.viewer

import android.widget.Toast
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

internal class PlayerErrorListener(
    private val activity: MusicPlayerActivity,
    private val owner: MusicPlayerActivity,
) : Player.Listener {
    /**
     * Events arrive batched, so changes delivered together cause a single refresh.
     */
    override fun onEvents(player: Player, events: Player.Events) {
        val changed = events.containsAny(
            Player.EVENT_MEDIA_METADATA_CHANGED,
            Player.EVENT_MEDIA_ITEM_TRANSITION,
            Player.EVENT_IS_PLAYING_CHANGED,
            Player.EVENT_SHUFFLE_MODE_ENABLED_CHANGED,
            Player.EVENT_REPEAT_MODE_CHANGED,
            Player.EVENT_TIMELINE_CHANGED,
        )
        if (changed) activity.refresh()
    }

    override fun onPlayerError(error: PlaybackException) {
        Toast.makeText(owner, "Cannot play this audio. Check file access.", Toast.LENGTH_LONG).show()
    }
}
