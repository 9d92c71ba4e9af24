/*
 * Shows the Favorites collections screen in one of two modes, chosen by selectedCount. A positive
 * count turns it into a target picker for moving the selected favorites. Otherwise it offers
 * expand and collapse for all entries, drag reordering and per-entry extra actions. Every button
 * is drawn through the injectable action composable. Rows come from ReorderableList keyed by entry
 * id.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Shared Favorites collection organizer. */
@Composable fun FavoriteCollectionsContent(
    entries: List<FavoriteCollectionEntry>,
    selectedCount: Int,
    onCreate: () -> Unit,
    onOpen: (String?) -> Unit,
    onExpandAll: (Boolean) -> Unit,
    onClose: () -> Unit,
    onReorder: (List<String>) -> Unit,
    modifier: Modifier = Modifier,
    titleStyle: TextStyle = MaterialTheme.typography.titleLarge.copy(color = LocalContentColor.current),
    bodyStyle: TextStyle = MaterialTheme.typography.bodyMedium.copy(color = LocalContentColor.current),
    onDragStateChanged: (Boolean) -> Unit = {},
    action: @Composable (String, () -> Unit, Modifier) -> Unit = { label, click, moduleModifier ->
        TextButton(click, moduleModifier) { BasicText(label) }
    },
    extraActions: @Composable RowScope.(FavoriteCollectionEntry) -> Unit = {},
) = Column(modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
    // A count of 0 or less means normal organizing; 3 switches the title to "Move 3 favorites to
    // collection".
    val organizingSelection = selectedCount > 0
    // In move mode dragging is off and onReorder is passed as null, so no new order can be
    // reported.
    val reorderable = !organizingSelection
    BasicText(
        if (organizingSelection) "Move $selectedCount favorites to collection" else "Favorites collections",
        Modifier.padding(vertical = 8.dp),
        style = titleStyle,
    )
    BasicText(
        "Organize Favorites only. Original files stay in their folders.",
        style = bodyStyle,
    )
    action("Create collection", onCreate, Modifier.fillMaxWidth())
    if (organizingSelection) {
        // This is the only call that reports a null id; entry rows always pass their own id.
        action("Uncollected", { onOpen(null) }, Modifier.fillMaxWidth())
    } else {
        Row(verticalAlignment = Alignment.Top) {
            // Both buttons get weight 1f, so they split the row width equally.
            action("Expand all", { onExpandAll(true) }, Modifier.weight(1f))
            action("Collapse all", { onExpandAll(false) }, Modifier.weight(1f))
        }
        BasicText("Drag the handles to set the order in Favorites.", style = bodyStyle)
    }
    // Weight 1f lets the list fill the space between the header and the closing button. A row's
    // click is ignored while that row is being dragged, so a drop does not also open the
    // collection.
    ReorderableList(
        entries,
        { it.id },
        { it.name },
        Modifier.weight(1f).fillMaxWidth(),
        reorderable,
        if (organizingSelection) null else onReorder,
        handleIcon = {
            BasicText("☰", style = bodyStyle.copy(fontSize = 24.sp))
        },
        onDragStateChanged = onDragStateChanged,
    ) { entry, dragging ->
        action(
            "${entry.name} (${entry.count})",
            { if (!dragging) onOpen(entry.id) },
            Modifier.weight(1f),
        )
        // Extra actions are left out in move mode, leaving only the open action per row.
        if (!organizingSelection) extraActions(entry)
    }
    // The same onClose runs in both modes; only its label changes.
    action(if (organizingSelection) "Cancel" else "Done", onClose, Modifier.fillMaxWidth())
}
