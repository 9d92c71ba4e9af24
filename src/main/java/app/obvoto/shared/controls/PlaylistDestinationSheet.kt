/*
 * Shows a bottom sheet for picking one of the given playlists or creating a new one, and ends with
 * a confirmation dialog. Each pair's first element is the list key and the value passed to select,
 * while the second is the displayed name. The createMode flag switches the sheet between the list
 * and a create form. The value returned by create is stored so that playlist sorts to the top, and
 * failures from create or select appear as red text.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun PlaylistDestinationSheet(
    playlists: List<Pair<String, String>>,
    create: (String) -> String,
    select: (String) -> Unit,
    dismiss: () -> Unit
) {
    var createMode by rememberSaveable { mutableStateOf(false) }
    var newName by rememberSaveable { mutableStateOf("") }
    // Compared against each pair's first element when ordering the list.
    var lastCreated by rememberSaveable { mutableStateOf<String?>(null) }
    // Uses plain remember rather than rememberSaveable, so unlike the other state it is lost on
    // configuration change.
    var error by remember { mutableStateOf<String?>(null) }
    var confirmation by rememberSaveable { mutableStateOf<String?>(null) }
    // Once set, the sheet is no longer composed. Both dismissing the dialog and pressing Done call
    // dismiss, so the caller must remove this composable.
    confirmation?.let {
        AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = { TextButton(onClick = dismiss) { Text("Done") } },
            text = { Text("Song added to $it") }
        )
        return
    }
    // While in the create form, dismissing the sheet only returns to the list and clears the
    // error, and in list mode it calls dismiss.
    ModalBottomSheet(
        onDismissRequest = { if (createMode) { createMode = false; error = null } else dismiss() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        Column(
            Modifier.fillMaxWidth().imePadding().padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(if (createMode) "Create playlist" else "Add to playlist", style = MaterialTheme.typography.titleLarge)
            if (createMode) {
                // Input is cut to 80 characters, and every edit clears the shown error.
                OutlinedTextField(
                    newName,
                    { newName = it.take(80); error = null },
                    Modifier.fillMaxWidth(),
                    label = { Text("Playlist name") },
                    singleLine = true
                )
                Row(Modifier.fillMaxWidth(), Arrangement.End, Alignment.Top) {
                    // This is only shown while createMode is true, so it always just goes back to
                    // the list.
                    TextButton({ if (createMode) { createMode = false; error = null } else dismiss() }) { Text("Back") }
                    Button(onClick = {
                        try {
                            // The trimmed name is checked case-insensitively against the display
                            // names, so "  Rock " is rejected if "rock" exists. The require
                            // failure and any exception from create both land in error, and
                            // createMode then stays true.
                            val name = newName.trim()
                            require(playlists.none { it.second.equals(name, true) }) { "Playlist name already exists" }
                            lastCreated = create(name)
                            createMode = false
                        } catch (e: Exception) {
                            error = e.message
                        }
                    }, enabled = newName.isNotBlank()) { Text("Create") }
                }
            } else {
                // Height is capped at 360dp, and longer lists scroll.
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // sortedByDescending on a Boolean puts the match first and keeps the others in
                    // their order. While lastCreated is null, nothing matches.
                    items(
                        // The playlist created last is listed first
                        playlists.sortedByDescending { it.first == lastCreated },
                        key = { it.first }
                    ) { playlist ->
                        ListItem(
                            headlineContent = { Text(playlist.second) },
                            leadingContent = { Icon(Icons.Rounded.Check, null) },
                            modifier = Modifier.fillMaxWidth().clickable {
                                // The confirmation dialog appears only if select returns normally,
                                // and otherwise the sheet stays open with the message.
                                try {
                                    select(playlist.first)
                                    confirmation = playlist.second
                                } catch (e: Exception) {
                                    error = e.message
                                }
                            }
                        )
                    }
                }
                // Clears the previous name and error before opening the form.
                TextButton({ newName = ""; error = null; createMode = true }) { Text("Create playlist") }
            }
            // Shown in both modes. An exception with a null message shows nothing.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
