package app.obvoto.shared.screens

import androidx.compose.runtime.Composable

/** The answers to a transfer that would interrupt a scan or sync. */
enum class TransferInterruptionAction { CANCEL, CONTINUE, WAIT }

/** The warning's title and message with its three buttons; every tap reports one action. */
@Composable
fun TransferInterruptionContent(
    warning: TransferInterruptionWarning,
    onAction: (TransferInterruptionAction) -> Unit,
) = TransferConflictDialogBody(warning.title, message = warning.message) {
    TransferConflictActionButton(warning.waitLabel, { onAction(TransferInterruptionAction.WAIT) })
    TransferConflictActionButton(warning.continueLabel, { onAction(TransferInterruptionAction.CONTINUE) })
    TransferConflictActionButton(warning.cancelLabel, { onAction(TransferInterruptionAction.CANCEL) }, cancel = true)
}

/**
 * Warns that the destination mirrors another folder, so the files would also change there.
 * copyOnly words the accept button as a copy instead of a move.
 */
@Composable
fun MirrorDestinationWarning(
    name: String,
    targetPath: String,
    warnings: List<String>,
    copyOnly: Boolean,
    cancel: () -> Unit,
    accept: () -> Unit,
) = TransferConflictDialogBody(
    "Destination is synced",
    message = (listOf("$name will be ${if (copyOnly) "copied" else "moved"} to $targetPath.") + warnings)
        .joinToString("\n\n"),
) {
    TransferConflictActionButton(if (copyOnly) "Copy anyway" else "Move anyway", accept)
    TransferConflictActionButton("Cancel", cancel, cancel = true)
}
