/*
 * Draws a settings row that toggles a boolean when any part of it is tapped. The Row carries the
 * toggle behaviour and switch role, while the inner Switch only shows the state. The caller owns
 * the state: a tap passes the inverse of checked to onCheckedChange, and nothing changes until the
 * new value is passed back in. Compact mode drops the title, so accessibilityLabel is left to
 * describe the row.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun SettingsToggleRow(
    title: String,
    checked: Boolean,
    enabled: Boolean,
    textStyle: TextStyle,
    checkedTrackColor: Color,
    checkedThumbColor: Color,
    uncheckedTrackColor: Color,
    uncheckedThumbColor: Color,
    uncheckedBorderColor: Color,
    modifier: Modifier = Modifier,
    minHeight: Dp = 56.dp,
    accessibilityLabel: String? = null,
    compact: Boolean = false,
    onCheckedChange: (Boolean) -> Unit,
) {
    // Compact rows keep a 48dp minimum width instead of spanning the parent, and
    // Arrangement.Center then centres the switch within that width.
    val widthModifier = if (compact) {
        Modifier.widthIn(min = 48.dp)
    } else {
        Modifier.fillMaxWidth()
    }
    // Added only when a label is given; remember keyed on the label reuses the same modifier
    // across recompositions until the label text changes.
    val accessibilityLabelModifier = accessibilityLabel?.let { label ->
        remember(label) { Modifier.semantics(mergeDescendants = false) { contentDescription = label } }
    } ?: Modifier

    // toggleable comes last so it covers the whole sized row; when enabled is false, taps are
    // ignored and the row is marked disabled.
    Row(
        modifier = modifier
            .then(widthModifier)
            .heightIn(min = minHeight)
            .then(accessibilityLabelModifier)
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = onCheckedChange,
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (!compact) {
            // weight(1f) gives the title all the width the switch leaves, pushing the switch to
            // the end edge.
            BasicText(
                text = title,
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 8.dp),
                style = textStyle.copy(
                    color = if (enabled) {
                        textStyle.color
                    } else {
                        // Disabled rows dim the title to 38% opacity, the same alpha used for the
                        // disabled thumbs below.
                        textStyle.color.copy(alpha = 0.38f)
                    }
                ),
            )
        }

        // With onCheckedChange null, the switch is not a second click target, so taps on it go
        // through the row's toggleable; disabled tracks and border fade to 12% opacity.
        Switch(
            checked = checked,
            onCheckedChange = null,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = checkedThumbColor,
                checkedTrackColor = checkedTrackColor,
                uncheckedThumbColor = uncheckedThumbColor,
                uncheckedTrackColor = uncheckedTrackColor,
                uncheckedBorderColor = uncheckedBorderColor,
                disabledCheckedThumbColor = checkedThumbColor.copy(alpha = 0.38f),
                disabledCheckedTrackColor = checkedTrackColor.copy(alpha = 0.12f),
                disabledUncheckedThumbColor = uncheckedThumbColor.copy(alpha = 0.38f),
                disabledUncheckedTrackColor = uncheckedTrackColor.copy(alpha = 0.12f),
                disabledUncheckedBorderColor = uncheckedBorderColor.copy(alpha = 0.12f),
            ),
        )
    }
}
