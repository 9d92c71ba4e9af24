/*
 * Draws one selectable device entry for a picker: a fixed slot for the caller's device icon, a
 * column with the name and connection state, and a trailing check slot. The caller owns the
 * selection, so tapping only calls onSelect, and the border and check change only when the caller
 * passes a new `selected`.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One device row in the Quick Share device picker. A `role = RadioButton` selectable row
 * showing the device name and its `Connected` / `Not connected` state; the selected row gets
 * a border, a check icon and a "selected" content description.
 */
@Composable
fun QuickShareDeviceChoice(
    name: String,
    online: Boolean,
    selected: Boolean,
    onSelect: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    deviceIcon: @Composable () -> Unit,
    checkIcon: @Composable () -> Unit,
) {
    // Background is applied before the border, so the 2.dp primary outline is drawn over the fill
    // with the same 12.dp corners. Padding comes last, so the click area and outline cover the
    // whole row. The label joins name and state, so "Tablet" selected reads "Tablet, selected".
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))
            .then(
                if (selected) Modifier.border(2.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(12.dp)) else Modifier,
            )
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onSelect,
            )
            .semantics { contentDescription = "$name, ${if (selected) "selected" else "not selected"}" }
            .padding(12.dp),
    ) {
        // The fixed 28.dp slot keeps the text column starting at the same offset on every row,
        // whatever the icon draws.
        Box(modifier = Modifier.size(28.dp), contentAlignment = Alignment.Center) { deviceIcon() }
        // Weight 1f gives this column all width left after the two fixed slots, so a long name is
        // cut short instead of pushing the check slot out.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp, end = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // One ellipsized line keeps long names from making the row taller than its content
            // needs.
            Text(
                text = name,
                fontSize = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // This status depends only on `online` and is independent of selection.
            Text(
                text = if (online) "Connected" else "Not connected",
                fontSize = 12.sp,
            )
        }
        // Check icon; only visible on the selected row.
        Box(
            modifier = Modifier
                .size(24.dp)
                .alpha(if (selected) 1f else 0f),
            contentAlignment = Alignment.Center,
        ) {
            // The 24.dp slot stays in the layout when unselected, so the text column's width does
            // not change as selection toggles.
            if (selected) checkIcon()
        }
    }
}
