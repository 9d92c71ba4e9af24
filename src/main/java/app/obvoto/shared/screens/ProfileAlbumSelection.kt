/*
 * Lists a profile's chosen albums as checked filter chips under a tappable status line, with an
 * optional range/single mode switch. Taps go out as callbacks carrying the album path, and the
 * list changes only when the caller passes a new one.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.obvoto.shared.controls.SelectionModeButtons

/** An album or folder chosen for a profile. */
data class ProfileAlbumChoice(val path: String, val label: String)

/** The range/single selection mode switch shown beside the selection summary. */
class ProfileAlbumSelectionModes(
    val rangeMode: Boolean,
    val rangeLabel: String,
    val singleLabel: String,
    val onRangeModeChange: (Boolean) -> Unit,
)

/** The profile's chosen albums as chips under a status line; tapping a chip unselects it. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProfileAlbumSelection(
    albums: List<ProfileAlbumChoice>,
    status: String,
    onToggle: (String) -> Unit,
    onStatus: () -> Unit,
    modes: ProfileAlbumSelectionModes? = null,
) = Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 gives the status the leftover width beside the mode switch. clickable comes
        // before padding, so the 4dp padding is inside the tap area.
        Text(status, Modifier.weight(1f).clickable(onClick = onStatus).padding(4.dp))
        // With modes null, no switch is drawn and the status fills the row.
        modes?.let { SelectionModeButtons(it.rangeMode, it.rangeLabel, it.singleLabel, it.onRangeModeChange) }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each chip is passed selected = true, since only chosen albums are listed. A tap reports
        // the path to onToggle.
        albums.forEach { album -> FilterChip(true, { onToggle(album.path) }, { Text(album.label) }) }
    }
}
