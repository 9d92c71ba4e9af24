/*
 * Renders the ZIP extraction form from a ZipExtractionState and reports each user action through a
 * callback. The caller owns the state and must pass an updated state back before any change shows.
 * While state.busy is true, every control is disabled: close, mode tabs, name field and both
 * buttons.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obvoto.shared.controls.ConnectedChoiceTabs
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.controls.ScreenHeader

@Composable
fun ZipExtractionContent(
    state: ZipExtractionState,
    onModeChange: (Boolean) -> Unit,
    onNameChange: (String) -> Unit,
    onChooseLocation: () -> Unit,
    onExtract: () -> Unit,
    onClose: () -> Unit,
    closeIcon: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // remember keeps one list across recompositions. Its order fixes the index mapping used by the
    // tabs below: 0 is same folder, 1 is create folder.
    val options = remember { listOf("Same folder", "Create folder") }
    // Vertical scrolling keeps the extract button reachable when the optional name field pushes
    // the content past the available height.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        ScreenHeader("Extract ZIP", titleStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 22.sp)) {
            HeaderAction("Close", onClose, enabled = !state.busy, icon = closeIcon)
        }
        // Tab index 1 ("Create folder") means extracting into a new folder.
        ConnectedChoiceTabs(
            labels = options,
            selectedIndex = if (state.createFolder) 1 else 0,
            onSelect = { onModeChange(it == 1) },
            enabled = !state.busy,
        )
        // The name field appears only in create-folder mode. It shows state.folderName, so typed
        // text appears only after onNameChange feeds it back into the state.
        if (state.createFolder) {
            OutlinedTextField(
                value = state.folderName,
                onValueChange = onNameChange,
                label = { Text("Folder Name") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                enabled = !state.busy,
            )
        }
        // onChooseLocation only reports the tap. This hint changes only when the caller updates
        // destinationHint.
        Text("Location: ${state.destinationHint}", style = MaterialTheme.typography.bodyMedium)
        Button(onClick = onChooseLocation, modifier = Modifier.fillMaxWidth(), enabled = !state.busy) {
            Icon(Icons.Outlined.FolderOpen, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Choose Location")
        }
        // An empty message is skipped entirely, so spacedBy adds no blank gap.
        if (state.message.isNotEmpty()) Text(state.message, style = MaterialTheme.typography.bodyMedium)
        // onExtract carries no arguments. The caller reads mode, folder name and destination from
        // its own state.
        Button(onClick = onExtract, modifier = Modifier.fillMaxWidth(), enabled = !state.busy) { Text("Extract ZIP") }
    }
}
