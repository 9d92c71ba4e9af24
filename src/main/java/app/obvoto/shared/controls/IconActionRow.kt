/*
 * Lays out a full-width row of equal-width icon cells, each built by IconActionContent from an
 * IconActionEntry, with the caller's icon lambda drawing each icon and onSelect receiving the id
 * of the tapped cell.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A row of icon actions that share the row width equally. Clicking a cell passes the entry's id to [onAction].
 *
 * @param icon draws the icon for one [IconActionEntry] with the given modifier.
 */
@Composable
fun IconActionRow(
    actions: List<IconActionEntry>,
    onSelect: (String) -> Unit,
    labelStyle: TextStyle,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    iconSize: Dp = 32.dp,
    maxLines: Int = Int.MAX_VALUE,
    icon: @Composable (IconActionEntry, Modifier) -> Unit,
) {
    // Every cell gets weight(1f), so the width is split evenly; for example, four entries in a
    // 360dp row get 90dp each. Top alignment keeps cells aligned when labels wrap to different
    // heights.
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // When enabled is false, each cell is dimmed to 0.4 alpha and ignores clicks. Merged
        // semantics make accessibility services read the entry's description for the whole cell.
        actions.forEach { entry ->
            IconActionContent(
                label = entry.label,
                style = labelStyle,
                modifier =
                    Modifier
                        .weight(1f)
                        .alpha(if (enabled) 1f else 0.4f)
                        .clickable(enabled = enabled, role = Role.Button) { onSelect(entry.id) }
                        .semantics(mergeDescendants = true) { contentDescription = entry.description },
                iconSize = iconSize,
                maxLines = maxLines,
                icon = { iconModifier -> icon(entry, iconModifier) },
            )
        }
    }
}

/**
 * description defaults to label, so the spoken text matches the visible label unless a description
 * is given.
 */
data class IconActionEntry(val id: String, val label: String, val description: String = label)
