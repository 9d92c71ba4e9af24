/*
 * Lays out avatar choices as a grid of equal-width, bordered tiles and reports taps through a
 * callback. The grid keeps no selection state of its own. The caller passes the chosen id in
 * `selected`, receives the tapped id through `onSelect`, and must pass it back in for the
 * highlight to move.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A tile is highlighted only when its id equals `selected`, so an id that matches no option leaves
 * every tile plain.
 */
@Composable
fun ProfileAvatarGrid(
    options: List<ProfileAvatarOption>,
    selected: String,
    onSelect: (String) -> Unit,
    columns: Int,
    minTileHeight: Dp,
    spacing: Dp,
    selectedColor: Color,
    icon: @Composable (ProfileAvatarOption) -> Unit,
    modifier: Modifier = Modifier,
    showCheckmark: Boolean = true,
) {
    // `selectableGroup` presents all tiles to accessibility services as one radio group.
    Column(
        modifier = modifier.fillMaxWidth().selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalAlignment = Alignment.Start,
    ) {
        // `chunked` throws if `columns` is zero or negative; for example, 7 options with 3 columns
        // give rows of 3, 3 and 1, and an empty list draws nothing.
        for (rowOptions in options.chunked(columns)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(spacing),
                verticalAlignment = Alignment.Top,
            ) {
                rowOptions.forEach { option ->
                    val isSelected = option.id == selected
                    // `weight(1f)` gives every tile an equal share of the row width left after
                    // spacing.
                    Surface(
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(24.dp),
                        color = Color.Transparent,
                        border = BorderStroke(
                            width = if (isSelected) 2.dp else 1.dp,
                            color = if (isSelected) selectedColor else MaterialTheme.colorScheme.outline,
                        ),
                    ) {
                        // `selectable` comes before `padding`, so the tap target includes the
                        // padded area, and `heightIn` keeps tiles with short content at the
                        // minimum height.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = minTileHeight)
                                .selectable(
                                    selected = isSelected,
                                    onClick = { onSelect(option.id) },
                                    role = Role.RadioButton,
                                )
                                .semantics(mergeDescendants = true) {
                                    // Merging descendants makes the icon and label one
                                    // accessibility node, announced with this description.
                                    contentDescription = "Avatar ${option.label}"
                                }
                                .padding(horizontal = 4.dp, vertical = 8.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            icon(option)
                            // The checkmark marks the selection in text, not only by border
                            // colour.
                            Text(if (isSelected && showCheckmark) "✓ ${option.label}" else option.label)
                        }
                    }
                }
                // A short last row is padded with equal-weight spacers, so one option in a
                // 3-column grid still takes a third of the width.
                repeat(columns - rowOptions.size) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
