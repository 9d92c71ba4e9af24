/*
 * Compose building blocks for a checklist row's status line and a tool's feedback area.
 * ReminderAction wraps a compact text button, and ChecklistStatus reuses it beside a summary text.
 * ChecklistStatus adds a square remove button only while a reminder is set. ToolFeedback stacks an
 * optional announced message above an optional button that opens notification settings. Nothing
 * here holds state: callers supply the strings, flags and callbacks, and recompose with new
 * values.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ReminderAction(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    textStyle: TextStyle = MaterialTheme.typography.labelLarge,
) {
    // The 48dp minimum height keeps the touch target usable even though the horizontal content
    // padding is cut to 4dp.
    TextButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        enabled = enabled,
        contentPadding = PaddingValues(horizontal = 4.dp),
    ) {
        // A single line with ellipsis stops a long label from making the row taller.
        Text(label, overflow = TextOverflow.Ellipsis, maxLines = 1, style = textStyle)
    }
}


@Composable
fun ChecklistStatus(
    summary: String,
    reminder: String,
    hasReminder: Boolean,
    onReminder: () -> Unit,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp),
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Summary and action both have weight 1f, so they split the width left after the optional
        // 48dp button evenly. For example, a 360dp row gives each 156dp when the button shows and
        // 180dp otherwise.
        Text(summary, modifier = Modifier.weight(1f), style = textStyle)
        // Color.Unspecified drops any color from the shared style, so the label takes the button's
        // content color.
        ReminderAction(
            label = reminder,
            onClick = onReminder,
            modifier = Modifier.weight(1f),
            textStyle = textStyle.copy(color = Color.Unspecified),
        )
        if (hasReminder) {
            OutlinedButton(
                onClick = onRemove,
                modifier = Modifier.size(48.dp).semantics { contentDescription = "Remove reminder" },
                contentPadding = PaddingValues(0.dp),
            ) {
                NativeIcon(GlyphName.Remove, size = 16.sp)
            }
        }
    }
}


@Composable
fun ToolFeedback(
    message: String,
    showNotificationSettings: Boolean,
    onNotificationSettings: () -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp),
) {
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // An empty message draws nothing, which also avoids an 8dp gap above the button.
        if (message.isNotEmpty())
            Text(
                message,
                modifier = Modifier.padding(bottom = 8.dp).semantics { liveRegion = LiveRegionMode.Polite },
                style = textStyle,
            )
        if (showNotificationSettings)
            Button(onClick = onNotificationSettings) {
                NativeIcon(GlyphName.Settings, size = 18.sp, modifier = Modifier.size(Tokens.spaceLarge))
                Spacer(Modifier.width(Tokens.spaceSmall))
                Text("Open Notification Settings")
            }
    }
}
