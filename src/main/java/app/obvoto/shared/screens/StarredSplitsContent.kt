/*
 * Shows saved two-sided splits as a list, with an optional save action at the top, and works with
 * any entry type because the caller supplies the names, thumbnails and callbacks.
 * StarredSplitsContent draws the save row, a count header and an empty-state message, then one row
 * per entry in list order with a divider after each. Each row has a wide tappable area that opens
 * the entry and a trailing icon button that removes it. StarredSplitPreview draws one side of an
 * entry and passes a sizing modifier back into the caller's thumbnail lambda.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obvoto.shared.controls.SettingsActionRow

/**
 * names must return the left name first and the right name second. A null onSave hides the save
 * row, and saveEnabled is only read when onSave is given.
 */
@Composable
fun <T> StarredSplitsContent(
    entries: List<T>,
    names: (T) -> Pair<String, String>,
    onOpen: (T) -> Unit,
    onRemove: (T) -> Unit,
    thumbnail: @Composable (T, StarredSplitSide, Modifier) -> Unit,
    removeIcon: @Composable () -> Unit,
    onSave: (() -> Unit)? = null,
    saveEnabled: Boolean = true,
) {
    val colors = MaterialTheme.colorScheme
    // One 12% alpha colour is shared by the save row's divider and every entry divider, so they
    // look the same.
    val dividerColor = colors.onSurfaceVariant.copy(alpha = 0.12f)
    Column(Modifier.fillMaxWidth()) {
        if (onSave != null) {
            SettingsActionRow(
                title = "Star current split",
                detail = "Save both media items and the panel layout",
                titleStyle = MaterialTheme.typography.bodyLarge.copy(color = colors.onSurface),
                detailStyle = MaterialTheme.typography.bodySmall.copy(color = colors.onSurfaceVariant),
                chevronColor = colors.onSurfaceVariant,
                dividerColor = dividerColor,
                enabled = saveEnabled,
                onClick = onSave,
            )
        }

        // The header is drawn even for an empty list. For example, three entries give "STARRED
        // SPLITS · 3" and none gives "· 0", with the empty message below it.
        Text(
            "STARRED SPLITS \u00b7 ${entries.size}",
            Modifier.padding(top = 24.dp, bottom = 8.dp),
            style = MaterialTheme.typography.bodySmall,
            color = colors.primary,
        )

        // When the list is empty, the loop below draws nothing, so this message is the only
        // content under the header.
        if (entries.isEmpty()) {
            Column(Modifier.padding(8.dp)) {
                Text("No starred items yet", style = MaterialTheme.typography.bodyLarge)
                Text(
                    "Open media in both panels, then star the split.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        for (entry in entries) {
            val (leftName, rightName) = names(entry)
            // The label feeds both accessibility descriptions. For example, names ("a", "b") give
            // "Open starred split: a / b".
            val label = "$leftName / $rightName"
            Row(Modifier.fillMaxWidth().padding(end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives this clickable row all the width left after the 48 dp remove
                // button. Tapping the previews opens the entry.
                Row(
                    Modifier.weight(1f)
                        .clickable(role = Role.Button) { onOpen(entry) }
                        .semantics { contentDescription = "Open starred split: $label" }
                        .padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        StarredSplitPreview(leftName, StarredSplitSide.Left) {
                            thumbnail(entry, StarredSplitSide.Left, it)
                        }
                        StarredSplitPreview(rightName, StarredSplitSide.Right) {
                            thumbnail(entry, StarredSplitSide.Right, it)
                        }
                    }
                    // The chevron is only decoration, so its semantics are cleared and it adds
                    // nothing to what screen readers announce.
                    Text(
                        "›",
                        Modifier.padding(start = 8.dp).clearAndSetSemantics { },
                        fontSize = 24.sp,
                    )
                }
                // The remove button sits beside the clickable row, not inside it, so tapping it
                // calls onRemove and not onOpen.
                IconButton(
                    onClick = { onRemove(entry) },
                    modifier = Modifier
                        .size(48.dp)
                        .semantics { contentDescription = "Remove starred split: $label" },
                    content = removeIcon,
                )
            }
            HorizontalDivider(color = dividerColor)
        }
    }
}

@Composable
private fun StarredSplitPreview(
    name: String,
    side: StarredSplitSide,
    thumbnail: @Composable (Modifier) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // clipToBounds keeps any thumbnail drawing inside the 56 dp box. The cleared semantics
        // hide the thumbnail from accessibility, because the row's description already names both
        // items.
        thumbnail(Modifier.size(56.dp).clipToBounds().clearAndSetSemantics { })
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                side.label,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall,
            )
            // Names longer than two lines are cut off with an ellipsis, so each side keeps a
            // bounded height.
            Text(
                text = name,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
