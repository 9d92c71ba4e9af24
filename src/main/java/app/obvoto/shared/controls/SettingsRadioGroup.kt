/*
 * Draws a vertical list of radio-style rows, one per label, and marks the row whose position
 * equals `selected`. Tapping a row only reports its index through `onSelected`, so the caller owns
 * the selection and must pass the new index back for the mark to move. `confirmSelection` picks
 * how each row is exposed to accessibility services and input: as a button or as a radio option.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Rows are matched to `selected` by list index, so a value outside `0 until labels.size` leaves
 * every row unmarked. An empty `labels` list renders an empty column.
 */
@Composable
fun SettingsRadioGroup(
    labels: List<String>,
    selected: Int,
    onSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = LocalTextStyle.current.copy(color = LocalContentColor.current),
    selectedColor: Color = MaterialTheme.colorScheme.primary,
    unselectedColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    verticalInset: Dp = 8.dp,
    confirmSelection: Boolean = false,
) {
    // `selectableGroup` lets accessibility services treat the rows as a single set of choices.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .selectableGroup(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        labels.forEachIndexed { index, label ->
            val selectionModifier = if (confirmSelection) {
                // In this mode each row is a plain button. Because `Role.Button` carries no
                // selected state, the state description supplies it, for example "Selected" for
                // index 2 when `selected` is 2.
                Modifier
                    .clickable(role = Role.Button, onClick = { onSelected(index) })
                    .semantics {
                        stateDescription = if (index == selected) "Selected" else "Not selected"
                    }
            } else {
                // The whole row becomes the radio target and reports its selected state itself.
                Modifier.selectable(
                    selected = index == selected,
                    role = Role.RadioButton,
                    onClick = { onSelected(index) },
                )
            }
            // The click modifier comes before `padding`, so the vertical inset stays inside the
            // tappable area. The 48dp minimum height applies to that whole area.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .then(selectionModifier)
                    .padding(vertical = verticalInset),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // `onClick = null` and cleared semantics make the button purely visual, so taps
                // and announcements come from the row alone.
                RadioButton(
                    selected = index == selected,
                    onClick = null,
                    modifier = Modifier.clearAndSetSemantics {},
                    colors = RadioButtonDefaults.colors(
                        selectedColor = selectedColor,
                        unselectedColor = unselectedColor,
                    ),
                )
                // `weight(1f)` gives the label the remaining width, so long text wraps instead of
                // pushing the row wider.
                BasicText(
                    text = label,
                    style = textStyle,
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 8.dp),
                )
            }
        }
    }
}
