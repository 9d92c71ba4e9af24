/*
 * Draws a full-width row of equal-width tabs, one per label, where the tab at selectedIndex gets a
 * filled background and a contrasting text colour. The caller owns the selection state: a tap on
 * another tab reports its index through onSelect, and the highlight moves only when the caller
 * passes a new selectedIndex back in.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A selectedIndex outside the label indices leaves every tab unhighlighted, and an empty list
 * draws an empty row.
 */
@Composable
fun ConnectedChoiceTabs(
    labels: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.labelLarge,
    active: Color = MaterialTheme.colorScheme.primary,
    selectedColor: Color = MaterialTheme.colorScheme.secondaryContainer,
    onSelected: Color = MaterialTheme.colorScheme.onSecondaryContainer,
    outline: Color = MaterialTheme.colorScheme.outline,
    enabled: Boolean = true,
    minimumHeight: Dp = 48.dp,
    verticalInset: Dp = 8.dp,
) {
    // The selectableGroup marks the tabs as one set of choices for accessibility services.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .selectableGroup(),
        // Negative spacing lets neighbouring borders overlap into a single line.
        horizontalArrangement = Arrangement.spacedBy((-1).dp),
        verticalAlignment = Alignment.Top,
    ) {
        // With three labels, index 0 gets only start corners and index 2 only end corners; a
        // single label is both first and last, so all four corners round.
        labels.forEachIndexed { index, label ->
            val current = index == selectedIndex
            // Only the outer ends of the strip get rounded corners.
            val shape = RoundedCornerShape(
                topStart = if (index == 0) 8.dp else 0.dp,
                topEnd = if (index == labels.lastIndex) 8.dp else 0.dp,
                bottomEnd = if (index == labels.lastIndex) 8.dp else 0.dp,
                bottomStart = if (index == 0) 8.dp else 0.dp,
            )

            // Vertical inset padding sits after selectable but before background, so the touch
            // area keeps the full minimum height while the outline shrinks: 48dp with an 8dp inset
            // gives about a 32dp pill. Tapping the current tab does nothing.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = minimumHeight)
                    .selectable(
                        selected = current,
                        enabled = enabled,
                        role = Role.Tab,
                        onClick = { if (!current) onSelect(index) },
                    )
                    .padding(vertical = verticalInset)
                    .background(if (current) selectedColor else Color.Transparent, shape)
                    .border(1.dp, outline, shape)
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Unselected labels use the active colour, while the selected label uses
                // onSelected to contrast with its fill.
                BasicText(
                    text = label,
                    style = style.copy(color = if (current) onSelected else active),
                )
            }
        }
    }
}
