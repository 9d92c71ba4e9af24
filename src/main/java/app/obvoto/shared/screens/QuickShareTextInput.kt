/*
 * Shows a dialog with an editable copy of the text and hands the edited text to onConfirm. Nothing
 * can be confirmed while the text is blank.
 */
package app.obvoto.shared.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/** Asks for the text to share; Share is offered only for non-blank text. */
@Composable
fun QuickShareTextInput(
    title: String,
    initial: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on initial, so a new initial value from the caller resets the field and drops the
    // edits made so far.
    var text by remember(initial) { mutableStateOf(initial) }
    // Tapping outside or pressing back reaches the same onDismiss as Cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton({ onConfirm(text) }, enabled = text.isNotBlank()) { Text("Share") } },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = { OutlinedTextField(text, { text = it }, minLines = 3) },
    )
}
