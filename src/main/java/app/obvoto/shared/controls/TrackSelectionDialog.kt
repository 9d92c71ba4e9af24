/*
 * Shows a modal list of track names with one checkbox per row and lets the user pick any subset by
 * index. Edits live in a saveable list local to the dialog, seeded from initialSelection, and
 * reach the caller only through onSave when OK is pressed. Cancel or an outside dismiss calls
 * onDismiss and discards them.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

@Composable
fun TrackSelectionDialog(
    title: String,
    tracks: List<String>,
    initialSelection: Set<Int>,
    onDismiss: () -> Unit,
    onSave: (Set<Int>) -> Unit,
) {
    // initialSelection is read only on first composition, so later changes to that parameter do
    // not reset the user's picks.
    val selected = rememberSaveable { mutableStateOf(initialSelection.toList()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 400.dp),
            ) {
                // Selection is tracked by position: if tracks is reordered, the same indices mark
                // different names.
                itemsIndexed(tracks) { index, track ->
                    val checked = selected.value.contains(index)
                    // The whole row toggles; tapping row 2 when the selection is [0] gives [0, 2].
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .toggleable(
                                value = checked,
                                onValueChange = { value ->
                                    selected.value = if (value) {
                                        (selected.value + index).distinct()
                                    } else {
                                        // The minus operator removes only the first equal element.
                                        // No duplicates exist because the seed comes from a Set
                                        // and additions pass through distinct.
                                        selected.value - index
                                    }
                                },
                                role = Role.Checkbox,
                            )
                            .padding(vertical = 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // With a null callback the row's toggleable handles every click, and the
                        // checkbox only displays state.
                        Checkbox(checked = checked, onCheckedChange = null)
                        Text(
                            text = track,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            }
        },
        confirmButton = {
            // Drop indices that no longer point at an existing track.
            TextButton(onClick = { onSave(selected.value.filter { it in tracks.indices }.toSet()) }) {
                // With 3 tracks and a selection of [1, 4], OK reports {1}.
                Text("OK")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Leaves selection unsaved, the same as tapping outside the dialog.
                Text("Cancelar")
            }
        },
    )
}
