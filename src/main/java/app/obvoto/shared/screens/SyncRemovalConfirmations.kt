/*
 * Two thin wrappers that feed fixed removal wording into the shared ConfirmationDialog and pass
 * the confirm and dismiss callbacks straight through; neither one removes anything itself.
 */
package app.obvoto.shared.screens

import androidx.compose.runtime.Composable
import app.obvoto.shared.controls.ConfirmationDialog

/**
 * Only the title varies, by deviceName; the caller decides what confirming does.
 */
@Composable
internal fun SyncSavedPairingRemovalConfirmation(
    deviceName: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) = ConfirmationDialog(
    title = "Remove pairing with $deviceName?",
    message = "This device will remove the saved pairing and its folder mappings. Your files stay where they are. The other device will be notified when it is reachable.",
    confirmLabel = "Remove",
    onConfirm = onConfirm,
    onDismiss = onDismiss,
)

/**
 * Takes no folder name, so the title is the same for every folder.
 */
@Composable
internal fun SyncFolderRemovalConfirmation(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) = ConfirmationDialog(
    title = "Remove folder from sync?",
    message = "Your files stay where they are.",
    confirmLabel = "Remove",
    onConfirm = onConfirm,
    onDismiss = onDismiss,
)
