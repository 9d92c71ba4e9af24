/*
 * Shows a fixed list of music categories as one horizontal row of selectable items and reports
 * each tap through a callback; the caller keeps the selection. The composable compares each entry
 * in musicCategories with the selected string to choose colours, background and the semantic
 * selected flag. The compact flag switches every item between a tooltip-wrapped icon button and a
 * bordered text chip. The caller supplies the icon lambda, which gets the category name, a 24 dp
 * size modifier and a tint.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The list order is the on-screen order. An item is selected only when the selected argument
 * equals one of these strings exactly, so a value such as "albums" leaves every item unselected.
 */
val musicCategories = listOf("Favorites", "Playlist", "Tracks", "Albums", "Artists")

/**
 * Row of music category chips. In compact mode each category is an
 * icon button with a tooltip; otherwise it is a bordered text chip.
 * Each chip carries a "Music $item" content description and its
 * selection state in semantics.
 */
@Composable
fun MusicCategories(
    selected: String,
    onSelect: (String) -> Unit,
    compact: Boolean,
    modifier: Modifier = Modifier,
    center: Boolean = false,
    active: Color = MaterialTheme.colorScheme.primary,
    inactive: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    labelStyle: TextStyle = MaterialTheme.typography.labelLarge.copy(
        fontSize = 14.sp,
        letterSpacing = 0.1.sp,
        lineHeight = 20.sp,
    ),
    icon: @Composable (String, Modifier, Color) -> Unit,
) {
    // BoxWithConstraints exposes the incoming width constraint, which decides below whether the
    // row scrolls.
    BoxWithConstraints(modifier = modifier) {
        // heightIn is chained after the if/else, so both branches get the 48 dp minimum row
        // height.
        val rowModifier = if (constraints.hasBoundedWidth) {
            // Apply horizontal scroll only when the parent has
            // bounded width.
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
        } else {
            // Parent width is unbounded: a plain non-scrolling
            // chip strip.
            Modifier
        }.heightIn(min = 48.dp)

        // The center flag only changes the horizontal arrangement; vertical centring applies to
        // both chip styles.
        Row(
            modifier = rowModifier,
            horizontalArrangement = if (center)
                Arrangement.Center else Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            musicCategories.forEachIndexed { index, item ->
                val isSelected = item == selected
                // The background and the border share this shape, so the fill and the outline have
                // matching 8 dp corners.
                val shape = RoundedCornerShape(8.dp)
                // The selected item is tinted with the active colour at 22 percent opacity; every
                // other item has a transparent background.
                val bgColor = if (isSelected)
                    active.copy(alpha = 0.22f) else Color.Transparent
                // Compact buttons sit directly next to each other, without the 8 dp spacer used
                // between text chips.
                if (compact) {
                    // The button shows only an icon, so the tooltip above it shows the category
                    // name. Each item remembers its own tooltip state.
                    TooltipBox(
                        positionProvider = TooltipDefaults.
                            rememberTooltipPositionProvider(
                            TooltipAnchorPosition.Above,
                        ),
                        tooltip = { PlainTooltip { Text(item) } },
                        state = rememberTooltipState(),
                    ) {
                        // The background follows size in the chain, so the tint covers the full 44
                        // by 48 dp button area.
                        IconButton(
                            onClick = { onSelect(item) },
                            modifier = Modifier
                                .size(44.dp, 48.dp)
                                .background(bgColor, shape)
                                .semantics(mergeDescendants = false) {
                                    // This is the same description as in the chip branch, so the
                                    // label read for "Albums" is "Music Albums" in either mode.
                                    contentDescription = "Music $item"
                                    this.selected = isSelected
                                },
                        ) {
                            // The icon tint follows the same rule as the chip text: active when
                            // selected, inactive otherwise.
                            icon(
                                item,
                                Modifier.size(24.dp),
                                if (isSelected) active else inactive,
                            )
                        }
                    }
                } else {
                    // Only chips after the first get a spacer, so five chips have four 8 dp gaps
                    // and no leading gap.
                    if (index > 0) Spacer(Modifier.width(8.dp))
                    // Clickable chip body: tab role, semantics, vertical
                    // padding and the selection background.
                    val bodyModifier = Modifier
                        .heightIn(min = 48.dp)
                        .clickable(role = Role.Tab) { onSelect(item) }
                        .semantics(mergeDescendants = false) {
                            contentDescription = "Music $item"
                            // Together with Role.Tab, this flag lets accessibility services report
                            // which tab is current.
                            this.selected = isSelected
                        }
                        .padding(vertical = 8.dp)
                        .background(bgColor, shape)
                    // Selection is also signalled by the border: 2 dp in the active colour,
                    // otherwise 1 dp in the theme outline colour.
                    val borderColor = if (isSelected)
                        active else MaterialTheme.colorScheme.outline
                    // Clicks and semantics come before the 8 dp vertical padding, so the 48 dp
                    // touch target includes it. The border, the 16 dp horizontal padding and the
                    // 32 dp minimum apply to the visible chip: 48 minus 2 × 8 leaves 32.
                    Box(
                        modifier = bodyModifier
                            .border(
                                width = if (isSelected) 2.dp else 1.dp,
                                color = borderColor,
                                shape = shape,
                            )
                            .padding(horizontal = 16.dp)
                            .heightIn(min = 32.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The label colour uses the same active/inactive rule as the compact icon
                        // tint.
                        Text(
                            text = item,
                            color = if (isSelected) active else inactive,
                            style = labelStyle,
                        )
                    }
                }
            }
        }
    }
}
