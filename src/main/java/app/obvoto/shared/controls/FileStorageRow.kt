package app.obvoto.shared.controls

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/** One storage volume the file browser can show: its root path and its name. */
data class FileStorageChoice(val path: String, val label: String)

/**
 * The file browser's section label with a chip per storage volume (the one at [selected] is on)
 * and the host's storage picker at the end.
 */
@Composable
fun FileStorageRow(
    text: String,
    style: TextStyle,
    choices: List<FileStorageChoice>,
    selected: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    picker: @Composable () -> Unit,
) {
    Row(
        modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, style = style, maxLines = 1)
        Row(
            Modifier.weight(1f).horizontalScroll(rememberScrollState()).selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            choices.forEach { choice ->
                FilterChip(choice.path == selected, { onSelect(choice.path) }, { Text(choice.label) })
            }
        }
        Box(Modifier.size(48.dp)) { picker() }
    }
}
