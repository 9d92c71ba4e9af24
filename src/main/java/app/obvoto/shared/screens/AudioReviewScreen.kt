/*
 * Renders a playback review screen as one column: the caller's header, optional previous/next
 * group buttons, a track picker, a seek slider, a time readout, a play/pause button and an
 * optional error line. All playback state arrives as parameters and every user action leaves
 * through callbacks. The caller must pass back the new position, selection and playing values for
 * the display to change. Only the dialog's open flag is held locally.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.obvoto.shared.controls.ChoiceDialog
import app.obvoto.shared.controls.SettingsSlider

@Composable
fun AudioReviewScreen(
    tracks: List<String>,
    selectedTrack: Int,
    positionMillis: Long,
    durationMillis: Long,
    playing: Boolean,
    error: String?,
    onTrackSelected: (Int) -> Unit,
    onSeek: (Long) -> Unit,
    onTogglePlayback: () -> Unit,
    header: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    seekModifier: Modifier = Modifier,
    onGroup: ((Int) -> Unit)? = null,
) {
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        header()
        // The group buttons appear only when onGroup is non-null, and they pass -1 or 1 as the
        // step.
        onGroup?.let {
            Row(modifier = Modifier.fillMaxWidth()) {
                OutlinedButton(onClick = { it(-1) }, modifier = Modifier.weight(1f).semantics { contentDescription = "Previous duplicate group" }) { Text("‹") }
                OutlinedButton(onClick = { it(1) }, modifier = Modifier.weight(1f).semantics { contentDescription = "Next duplicate group" }) { Text("›") }
            }
        }
        var showChoice by remember { mutableStateOf(false) }
        // getOrElse yields "" for an out-of-range index, such as -1 or any index into an empty
        // list, so the label never throws.
        val selectedName = tracks.getOrElse(selectedTrack) { "" }
        TextButton(
            onClick = { showChoice = true },
            enabled = tracks.isNotEmpty(),
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).semantics { contentDescription = "Audio version: $selectedName" },
        ) {
            // Weight gives the name the remaining width so a long name ellipsizes while the arrow
            // stays visible.
            Text(selectedName, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("▾")
        }
        // Choosing a track closes the dialog and then reports the chosen index; dismissing only
        // closes it.
        if (showChoice) ChoiceDialog("Audio version", tracks, { showChoice = false; onTrackSelected(it) }, { showChoice = false }, selectedTrack)
        // The upper bound is at least 1, so a zero duration gives 0f..1f instead of a zero-width
        // range, and the slider is disabled then. The seek value is truncated to whole
        // milliseconds.
        SettingsSlider("Playback position", positionMillis.toFloat(), { onSeek(it.toLong()) }, seekModifier, 0f..durationMillis.coerceAtLeast(1).toFloat(), enabled = durationMillis > 0)
        Text("${positionMillis.audioReviewTime()} / ${durationMillis.audioReviewTime()}", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
        Button(onClick = onTogglePlayback, modifier = Modifier.fillMaxWidth()) { Text(if (playing) "Pause" else "Play") }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

// Formats milliseconds as m:ss.
private fun Long.audioReviewTime(): String {
    // Negative input clamps to 0. For example, 125500 ms is 125 s, giving "2:05". Minutes never
    // roll into hours, so 3600000 shows "60:00".
    val seconds = coerceAtLeast(0) / 1000
    return "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
}
