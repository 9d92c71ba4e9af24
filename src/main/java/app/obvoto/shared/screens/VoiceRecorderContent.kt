/*
 * Lays out a voice recorder screen as one stateless composable: the elapsed time at the top, a
 * status message, the list of recordings, and a record action at the bottom. All content and
 * enabled states come in as parameters, and each row action passes that row's id to its callback,
 * so the caller owns recording, playback, attaching and deletion. recordingsEnabled gates every
 * row control together, while actionEnabled gates only the bottom action.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obvoto.shared.controls.FilledPageAction

/**
 * elapsed and message are shown exactly as passed, with no formatting here. microphone is the
 * required icon for the record action. empty defaults to drawing nothing, so an empty list leaves
 * blank space unless the caller supplies content.
 */
@Composable
fun VoiceRecorderContent(
    elapsed: String,
    message: String,
    records: List<RecordingRow>,
    actionLabel: String,
    actionEnabled: Boolean,
    recordingsEnabled: Boolean,
    canAttach: Boolean,
    onRecord: () -> Unit,
    onPlay: (String) -> Unit,
    onAttach: (String) -> Unit,
    onDelete: (String) -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    microphone: @Composable () -> Unit,
    empty: @Composable () -> Unit = {},
) {
    // The caller's modifier is applied first and then widened to the full width, so any height or
    // padding the caller sets is kept.
    Column(modifier = modifier.fillMaxWidth()) {
        // The size is overridden to 38sp, but the font family and colour still come from
        // textStyle.
        Text(
            text = elapsed,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            style = textStyle.copy(fontSize = 38.sp),
        )
        // A polite live region makes screen readers announce each new message after the current
        // speech ends, without interrupting it.
        Text(
            text = message,
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 12.dp)
                .semantics { liveRegion = LiveRegionMode.Polite },
            textAlign = TextAlign.Center,
            style = textStyle,
        )
        // The weight gives the list only the height left over, so it scrolls inside a bounded area
        // and the record action below stays on screen.
        // With no recordings, the empty-list text takes the list's place.
        if (records.isEmpty()) Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) { empty() } else
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Rows are keyed by recording id, so each row stays tied to its recording when items
            // are added or removed. LazyColumn throws if two rows share an id.
            items(records, key = { it.id }) { row ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 76.dp)
                        // A tap does nothing; a long press deletes the recording.
                        .combinedClickable(
                            enabled = recordingsEnabled,
                            onClick = {},
                            onLongClick = { onDelete(row.id) },
                        )
                        .padding(start = 16.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight gives the text column the width left over after the buttons, so long
                    // names wrap instead of pushing the buttons off the row.
                    Column(modifier = Modifier.weight(1f)) {
                        // Names longer than two lines are cut off.
                        Text(row.name, maxLines = 2, style = textStyle.copy(fontSize = 16.sp))
                        Text(row.duration, style = textStyle.copy(fontSize = 12.sp))
                    }
                    OutlinedButton(
                        onClick = { onPlay(row.id) },
                        enabled = recordingsEnabled,
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = MaterialTheme.colorScheme.primary,
                        ),
                    ) { Text("Play", fontFamily = textStyle.fontFamily) }
                    // canAttach applies to every row. When it is false, the Attach button is left
                    // out of the row entirely rather than shown disabled.
                    if (canAttach) {
                        OutlinedButton(
                            onClick = { onAttach(row.id) },
                            enabled = recordingsEnabled,
                            colors = ButtonDefaults.outlinedButtonColors(
                                contentColor = MaterialTheme.colorScheme.primary,
                            ),
                        ) { Text("Attach", fontFamily = textStyle.fontFamily) }
                    }
                }
            }
        }
        // The style starts from labelLarge rather than textStyle and takes only its font family.
        // The action sits below the weighted list, so it stays at the bottom whether the list is
        // empty or full.
        FilledPageAction(
            label = actionLabel,
            onClick = onRecord,
            enabled = actionEnabled,
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 12.dp),
            style = MaterialTheme.typography.labelLarge.copy(
                fontFamily = textStyle.fontFamily,
            ),
            icon = microphone,
        )
    }
}
