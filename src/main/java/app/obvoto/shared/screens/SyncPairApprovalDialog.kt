/*
 * Shows a modal dialog that asks the user to confirm a sync pairing, with the pairing code and
 * device identities and instructions that depend on the approval state. Accept runs the suspending
 * onAccept in a coroutine. While it runs, a saving flag blocks dismissal and a second accept. Any
 * failure message is shown below the confirmation content.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun SyncPairApprovalDialog(
    name: String,
    code: String,
    identities: List<String>,
    approval: SyncPairApproval,
    onDismiss: () -> Unit,
    onAccept: suspend () -> Unit,
    onCopyCode: (() -> Unit)? = null,
) {
    // The coroutine scope is tied to this composable's composition, so leaving the composition
    // cancels an accept that is still running.
    val scope = rememberCoroutineScope()
    // Keyed on code and approval, so a new code or approval state starts with saving false and no
    // error.
    var saving by remember(code, approval) { mutableStateOf(false) }
    var error by remember(code, approval) { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        title = { Text("Confirm $name") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Only RECEIVER_WAITING tells the user to show the code to the inviter. Every
                // other state asks the user to compare codes and identities.
                val message = if (approval == SyncPairApproval.RECEIVER_WAITING) {
                    "Show this code to the person who created the invitation. Ask them to compare the codes and tap Accept."
                } else {
                    "Accept only if the code and device identities match on both devices."
                }
                SyncPairingConfirmation(
                    identities = identities,
                    instructions = message,
                    style = LocalTextStyle.current.copy(color = LocalContentColor.current),
                    code = code,
                    copyCode = onCopyCode,
                    codeStatus = approval.status,
                )
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            if (approval.canApprove || approval == SyncPairApproval.SENDER_WAITING) {
                // In SENDER_WAITING with canApprove false, the button still appears but stays
                // disabled.
                TextButton(
                    enabled = approval.canApprove && !saving,
                    onClick = {
                        saving = true
                        error = null
                        scope.launch {
                            try {
                                // The flags were set before launch, so the button shows
                                // "Confirming…" and is disabled during this call.
                                onAccept()
                            } catch (cause: CancellationException) {
                                // Rethrown so that cancellation propagates and is not shown as a
                                // pairing error.
                                throw cause
                            } catch (cause: Exception) {
                                // Falls back to a fixed message when the exception has no message.
                                error = cause.message ?: "Couldn’t confirm this pairing."
                            } finally {
                                // Runs on success, failure or cancellation, so both buttons are
                                // enabled again.
                                saving = false
                            }
                        }
                    },
                ) { Text(if (saving) "Confirming…" else "Accept") }
            }
        },
        dismissButton = {
            TextButton(
                enabled = !saving,
                onClick = { if (!saving) onDismiss() },
            ) { Text(approval.dismissLabel) }
        },
    )
}
