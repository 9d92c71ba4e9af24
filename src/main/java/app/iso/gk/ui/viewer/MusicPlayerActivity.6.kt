package app.iso.gk.ui.viewer

import android.graphics.Rect
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import app.iso.gk.R
import app.iso.gk.ui.offcanvas.MusicPlayerActionsSheet
import app.obvoto.shared.controls.MusicPlaybackControls
import app.obvoto.shared.controls.MusicPlaybackSeek
import app.obvoto.shared.controls.MusicQueueActions
import dagger.hilt.android.AndroidEntryPoint

// This file shows part 6 of the MusicPlayerActivity class: its seek bar, playback
// controls and queue panels, the favorites refresh and the system bar inset handling.
// Members used here that the other parts declare:
//   private val browsingMedia: Boolean
//   private fun navigateMedia(direction: Int)
//   private fun restartOrPrevious()
//   private var elapsed: String
//   private val playbackPosition: Double
//   private val playbackDuration: Double
//   private val playbackKey: String
//   private val playing: Boolean
//   private val shuffleEnabled: Boolean
//   private var repeatMode: Int
//   private fun label(ms: Long): String
//   private fun togglePlayback()
//   @Composable private fun playbackButton(iconRes: Int, text: String, selected: Boolean, detail: String?, hint: String?, onClick: () -> Unit)
//     (selected, detail and hint have defaults)
//   private fun geometry(view: View, rect: Rect): Modifier
//   private fun refreshFavorite()
//   private fun saveQueue()
//   private fun showSavedQueues()
@AndroidEntryPoint
class MusicPlayerActivity : BasePhotoViewerActivity(), MusicPlayerActionsSheet.Host {

    /**
     * Null until a controller is connected. Every use goes through ?., so controls do nothing
     * without one.
     */
    internal var controller: MediaController? = null
    /**
     * True only while the user is dragging the seek bar.
     */
    private var scrubbing = false

    @Composable
    private fun musicSeekBar(
        rect: Rect,
        view: View,
    ) {
        val activity = this
        // The item id is captured when the bar is composed, so a seek that arrives after the track
        // changes is dropped instead of moving the new track.
        val itemId = activity.playbackKey
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .then(geometry(view, rect)),
            contentAlignment = Alignment.TopStart,
        ) {
            val position = activity.playbackPosition
            val duration = activity.playbackDuration
            // onScrub gets null when dragging ends. The flag is then cleared and the elapsed label
            // goes back to the real position; while dragging, a request of 65000.0 shows
            // label(65000).
            MusicPlaybackSeek(
                itemId = itemId,
                position = position,
                duration = duration,
                onSeek = { requested ->
                    // Only seek when the controller still plays the item this bar was built for.
                    val controller = activity.controller?.takeIf { it.currentMediaItem?.mediaId == itemId }
                    controller?.seekTo(requested.toLong())
                },
                onScrub = { requested ->
                    activity.scrubbing = requested != null
                    activity.elapsed = activity.label((requested ?: activity.playbackPosition).toLong())
                },
            )
        }
    }

    @Composable
    private fun musicPlaybackControls(
        compact: Boolean,
    ) {
        val activity = this
        MusicPlaybackControls(
            buttons = listOf<@Composable () -> Unit>(
                {
                    val label = if (activity.shuffleEnabled) "Shuffle on" else "Shuffle off"
                    val enabled = activity.shuffleEnabled
                    activity.playbackButton(R.drawable.ic_music_shuffle, label, enabled) {
                        // Flips the controller's own flag rather than shuffleEnabled, so the
                        // player state decides the next value.
                        activity.controller?.let { it.shuffleModeEnabled = !it.shuffleModeEnabled }
                    }
                },
                {
                    activity.playbackButton(R.drawable.ic_music_previous, "Restart song; double tap for previous track", hint = "Tap to restart · Double tap for previous song") {
                        activity.restartOrPrevious()
                    }
                },
                {
                    val icon = if (activity.playing) R.drawable.ic_pause else R.drawable.ic_play
                    val label = if (activity.playing) "Pause" else "Play"
                    activity.playbackButton(icon, label) { activity.togglePlayback() }
                },
                {
                    // The label follows browsingMedia, but the same navigateMedia(+1) call runs in
                    // both cases.
                    val label = if (activity.browsingMedia) "Next media" else "Next track"
                    activity.playbackButton(R.drawable.ic_music_next, label) { activity.navigateMedia(+1) }
                },
                {
                    val label = when (activity.repeatMode) {
                        Player.REPEAT_MODE_ONE -> "Repeat one"
                        Player.REPEAT_MODE_ALL -> "Repeat all"
                        else -> "Repeat off"
                    }
                    val icon = if (activity.repeatMode == Player.REPEAT_MODE_ONE) {
                        R.drawable.ic_music_repeat_one
                    } else {
                        R.drawable.ic_music_repeat
                    }
                    // Highlighted unless repeat is off. The label doubles as the detail text.
                    activity.playbackButton(icon, label, activity.repeatMode != Player.REPEAT_MODE_OFF, label) {
                        // Cycles off -> one -> all -> off.
                        activity.controller?.let { it.repeatMode = (it.repeatMode + 1) % 3 }
                    }
                },
            ),
            buttonSize = if (compact) 48.dp else 56.dp,
            spacing = if (compact) 8.dp else 12.dp,
        )
    }

    @Composable
    private fun musicQueueActions(
        visible: Boolean,
    ) {
        val activity = this
        MusicQueueActions(
            visible,
            activity::saveQueue,
            activity::showSavedQueues,
            { Text("Save queue") },
            { Text("Saved queues") },
        )
    }

    /**
     * The list is ignored; refreshFavorite recomputes the state itself.
     */
    private fun onFavoritesChanged(favorites: List<String>) = refreshFavorite()

    private fun applySystemBarInsets(
        bars: View,
        insets: WindowInsetsCompat,
    ): WindowInsetsCompat {
        val system = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        // This replaces any padding the bars view already had, on all four sides.
        bars.setPadding(system.left, system.top, system.right, system.bottom)
        // Consumed here, so views below bars receive no system bar insets and won't pad a second
        // time.
        return WindowInsetsCompat.CONSUMED
    }

}
