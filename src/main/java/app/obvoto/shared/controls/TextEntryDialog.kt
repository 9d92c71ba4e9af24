package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Text-entry dialog built on a [NameEntryField], with a confirm and a dismiss button.
 *
 * While [saving] is true the field and both buttons are disabled and the dialog cannot be
 * dismissed. The field buffer survives configuration changes.
 */
@Composable
fun TextEntryDialog(
    title: String,
    initial: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
    label: String = "Name",
    confirmLabel: String = "Save",
    info: String? = null,
    /** Pure per-field validity (enables confirm); default accepts anything. */
    canConfirm: (String) -> Boolean = { true },
    /**
     * Inline error for the current text; `null` = valid. The [externalError], when present,
     * takes precedence.
     */
    errorFor: (String) -> String? = { null },
    saving: Boolean = false,
    /** Error shown instead of the [errorFor] result when non-null. */
    externalError: String? = null,
    /** Invoked on every value change coming from the field. */
    onEdit: () -> Unit = {},
    selectAllInitially: Boolean = false,
    requestFocus: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    dismissLabel: String = "Cancel",
) {
    // With no keys, initial and selectAllInitially are read only on first composition, so later
    // changes to initial do not reset the buffer. The saver keeps both text and selection.
    var value by rememberSaveable(stateSaver = TextFieldValue.Saver) {
        // For initial "photo" with selectAllInitially, the selection is 0..5, so the first
        // keystroke replaces the whole name. Otherwise the cursor sits at offset 0.
        mutableStateOf(TextFieldValue(initial, if (selectAllInitially) TextRange(0, initial.length) else TextRange.Zero))
    }
    // This only controls the message. Confirm is enabled by canConfirm alone, so a shown error
    // does not disable the button unless canConfirm also rejects the text.
    val error = externalError ?: errorFor(value.text)
    // A frozen dialog (saving) dismisses nowhere.
    val dismiss = remember(onDismiss, saving) { { if (!saving) onDismiss() } }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(onClick = {
                // The saving guard blocks a confirm while a save is in progress.
                if (!saving) onSave(value.text)
            }, enabled = !saving && canConfirm(value.text)) { Text(confirmLabel) }
        },
        dismissButton = { TextButton(onClick = dismiss, enabled = !saving) { Text(dismissLabel) } },
        title = { Text(title) },
        text = {
            Column {
                if (info != null) Text(info)
                NameEntryField(
                    value = value,
                    onValueChange = { value = it; onEdit() },
                    label = label,
                    enabled = !saving,
                    keyboardOptions = keyboardOptions,
                    error = error,
                    focusAndShowKeyboard = requestFocus,
                )
            }
        },
    )
}
