/*
 * Shows a list of string choices in an AlertDialog and reports the tapped row's position through
 * onSelect, while Cancel or a dismiss request calls onDismiss. A non-null selectedIndex puts every
 * row into radio-button mode with that row marked. The dialog does not hide itself, so the caller
 * must stop showing it in both callbacks.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun ChoiceDialog(
    title: String,
    choices: List<String>,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit,
    selectedIndex: Int? = null,
) {
    // The confirm slot stays empty because tapping a row is itself the confirmation.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = {
            LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 400.dp)) {
                // The list scrolls once it passes 400 dp, and onSelect gets the position, not the
                // label, so tapping the third entry gives 2 even if labels repeat.
                itemsIndexed(choices) { index, label ->
                    TextButton(
                        onClick = { onSelect(index) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .semantics {
                                // Selection state is set only in radio mode, so plain lists report
                                // no selected or unselected rows.
                                if (selectedIndex != null) selected = (index == selectedIndex)
                            },
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 12.dp),
                    ) {
                        if (selectedIndex != null) {
                            // With onClick null, the surrounding TextButton takes the tap, making
                            // the whole row one target.
                            RadioButton(
                                selected = (index == selectedIndex),
                                onClick = null,
                            )
                        }
                        Text(
                            text = label,
                            modifier = Modifier.fillMaxWidth(),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            }
        },
    )
}
