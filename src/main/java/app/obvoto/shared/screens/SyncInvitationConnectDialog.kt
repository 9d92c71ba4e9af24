/*
 * Collects an invitation string, checks it with inspect to get a preview the user must confirm,
 * then runs onConnect in a coroutine while showing progress and any error. When a scanned preview
 * is given, review starts filled, so the first submit connects at once, and
 * SyncScannedInvitationDialog is shown with the same submit and dismiss handlers. Both steps share
 * one state set: text, preview, progress flag, error, running job and retry count.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.unit.dp
import app.iso.gk.sync.SyncInvitationPreview
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Two-step invitation connection flow. */
@Composable
fun SyncInvitationConnectDialog(
    initial: String = "",
    scanned: SyncInvitationPreview? = null,
    inspect: (String) -> SyncInvitationPreview,
    onConnect: suspend (invitation: String, onRetry: (attempt: Int) -> Unit) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed on initial and scanned, so new input resets the text and preview while the other state
    // carries over.
    var invitation by remember(initial, scanned) { mutableStateOf(initial) }
    var review by remember(initial, scanned) { mutableStateOf(scanned) }
    var connecting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var job by remember { mutableStateOf<Job?>(null) }
    var attempt by remember { mutableStateOf(0) }
    // attempt comes from onConnect's callback, and only values above 1 switch the message, so
    // attempt 2 shows the retry text while 0 or 1 shows the first-contact text.
    val status = if (attempt > 1) {
        "Retrying connection automatically…"
    } else {
        "Contacting the other device…"
    }
    // Cancels a running connection before closing so onConnect does not keep working after the
    // dialog is gone.
    val dismiss = {
        job?.cancel()
        onDismiss()
    }

    fun submit() {
        // Stops repeated presses from starting a second connection job.
        if (connecting) return
        error = null
        // Trimmed once and captured by the coroutine, so the value sent to onConnect is the one
        // that was confirmed.
        val value = invitation.trim()
        // First press inspects the invitation and asks for confirmation.
        if (review == null) {
            try {
                // On failure review stays null, so the next press inspects again instead of
                // connecting.
                review = inspect(value)
            } catch (failure: Exception) {
                error = failure.message ?: "Couldn’t read the invitation."
            }
            return
        }
        connecting = true
        // Clears the count from an earlier run so the new run does not open with retry text.
        attempt = 0
        job = scope.launch {
            try {
                onConnect(value) { attempt = it }
                // The dialog closes only after onConnect returns normally.
                onDismiss()
            } catch (failure: CancellationException) {
                // Rethrown so a cancel from dismiss is not shown as a connection error.
                throw failure
            } catch (failure: Exception) {
                error = failure.message ?: "Couldn’t connect to the other device."
            } finally {
                // Runs on success, error and cancellation alike, re-enabling the button.
                connecting = false
                job = null
            }
        }
    }

    // The scanned path never shows text entry and returns before the manual dialog is built.
    scanned?.let { preview ->
        SyncScannedInvitationDialog(
            preview.name,
            preview.deviceId,
            connecting,
            ::submit,
            dismiss,
            error,
            status,
            canCancelConnecting = true,
        )
        return
    }

    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(
                enabled = !connecting && invitation.isNotBlank(),
                onClick = ::submit,
            ) { Text(if (connecting) "Connecting…" else if (review == null) "Check invitation" else "Connect") }
        },
        dismissButton = { TextButton(onClick = dismiss) { Text("Cancel") } },
        title = { Text("Connect using invitation") },
        text = {
            val contentColor = LocalContentColor.current
            val fieldStyle = LocalTextStyle.current.copy(color = contentColor)
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Hidden while connecting so the invitation cannot change mid-connection.
                if (!connecting) {
                    SyncInvitationEntry(
                        invitation,
                        {
                            invitation = it
                            // Any edit drops the preview, so changed text must be checked again
                            // before Connect is offered.
                            review = null
                            error = null
                        },
                        fieldStyle,
                    )
                }
                review?.let { preview ->
                    SyncPairingConfirmation(
                        listOf("Device ID: ${preview.deviceId}"),
                        "Connect to ${preview.name}?",
                        fieldStyle,
                    )
                }
                if (connecting) Text(status)
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}
