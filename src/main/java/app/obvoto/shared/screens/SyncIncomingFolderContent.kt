/*
 * Builds the text and controls shown when another device offers a new folder pair or changes an
 * existing one. Plain helpers turn SyncOptions and a SyncPlan.Mode into user-facing strings. The
 * composables lay those strings out in cards, columns and button rows, and keep no state of their
 * own: every choice goes back through a callback. The permanent option feeds both the effect
 * sentence and the deletion warning, so the two always agree.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.iso.gk.sync.SyncOptions
import app.iso.gk.sync.SyncPlan

/**
 * Each enabled option adds one phrase, in this fixed order, and listOfNotNull drops the disabled
 * ones. With every flag off and a blank nameFilter, the result is an empty list. For example,
 * excludeHidden and instant set with nameFilter "*.jpg" yields "Hidden files excluded", "Instant
 * upload while app is open", "Names: *.jpg".
 */
internal fun syncIncomingFolderDetails(options: SyncOptions): List<String> =
    listOfNotNull(
        "Hidden files excluded".takeIf { options.excludeHidden },
        "Subfolders excluded".takeIf { options.excludeSubfolders },
        "Remove emptied subfolders".takeIf { options.deleteEmpty },
        "Instant upload while app is open".takeIf { options.instant },
        options.nameFilter.takeIf { it.isNotBlank() }?.let { "Names: $it" },
    )

/**
 * Summary card for a pending request. The editing flag switches both the headline verb and the
 * button label. The mode string must equal an enum constant's name exactly (case included),
 * otherwise the card shows "Unavailable".
 */
@Composable
internal fun SyncPendingFolderRequestCard(
    device: String,
    folder: String,
    mode: String,
    editing: Boolean,
    onReview: () -> Unit,
    artwork: @Composable () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                artwork()
                // The weight gives the text whatever row width the artwork leaves, so long device
                // or folder names wrap instead of pushing the artwork aside.
                Text(
                    "$device ${if (editing) "updated" else "is sharing"} $folder",
                    Modifier.weight(1f),
                )
            }
            // The mode arrives as the enum constant's name
            Text(SyncPlan.Mode.entries.firstOrNull { it.name == mode }?.label ?: "Unavailable")
            TextButton(onClick = onReview) {
                Text(if (editing) "Review folder changes" else "Review incoming folder pair")
            }
        }
    }
}

/**
 * Only Accept can be disabled; Later and Decline stay clickable, so the user can always defer or
 * reject the change.
 */
@Composable
internal fun SyncFolderChangeActions(
    acceptanceEnabled: Boolean,
    onLater: () -> Unit,
    onDecline: () -> Unit,
    onAccept: () -> Unit,
) {
    Row {
        TextButton(onClick = onLater) { Text("Later") }
        TextButton(onClick = onDecline) { Text("Decline") }
        TextButton(onClick = onAccept, enabled = acceptanceEnabled) { Text("Accept") }
    }
}

/**
 * The when covers every mode plus null, so adding an enum constant forces a new sentence here.
 */
internal fun syncIncomingFolderEffect(
    mode: SyncPlan.Mode?,
    device: String,
    permanent: Boolean,
): String {
    val text = when (mode) {
        SyncPlan.Mode.UPLOAD -> "Receive additions and updates from $device. Extra files here are kept."
        SyncPlan.Mode.MIRROR_UPLOAD -> "Make this destination match $device. Files here that are absent there may be moved to Recycle Bin."
        SyncPlan.Mode.DOWNLOAD -> "$device receives additions and updates from this folder. Extra files there are kept."
        SyncPlan.Mode.MIRROR_DOWNLOAD -> "Make the folder on $device match this folder. Extra files on $device may be moved to Recycle Bin."
        SyncPlan.Mode.TWO_WAY -> "Exchange additions and edits in both directions. Conflicts keep both copies; enabled deletion syncing can recycle unchanged copies."
        SyncPlan.Mode.BACKUP -> "Receive new files only. Existing destination files are never replaced or deleted."
        SyncPlan.Mode.BACKUP_DOWNLOAD -> "$device receives new files from this folder only. Existing destination files are never replaced or deleted."
        null -> "The sender has not supplied a supported sync type. Ask them to update and resend the invitation."
    }
    // The swap matches literal substrings. Any edited sentence must keep "moved to Recycle Bin" or
    // "recycle unchanged copies" exactly, or permanent mode will silently show recycling wording.
    // For example, MIRROR_UPLOAD with permanent set ends "may be permanently deleted." UPLOAD,
    // DOWNLOAD, BACKUP, BACKUP_DOWNLOAD and null contain neither phrase, so they come back
    // unchanged.
    return if (permanent) text
        .replace("moved to Recycle Bin", "permanently deleted")
        .replace("recycle unchanged copies", "permanently delete unchanged copies")
    else text
}

/**
 * Full review of an incoming folder pair. The same error value drives both the field's error
 * styling and its supporting message.
 */
@Composable
internal fun SyncIncomingFolderContent(
    form: SyncIncomingFolderForm,
    onNameChange: (String) -> Unit,
    error: String? = null,
) {
    val settings = syncIncomingFolderDetails(form.options)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(form.device, style = MaterialTheme.typography.titleLarge)
        Text("Sharing ${form.offeredName}", style = MaterialTheme.typography.titleMedium)
        Text("Sync type: ${form.mode?.label ?: "Unavailable"}")
        Text(syncIncomingFolderEffect(form.mode, form.device, form.options.permanent))
        Text(
            if (form.options.permanent) {
                "PERMANENT DELETION enabled: replaced or mode-selected removed files bypass Recycle Bin and cannot be restored."
            } else {
                "Removed and replaced files go to Recycle Bin."
            }
        )
        // The settings line is omitted entirely when no option applies, rather than rendering an
        // empty Text.
        settings.takeIf { it.isNotEmpty() }?.let { Text(it.joinToString(" · ")) }
        form.unsupported.takeIf { it.isNotBlank() }?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        form.detail.takeIf { it.isNotBlank() }?.let { Text(it) }
        // The field is controlled: it shows form.draftName, so typed characters appear only after
        // the caller updates form from onNameChange. When error is null, supportingText is null
        // and no message slot is reserved.
        OutlinedTextField(
            value = form.draftName,
            onValueChange = onNameChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Destination folder name") },
            isError = error != null,
            supportingText = error?.let { message -> { Text(message) } },
            singleLine = true,
        )
        Text(form.destinationInstructions)
    }
}

/**
 * Stand-alone Decline button, usable outside the action rows below.
 */
@Composable
internal fun SyncDeclineFolderRequest(onDecline: () -> Unit) {
    TextButton(onClick = onDecline) { Text("Decline") }
}

/**
 * Both ways of accepting are gated by acceptanceEnabled, while Later is always available.
 */
@Composable
internal fun SyncIncomingFolderActions(
    acceptanceEnabled: Boolean,
    onLater: () -> Unit,
    onDefault: () -> Unit,
    onPick: () -> Unit,
) {
    Row(verticalAlignment = Alignment.Top) {
        TextButton(onClick = onLater) { Text("Later") }
        TextButton(onClick = onDefault, enabled = acceptanceEnabled) { Text("Create in ObvoTo") }
        TextButton(onClick = onPick, enabled = acceptanceEnabled) { Text("Pick folder…") }
    }
}

/**
 * Shows an update to an existing pair. The previous and requested-destination blocks appear only
 * when they are non-null.
 */
@Composable
internal fun SyncFolderChangeContent(
    device: String,
    name: String,
    previous: String?,
    proposed: String,
    requestedDestination: String?,
    error: String?,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("$device updated $name")
        // The trailing down arrow points from the previous settings to the proposed ones, and is
        // dropped with them when previous is null.
        previous?.let { Text("Previous\n$it\n\u2193") }
        Text("Proposed\n$proposed")
        Text("Accept applies these changes to the existing folder pair. Your receiving folder stays the same unless a different existing destination is listed below.")
        if (requestedDestination != null) {
            Text("Requested destination: $requestedDestination")
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
