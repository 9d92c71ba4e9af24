package app.obvoto.shared.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp

/**
 * The toolbar of the viewer's thumbnail area: an optional [pin], a radio-style
 * column-count selector (1..[maxColumns]) and a trailing [toggle].
 *
 * Unless [fillColumnHeight] is set, the bar scrolls horizontally on narrow widths.
 */
@Composable
fun ViewerThumbnailToolbar(
    columnCount: Int,
    maxColumns: Int,
    columnDescription: (Int) -> String,
    onColumnSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
    columnTint: Color = Color.Unspecified,
    // When true the column-number cells fill the bar height, the bar does not
    // scroll horizontally and the weighted spacer sits before the column
    // selector instead of after it. Defaults false so the horizontal layout
    // keeps the 48dp cells and the trailing spacer.
    fillColumnHeight: Boolean = false,
    pin: (@Composable () -> Unit)? = null,
    toggle: @Composable () -> Unit,
) {
    // Scrolling is dropped in the vertical strip, so the bar keeps the bounded size it is given.
    Row(
        modifier = if (fillColumnHeight) modifier else modifier.horizontalScroll(rememberScrollState()),
        verticalAlignment = Alignment.CenterVertically,
        // Start-align so the pin / column selector sit directly
        // adjacent to the left edge with the weighted spacer pushing only the
        // toggle to the right.
        horizontalArrangement = Arrangement.Start,
    ) {
        // When pin is null, the row starts directly with the spacer or the column pool.
        pin?.invoke()
        // In a vertical strip (fillColumnHeight) the spacer comes before the
        // column-number pool; the horizontal layout keeps the spacer after it.
        if (fillColumnHeight) Spacer(Modifier.weight(1f))
        // The column-number pool is a radio-style selectableGroup —
        // exactly one of 1..maxColumns is selected.
        Row(
            modifier = Modifier.selectableGroup(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // If maxColumns is below 1 the range is empty and no cells are drawn. If columnCount
            // falls outside 1..maxColumns, no cell is selected.
            for (count in 1..maxColumns) {
                // In a vertical strip each column cell fills the strip height;
                // the plain horizontal row keeps a 48dp minimum height.
                val sizeModifier = if (fillColumnHeight) {
                    // This relies on the bar having a bounded height; the vertical strip is given
                    // no scroll for that reason.
                    Modifier.fillMaxHeight()
                } else {
                    Modifier.heightIn(min = 48.dp)
                }
                // This one flag drives both the semantics and the selectable state, so the two can
                // never disagree.
                val selected = count == columnCount
                val activeTint = when {
                    // With no tint, every cell uses the primary color whatever its selection, so
                    // the chosen count is then shown only through semantics and not by color.
                    columnTint == Color.Unspecified -> MaterialTheme.colorScheme.primary
                    selected -> columnTint
                    else -> columnTint.copy(alpha = 0.45f)
                }
                // The cell's semantics are replaced so it reads as a radio button
                // with the given description, selection state and click action.
                Box(
                    modifier = sizeModifier
                        .width(40.dp)
                        .clip(CircleShape)
                        .clearAndSetSemantics {
                            // columnDescription is called once per cell, with counts from 1 to
                            // maxColumns.
                            contentDescription = columnDescription(count)
                            this.selected = selected
                            this.role = Role.RadioButton
                            // This mirrors the selectable onClick below, since
                            // clearAndSetSemantics drops the semantics that selectable would add.
                            // Returning true reports the action as handled.
                            onClick { onColumnSelected(count); true }
                        }
                        .selectable(
                            selected = selected,
                            role = Role.RadioButton,
                            onClick = { onColumnSelected(count) },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // With a tint given, unselected cells are dimmed so the
                    // active count reads at a glance.
                    Text(
                        count.toString(),
                        color = activeTint,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
        // Push the toggle to the right side of the bar.
        if (!fillColumnHeight) Spacer(Modifier.weight(1f))
        // The toggle is always the last child, in both layouts.
        toggle()
    }
}
