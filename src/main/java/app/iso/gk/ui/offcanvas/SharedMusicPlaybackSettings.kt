/*
 * Reads the attached player's current state into plain values, feeds them and a set of themed
 * styles to the shared settings composable, and passes it callbacks that change that same player.
 * Each toggle callback acts on the player and then calls refresh, because the player's getters are
 * not Compose state and are read again only when the screen recomposes. Text styles and colours
 * come from unattached Android views and theme attributes of ui.column, converted to Compose types
 * by the two private helpers.
 */
package app.iso.gk.ui.offcanvas

import android.widget.SeekBar
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.media3.common.Player
import app.iso.gk.R
import app.obvoto.shared.screens.MusicPlaybackSettingsContent
import com.google.android.material.color.MaterialColors
import kotlin.math.roundToInt

/**
 * Render path for the shared music-playback settings screen
 * ([MusicPlaybackSettingsContent]). Bridges the live [Player] into plain
 * scalars + the off-canvas card's resolved theme colours.
 *
 * This is **playback-session state, not a stored preference**: shuffle / repeat / speed /
 * play-pause read live off the attached [Player], and every toggle acts on that same player.
 * The volume slider is local state; each change also drives `player.volume`.
 */
object SharedMusicPlaybackSettings {

    @Composable
    fun Content(ui: GroupedMenuUi, player: Player?, refresh: () -> Unit) {
        // These views are never laid out; they exist so their themed default colour, size and
        // typeface can be read, and are rebuilt only when ui changes.
        val textView = remember(ui) { TextView(ui.context).apply { textSize = 16f } }
        val labelTextView = remember(ui) { TextView(ui.context).apply { textSize = 12f } }
        val highlightedTextView = remember(ui) { TextView(ui.context) }
        val seekBar = remember(ui) { SeekBar(ui.context) }

        val density = LocalDensity.current
        // Keyed on player, so a new player re-seeds the slider from its own volume; a null player
        // starts at 0.
        val volumeState = remember(player) { mutableStateOf(player?.volume ?: 0f) }
        var volume by volumeState

        // A null player or an empty playlist both mark the screen unavailable.
        val hasTrack = player != null && player.mediaItemCount > 0
        val playing = player?.isPlaying == true
        val shuffle = player?.shuffleModeEnabled == true
        val repeatMode = player?.repeatMode
        val repeatLabel = when (repeatMode) {
            Player.REPEAT_MODE_ONE -> "This song"
            Player.REPEAT_MODE_ALL -> "All songs"
            else -> "Off"
        }
        val speed = player?.playbackParameters?.speed ?: 1f

        val onTogglePlayback = remember(player, refresh) {
            {
                player?.let { if (it.isPlaying) it.pause() else it.play() }
                refresh()
            }
        }
        val onToggleShuffle = remember(player, refresh) {
            { player?.let { it.shuffleModeEnabled = !it.shuffleModeEnabled }; refresh() }
        }
        // With the repeat constants 0, 1 and 2, ALL (2) becomes 3 % 3 = 0, which is OFF.
        val onCycleRepeat = remember(player, refresh) {
            // OFF -> ONE -> ALL -> OFF.
            { player?.let { it.repeatMode = (it.repeatMode + 1) % 3 }; refresh() }
        }
        val onPickSpeed = remember(player, ui, refresh) {
            {
                if (player != null) {
                    // Labels use Float.toString, so 1f shows as "1.0×"; a current speed not in
                    // this list gives indexOf -1 as the selection.
                    val choices = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
                    SharedChoiceDialog.show(
                        context = ui.context,
                        title = "Playback speed",
                        labels = choices.map { "$it×" },
                        selected = choices.indexOf(player.playbackParameters.speed),
                        onSelect = { which ->
                            player.setPlaybackSpeed(choices[which])
                            refresh()
                        },
                    )
                }
                // Makes the lambda's inferred type () -> Unit.
                Unit
            }
        }
        // Writes through the delegated volume, so the slider's displayed value and player.volume
        // get the same rounded number.
        val onVolumeChanged: (Float) -> Unit = remember(volumeState, player) {
            { value: Float ->
                // Round to two decimals, then drive both the display and player.volume.
                volume = (value * 100).roundToInt() / 100f
                player?.setVolume(volume)
            }
        }

        MusicPlaybackSettingsContent(
            available = hasTrack,
            playing = playing,
            shuffle = shuffle,
            repeat = repeatLabel,
            speed = speed,
            volume = volume,
            onToggle = onTogglePlayback,
            onShuffle = onToggleShuffle,
            onRepeat = onCycleRepeat,
            onSpeed = onPickSpeed,
            onVolume = onVolumeChanged,
            titleStyle = contentStyle(density, textView),
            sectionStyle = contentStyle(density, labelTextView)
                .copy(color = contentColor(ui, android.R.attr.textColorSecondary)),
            volumeStyle = contentStyle(density, labelTextView)
                .copy(color = contentColor(ui, R.attr.colorPrimary)),
            detailStyle = contentStyle(density, highlightedTextView),
            chevronColor = Color(textView.currentTextColor),
            dividerColor = contentColor(ui, android.R.attr.textColorSecondary)
                .copy(alpha = 0.12f),
            sliderActive = seekBar.progressTintList?.defaultColor?.let(::Color)
                ?: MaterialColors.getColor(ui.column, R.attr.colorPrimary).let(::Color),
            sliderInactive = (seekBar.progressBackgroundTintList?.defaultColor
                ?: MaterialColors.getColor(ui.column, R.attr.colorPrimary)).let(::Color)
                .copy(alpha = 0.24f),
            volumeSteps = 99,
        )
    }

    /**
     * Resolves a theme attribute against ui.column's context into a Compose Color.
     */
    private fun contentColor(ui: GroupedMenuUi, attr: Int): Color =
        Color(MaterialColors.getColor(ui.column, attr))

    /**
     * TextView.textSize is in pixels, so toSp converts it back; at density 3 and font scale 1, the
     * 16sp view reports 48px and yields 16sp.
     */
    private fun contentStyle(density: Density, textView: TextView): TextStyle =
        TextStyle(
            color = Color(textView.currentTextColor),
            fontSize = with(density) { textView.textSize.toSp() },
            fontFamily = FontFamily(textView.typeface),
        )
}
