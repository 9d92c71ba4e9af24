/*
 * Adapts notebook entries to a generic reorderable list, with each entry's id serving as the list
 * key and as the value handed to onOpen.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

/**
 * Notebook list rendered through [ReorderableList].
 * Tapping the row body fires [onOpen] while [reorderEnabled] is off;
 * reordering is reported through [onReorder].
 */
@Composable
fun NotebookList(
    entries: List<NotebookEntry>,
    onOpen: (String) -> Unit,
    modifier: Modifier = Modifier,
    reorderEnabled: Boolean = false,
    onReorder: ((List<String>) -> Unit)? = null,
    textStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    handleIcon: @Composable () -> Unit = {},
    extraActions: @Composable RowScope.(NotebookEntry) -> Unit = {},
) {
    // Keying by id rather than title keeps two notebooks with the same title distinct; textStyle
    // and extraActions are applied only within each row, and the row lambda's second argument is
    // ignored.
    ReorderableList(
        entries = entries,
        key = { it.id },
        title = { it.title },
        modifier = modifier,
        reorderEnabled = reorderEnabled,
        onReorder = onReorder,
        handleIcon = handleIcon,
    ) { entry, _ ->
        NotebookRow(
            title = entry.title,
            preview = entry.subtitle,
            date = entry.timestamp,
            onOpen = { if (!reorderEnabled) onOpen(entry.id) },
            modifier = Modifier.weight(1f),
            textStyle = textStyle,
        )
        // NotebookRow takes weight(1f), so these actions are measured at their natural width first
        // and the row fills the remaining space.
        extraActions(entry)
    }
}
