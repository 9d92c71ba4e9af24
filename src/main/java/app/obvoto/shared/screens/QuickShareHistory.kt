/*
 * Renders quick-share history as stacked text labels, file rows and action buttons, plus a dialog
 * confirming deletion of an entry. Every text line goes through funLabel, which draws nothing for
 * null, so blank fields are mapped to null to hide them. Opening files, deleting entries and
 * loading more are all reported to the caller by path or entry id.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obvoto.shared.controls.ConfirmationDialog
import app.obvoto.shared.controls.QuickShareFileRow
import app.obvoto.shared.controls.QuickShareFileState

@Composable
internal fun QuickShareHistory(
    entries: List<QuickShareHistoryEntry>,
    emptyMessage: String?,
    comparisonCode: String? = null,
    hasMore: Boolean = false,
    onMore: () -> Unit = {},
    onDelete: (String) -> Unit = {},
    afterEntry: @Composable (String) -> Unit = {},
    onOpen: (String) -> Unit = {},
    thumbnail: @Composable (QuickShareHistoryFile) -> Unit,
) {
    // The comparison line is the first thing shown, and only when a code is given. For example,
    // "4821" shows "Compare on both devices: 4821".
    funLabel(comparisonCode?.let { "Compare on both devices: $it" })
    if (entries.isEmpty()) funLabel(emptyMessage)
    entries.forEachIndexed { index, entry ->
        // Entries without an id are keyed by their position
        key(entry.id.ifBlank { "legacy-$index" }) {
            // A day header appears only when the day differs from the previous entry's day.
            // Entries [Mon, Mon, Tue] therefore show two headers, and a blank day shows none.
            if (index == 0 || entries[index - 1].day != entry.day) funLabel(entry.day.ifBlank { null })
            funLabel(entry.time.ifBlank { null })
            funLabel(entry.method.ifBlank { null })
            funLabel(entry.description)
            entry.files.forEachIndexed { fileIndex, file ->
                key(fileIndex) {
                    // A blank path turns into a null onOpen, so that row has no open action.
                    QuickShareFileRow(
                        state = file.state,
                        onOpen = file.path.takeIf { it.isNotBlank() }?.let { path -> { onOpen(path) } },
                    ) { thumbnail(file) }
                }
            }
            // The caller's extra content gets the entry id, which may be blank.
            afterEntry(entry.id)
            if (entry.canDelete) QuickShareAction("Delete history entry", { onDelete(entry.id) })
        }
    }
    // Only onMore is called here; entries change only when the caller passes a new list.
    if (hasMore) QuickShareAction("Load more transfers", onMore)
}

@Composable
private fun funLabel(value: String?) {
    value?.let { Text(it, fontSize = 15.sp, modifier = Modifier.padding(top = 20.dp, bottom = 8.dp)) }
}

@Composable
internal fun QuickShareHistoryDeleteConfirmation(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    ConfirmationDialog(
        "Delete this history entry?",
        "The shared files will remain on your device.",
        "Delete",
        onConfirm,
        onDismiss,
    )
}
