/*
 * Asks the user in a modal dialog to confirm restoring a backup, showing the given title and
 * summary with Restore selected and Cancel buttons whose clicks go straight to onRestore and
 * onCancel; each button can be disabled separately.
 */
package app.obvoto.shared.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun BackupRestoreConfirmation(
    title: String,
    summary: String,
    onRestore: () -> Unit,
    onCancel: () -> Unit,
    restoreEnabled: Boolean = true,
    cancelEnabled: Boolean = true
) {
    // A dismiss request, such as a tap outside or back, goes through a lambda remembered on
    // cancelEnabled and onCancel, so it is rebuilt whenever either changes.
    AlertDialog(
        // Dismissing the dialog only cancels while cancelling is enabled
        onDismissRequest = remember(cancelEnabled, onCancel) { { if (cancelEnabled) onCancel() } },
        confirmButton = {
            TextButton(onClick = onRestore, enabled = restoreEnabled) { Text("Restore selected") }
        },
        dismissButton = {
            TextButton(onClick = onCancel, enabled = cancelEnabled) { Text("Cancel") }
        },
        title = { Text(title) },
        text = {
            BackupReviewSummary(summary, LocalTextStyle.current.copy(color = LocalContentColor.current))
        }
    )
}
