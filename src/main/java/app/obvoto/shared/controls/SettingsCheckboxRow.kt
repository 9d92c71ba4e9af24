/*
 * Draws a settings row that pairs a checkbox with a title, where the row itself carries the toggle
 * semantics and click handling and the checkbox only shows the state. The caller owns the state: a
 * tap passes the negated value to onCheckedChange, and the box changes only when the caller
 * recomposes with the new checked value. When enabled is false, taps are ignored and the box and
 * title switch to dimmed colours.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/**
 * disabledTextColor defaults to the style's own colour at 0.38 alpha, so callers need not pass it;
 * onCheckedChange comes last so it can be given as a trailing lambda.
 */
@Composable
fun SettingsCheckboxRow(
    title: String,
    checked: Boolean,
    enabled: Boolean,
    textStyle: TextStyle,
    active: Color,
    onActive: Color,
    outline: Color,
    modifier: Modifier = Modifier,
    disabledTextColor: Color = textStyle.color.copy(alpha = 0.38f),
    onCheckedChange: (Boolean) -> Unit,
) {
    // heightIn(min = 48.dp) keeps the tap target at least 48 dp tall although the checkbox is only
    // 32 dp, and fillMaxWidth makes the full width tappable.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .toggleable(
                    value = checked,
                    enabled = enabled,
                    role = Role.Checkbox,
                    onValueChange = onCheckedChange,
                ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The whole row handles toggling, so the checkbox itself takes no clicks.
        Checkbox(
            checked = checked,
            onCheckedChange = null,
            enabled = enabled,
            modifier = Modifier.size(32.dp),
            colors =
                CheckboxDefaults.colors(
                    checkedColor = active,
                    checkmarkColor = onActive,
                    uncheckedColor = outline,
                    disabledCheckedColor = active.copy(alpha = 0.38f),
                    disabledUncheckedColor = outline.copy(alpha = 0.38f),
                ),
        )
        // weight(1f) gives the title all width left after the checkbox, so a long title wraps
        // instead of pushing the box aside.
        BasicText(
            text = title,
            modifier = Modifier.weight(weight = 1f).padding(start = 4.dp),
            style =
                textStyle.copy(
                    color = if (enabled) textStyle.color else disabledTextColor,
                ),
        )
    }
}
