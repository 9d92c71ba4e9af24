/*
 * Lists the share sources and lays out one outlined button per source, passing the tapped source
 * back through onSelect.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Where the content to share comes from. */
enum class QuickShareSource(val label: String) {
    /**
     * Entry order sets button order, so reordering these entries reorders the buttons.
     */
    FILE("Files"),
    MEDIA("Photos & videos"),
    FOLDER("Folder"),
    TEXT("Text"),
    PASTE("Paste"),
    APP("App"),
}

/** The share source choices under a title, one button per source in declaration order. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun QuickShareSources(
    onSelect: (QuickShareSource) -> Unit,
    title: @Composable () -> Unit,
    enabled: Boolean = true,
) {
    title()
    // FlowRow wraps the six buttons onto new lines when they don't fit in one row, keeping 8dp
    // between them.
    FlowRow(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The single enabled flag applies to every button, so all sources are disabled together.
        QuickShareSource.entries.forEach { source ->
            OutlinedButton(onClick = { onSelect(source) }, enabled = enabled) { Text(source.label) }
        }
    }
}
