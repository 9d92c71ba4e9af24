package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.obvoto.shared.controls.ConfirmationDialog

import kotlin.ranges.coerceAtLeast

/**
 * Permanent-deletion confirmation for the recycle bin.
 *
 * The message names the total size that will be permanently removed and, when [names]
 * is not empty, the affected items.
 *
 * The `onConfirm` callback must run the permanent deletion; this dialog only renders
 * and forwards the user's decision.
 */
@Composable
fun RecyclePurgeConfirmation(
    title: String,
    totalSize: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    /** Names included in the purge description; empty for a generic warning. */
    names: List<String> = emptyList(),
    confirmEnabled: Boolean = true,
    dismissLabel: String = "Cancel",
) =
    ConfirmationDialog(
        title = title,
        message = recyclePurgeDescription(totalSize, names),
        confirmLabel = confirmLabel,
        onConfirm = onConfirm,
        onDismiss = onDismiss,
        dismissLabel = dismissLabel,
        confirmEnabled = confirmEnabled,
    )

/** Progress dialog shown while recycled items are permanently deleted. */
@Composable
fun RecycleDeletionProgress(
    processed: Int,
    total: Int,
) =
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {},
        title = { Text("Deleting selected items") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The counts are shown as passed in, so a zero total reads "0 of 0". The dialog
                // has no buttons and ignores dismiss requests, so it stays up until the caller
                // stops composing it.
                Text("$processed of $total items processed")
                // The divisor is raised to at least 1 so a zero total gives a progress of 0
                // instead of dividing by zero and getting NaN. For example, 3 of 12 yields 0.25.
                LinearProgressIndicator(
                    progress = { processed.toFloat() / total.coerceAtLeast(1) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
    )
