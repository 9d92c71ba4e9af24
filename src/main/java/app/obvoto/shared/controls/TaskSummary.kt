/*
 * Draws one task row: a completion checkbox, then the task text, which expands on tap and asks for
 * editing on long press. The caller holds all state. The row only reads done, expanded and
 * enabled, and reports gestures through the three callbacks, so the caller must update those flags
 * for anything to change. Accessibility labels follow the same flags.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TaskSummary(
    text: String,
    done: Boolean,
    expanded: Boolean,
    enabled: Boolean,
    onDone: (Boolean) -> Unit,
    onExpand: () -> Unit,
    onEdit: () -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 17.sp),
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 48dp square keeps a usable touch target. The description embeds the task text, so
        // screen readers can tell rows apart, for example "Complete Buy milk". Only the checkbox
        // honours enabled; the text gestures below stay active.
        Checkbox(
            checked = done,
            onCheckedChange = onDone,
            modifier = Modifier
                .size(48.dp)
                .semantics { contentDescription = "Complete $text" },
            enabled = enabled,
        )
        // weight(1f) gives the text all width left after the checkbox. The 48dp minimum height
        // with vertical centering keeps short text level with the checkbox.
        Text(
            text = text,
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 48.dp)
                .wrapContentHeight(Alignment.CenterVertically)
                // Tap toggles expansion, long press opens the editor.
                .combinedClickable(
                    onClick = onExpand,
                    onLongClick = onEdit,
                )
                .semantics {
                    // Announces the expansion state, since the change in line cap is only visual.
                    stateDescription = if (expanded) "Expanded" else "Collapsed"
                    // Offers editing to assistive users, who cannot perform the long press.
                    customActions =
                        listOf(
                            CustomAccessibilityAction("Edit task") {
                                onEdit()
                                // Returning true reports the action as handled.
                                true
                            },
                        )
                },
            maxLines = if (expanded) Int.MAX_VALUE else 2,
            overflow = TextOverflow.Ellipsis,
            style = textStyle.copy(
                textDecoration = if (done) TextDecoration.LineThrough else TextDecoration.None,
            ),
        )
    }
}
