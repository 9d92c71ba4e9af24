/*
 * Lays out a full-width row of equally weighted shortcut entries, each drawn by IconActionContent
 * with a 32 dp icon, a title and a detail line. Each entry's list position is passed both to the
 * icon slot and to onSelect, so the caller identifies shortcuts by index, not by object.
 * BrowseShortcut holds the title and detail pair shown for each entry.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

@Composable
fun BrowseShortcutRow(
    items: List<app.obvoto.shared.controls.BrowseShortcut>,
    titleStyle: TextStyle,
    detailStyle: TextStyle,
    onSelect: (Int) -> Unit,
    icon: @Composable (Int, Modifier) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives every entry the same share of the row width, so three items each take a
        // third.
        items.forEachIndexed { index, item ->
            IconActionContent(
                label = item.title,
                style = titleStyle,
                icon = { iconModifier -> icon(index, iconModifier) },
                modifier = Modifier
                    .weight(1f)
                    .clickable(role = Role.Button) { onSelect(index) }
                    .semantics(mergeDescendants = true) {
                        // Merged semantics read the entry as one node. A blank or whitespace-only
                        // detail reads just the title; title "Albums" with detail "12" reads
                        // "Albums, 12".
                        contentDescription = if (item.detail.isBlank()) {
                            item.title
                        } else {
                            "${item.title}, ${item.detail}"
                        }
                    },
                iconSize = 32.dp,
                detail = item.detail,
                detailStyle = detailStyle
            )
        }
    }
}

data class BrowseShortcut(val title: String, val detail: String)
