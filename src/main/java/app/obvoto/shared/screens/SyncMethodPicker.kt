/*
 * Draws a collapsible picker whose header row reports taps through onExpand and shows "Collapse"
 * or "Expand" to match the current state. While the picker is expanded and enabled, it lists one
 * toggle row per choice, and tapping a row reports that choice's id through onSelect. The
 * explanation text is always drawn below. The caller holds both expanded and selected, so the
 * picker only changes after the caller updates them in response to these callbacks.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import app.obvoto.shared.controls.SettingsActionRow
import app.obvoto.shared.controls.SettingsToggleRow

@Composable
fun SyncMethodPicker(
    label: String,
    selected: String,
    choices: List<SyncMethodChoice>,
    explanation: String,
    expanded: Boolean,
    enabled: Boolean,
    titleStyle: TextStyle,
    detailStyle: TextStyle,
    onExpand: () -> Unit,
    onSelect: (String) -> Unit,
) {
    Column {
        SettingsActionRow(
            title = label,
            detail = if (expanded) "Collapse" else "Expand",
            titleStyle = titleStyle,
            detailStyle = detailStyle,
            chevronColor = MaterialTheme.colorScheme.onSurfaceVariant,
            dividerColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.12f),
            enabled = enabled,
            false,
            onClick = onExpand,
        )
        // A disabled picker hides its choices even when it is expanded, leaving only the header
        // and the explanation.
        if (expanded && enabled) {
            choices.forEach { choice ->
                Box(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                    // The checked state comes only from an id match with selected, so rows sharing
                    // an id are all checked together. The callback ignores the new value: tapping
                    // a checked row sends its id again instead of clearing it.
                    SettingsToggleRow(
                        title = "${choice.label}\n${choice.description}",
                        checked = selected == choice.id,
                        enabled = true,
                        textStyle = titleStyle,
                        checkedTrackColor = MaterialTheme.colorScheme.primary,
                        checkedThumbColor = MaterialTheme.colorScheme.onPrimary,
                        uncheckedTrackColor = MaterialTheme.colorScheme.surfaceVariant,
                        uncheckedThumbColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        uncheckedBorderColor = MaterialTheme.colorScheme.outline,
                        minHeight = 48.dp,
                        onCheckedChange = { onSelect(choice.id) },
                    )
                }
            }
        }
        // The explanation shows in every state, including collapsed or disabled.
        BasicText(
            text = explanation,
            style = detailStyle,
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        )
    }
}
