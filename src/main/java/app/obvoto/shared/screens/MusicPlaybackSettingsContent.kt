/*
 * Renders the music-controls settings section: a heading, then either four action rows and a
 * volume slider when playback is available, or a single hint text when it is not. All state
 * arrives as parameters and each tap goes straight to the matching callback, so the caller owns
 * every value shown. The private row helper passes the shared styling along.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

import app.obvoto.shared.controls.SettingsActionRow
import app.obvoto.shared.controls.SettingsSectionHeading
import app.obvoto.shared.controls.SettingsSlider

@Composable
fun MusicPlaybackSettingsContent(available: Boolean, playing: Boolean, shuffle: Boolean, repeat: String, speed: Float, volume: Float, onToggle: () -> Unit, onShuffle: () -> Unit, onRepeat: () -> Unit, onSpeed: () -> Unit, onVolume: (Float) -> Unit, titleStyle: TextStyle, detailStyle: TextStyle, sectionStyle: TextStyle, volumeStyle: TextStyle, chevronColor: Color, dividerColor: Color, sliderActive: Color, sliderInactive: Color, volumeSteps: Int = 0) {
    Column {
        SettingsSectionHeading("MUSIC CONTROLS", sectionStyle)
        if (available) {
            // The title flips between "Pause" and "Play" with the playing flag; this row has no
            // detail text and no chevron.
            row(titleStyle, detailStyle, chevronColor, dividerColor, if (playing) "Pause" else "Play", chevron = false, onAction = onToggle)
            row(titleStyle, detailStyle, chevronColor, dividerColor, "Shuffle", if (shuffle) "On" else "Off", onAction = onShuffle)
            row(titleStyle, detailStyle, chevronColor, dividerColor, "Repeat", repeat, onAction = onRepeat)
            // The speed is shown through Kotlin's Float-to-text conversion, so 1.5 shows as "1.5×"
            // and 1 as "1.0×".
            row(titleStyle, detailStyle, chevronColor, dividerColor, "Playback speed", "$speed×", onAction = onSpeed)
            BasicText("Volume", style = volumeStyle)
            // volumeSteps defaults to 0 and is passed unchanged as the slider's steps.
            SettingsSlider("Music volume", volume, onVolume, activeTrackColor = sliderActive, inactiveTrackColor = sliderInactive, steps = volumeSteps)
        } else BasicText("Open a song to use music playback controls.", style = volumeStyle)
    }
}

/**
 * Passes its arguments to SettingsActionRow in that function's order; detail defaults to null and
 * chevron to true.
 */
@Composable private fun row(style: TextStyle, detailStyle: TextStyle, chevronColor: Color, dividerColor: Color, title: String, detail: String? = null, chevron: Boolean = true, onAction: () -> Unit) { SettingsActionRow(title, detail, style, detailStyle, chevronColor, dividerColor, onClick = onAction, chevron = chevron) }
