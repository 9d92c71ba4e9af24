/*
 * Shows a dialog for editing a sync device's name and runs a suspending save callback. Typing
 * updates local name state, capped at 80 characters, and clears any earlier error. Save sets a
 * saving flag that disables the field, both buttons and dismissal until the launched save
 * finishes. A successful save closes the dialog through onDismiss, while a failure keeps it open
 * and shows the exception message as error text under the field.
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import app.iso.gk.sync.cleanSyncDeviceName
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun SyncDeviceRenameDialog(
    initial: String,
    onDismiss: () -> Unit,
    onSave: suspend (String) -> Unit,
) {
    // Keyed on initial, so a new initial value resets both the edited name and any error; saving
    // is not keyed and survives such a change.
    var name by remember(initial) { mutableStateOf(initial) }
    var problem by remember(initial) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    var saving by remember { mutableStateOf(false) }
    // Dismissing is ignored while a save is in progress.
    val dismissIfIdle = { if (!saving) onDismiss() }

    AlertDialog(
        onDismissRequest = dismissIfIdle,
        confirmButton = {
            TextButton(
                onClick = {
                    saving = true
                    scope.launch {
                        try {
                            onSave(name)
                            onDismiss()
                        } catch (e: CancellationException) {
                            // Cancellation, for example when the dialog leaves composition and its
                            // scope is cancelled, is rethrown rather than shown as an error.
                            throw e
                        } catch (e: Exception) {
                            problem = e.message ?: "Couldn’t rename device"
                        } finally {
                            // Runs on success, failure and cancellation alike, so the controls
                            // never stay locked after the save ends.
                            saving = false
                        }
                    }
                },
                enabled = !saving && name.cleanSyncDeviceName().isNotBlank(),
            ) { confirmButtonText() }
        },
        dismissButton = {
            TextButton(onClick = dismissIfIdle, enabled = !saving) { cancelButtonText() }
        },
        title = { dialogTitle() },
        text = {
            val problemText = problem
            OutlinedTextField(
                value = name,
                onValueChange = {
                    name = it.take(80)
                    problem = null
                },
                enabled = !saving,
                label = { nameFieldLabel() },
                supportingText = problemText?.let { text -> { Text(text) } },
                isError = problemText != null,
                singleLine = true,
            )
        },
    )
}

/** The dialog's fixed texts. */
@Composable internal fun dialogTitle() = Text("Rename device")
@Composable internal fun nameFieldLabel() = Text("Device name")
@Composable internal fun confirmButtonText() = Text("Save")
@Composable internal fun cancelButtonText() = Text("Cancel")
