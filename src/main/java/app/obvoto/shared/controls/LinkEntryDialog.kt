package app.obvoto.shared.controls

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType

/**
 * Generic text-entry dialog.
 *
 * The dialog is purely presentational: the matching rule and any extra validation are passed in via
 * [isValid], which receives the trimmed text. [onAdd] is only called with text that passed [isValid].
 * Text input is raw via [KeyboardType.Uri].
 */
@Composable
fun LinkEntryDialog(
    onDismiss: () -> Unit,
    onAdd: (String) -> Unit,
    isValid: (String) -> Boolean,
) {
    // rememberSaveable so the field content survives rotation / process death. The error latches once
    // confirm is pressed and is shown only while the trimmed text stays invalid.
    var text by rememberSaveable { mutableStateOf("") }
    var submitted by rememberSaveable { mutableStateOf(false) }
    // Evaluated on every recomposition against the current text, so editing to a valid value
    // clears the error without resetting submitted, and an untouched empty field shows no error
    // until Add is pressed.
    val showError = submitted && !isValid(text.trim())

    // Add never calls onDismiss; after onAdd the caller must hide the dialog itself, or it stays
    // open with the entered text.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                submitted = true
                val trimmed = text.trim()
                if (isValid(trimmed)) onAdd(trimmed)
            }) { Text("Add") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Add link") },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                label = { Text("Link") },
                placeholder = { Text("https://") },
                isError = showError,
                supportingText = if (showError) {
                    { Text("Invalid link") }
                } else {
                    // Null drops the supporting line entirely, so the field grows when the error
                    // appears.
                    null
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                maxLines = 6,
                minLines = 3,
            )
        },
    )
}
