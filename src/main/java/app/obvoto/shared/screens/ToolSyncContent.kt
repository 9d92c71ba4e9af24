/*
 * Builds two Compose screens for tool sync: a consent prompt and a setup screen. Both show an
 * explanation text and stacked full-width buttons that only call the caller's callbacks, so all
 * state lives with the caller. The setup screen can also show a row of bookmark toggles, a status
 * line and one button per sync target. Both screens draw their buttons with the private
 * ToolSyncAction, so all buttons share one look.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ToolSyncConsentContent(
    explanation: String,
    onAccept: () -> Unit,
    onLater: () -> Unit,
    onDecline: () -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        Text(explanation, Modifier.padding(vertical = 12.dp))
        // The call order sets the top-to-bottom order of the three buttons, none of which is ever
        // disabled.
        ToolSyncAction("Accept two-way sync", onAccept)
        ToolSyncAction("Later", onLater)
        ToolSyncAction("Decline", onDecline)
    }
}

@Composable
fun ToolSyncSetupContent(
    explanation: String,
    targets: List<ToolSyncTarget>,
    onTarget: (String) -> Unit,
    onPairDevice: () -> Unit,
    bookmarkSelection: Set<BookmarkSyncChoice>? = null,
    onBookmarkChange: (BookmarkSyncChoice, Boolean) -> Unit = { _, _ -> },
    status: String? = null,
    busy: Boolean = false,
) {
    Column(Modifier.fillMaxWidth()) {
        // A null selection hides the toggle row entirely, while an empty set shows every choice
        // unchecked.
        if (bookmarkSelection != null) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                BookmarkSyncChoice.entries.forEach { choice ->
                    val checked = choice in bookmarkSelection
                    // Toggling only reports the choice and its new value through onBookmarkChange.
                    // The row changes only when the caller passes back an updated set. weight(1f)
                    // gives each enum entry an equal share of the width.
                    Surface(
                        Modifier.weight(1f).heightIn(min = 48.dp).toggleable(checked, enabled = !busy, role = Role.Checkbox, onValueChange = { onBookmarkChange(choice, it) }),
                        RoundedCornerShape(12.dp),
                        color = if (checked) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.surface,
                        contentColor = if (checked) MaterialTheme.colorScheme.onSecondary else MaterialTheme.colorScheme.primary,
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                    ) { Box(Modifier.padding(8.dp), contentAlignment = Alignment.Center) { Text(choice.label, style = MaterialTheme.typography.labelLarge) } }
                }
            }
        }
        Text(explanation, Modifier.padding(top = 8.dp, bottom = 12.dp))
        // The pair button appears only when there are no targets, and unlike the target buttons it
        // stays enabled while busy.
        if (targets.isEmpty()) ToolSyncAction("Pair a device", onPairDevice)
        // A polite live region lets screen readers announce status changes without interrupting
        // current speech.
        if (status != null) Text(status, Modifier.semantics { liveRegion = LiveRegionMode.Polite })
        // Each button passes target.id, not its label, to onTarget.
        targets.forEach { target -> ToolSyncAction(target.label, { onTarget(target.id) }, enabled = !busy) }
    }
}

@Composable
private fun ToolSyncAction(label: String, onClick: () -> Unit, enabled: Boolean = true) {
    val shape = RoundedCornerShape(12.dp)
    val colors = ButtonDefaults.buttonColors(
        containerColor = MaterialTheme.colorScheme.secondary,
        contentColor = MaterialTheme.colorScheme.onSecondary,
    )
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp).heightIn(min = 56.dp),
        shape = shape,
        colors = colors,
        enabled = enabled,
    ) { Text(label, style = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp)) }
}
