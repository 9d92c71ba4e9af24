/*
 * Renders one selectable profile entry: a tappable area holding an optional avatar, the name and
 * an album summary, followed by a caller-supplied options slot beside it. The `active` flag drives
 * both the radio-button selection state and a check mark before the name, and tapping the area
 * calls onOpen.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

@Composable
fun ProfileChooserRow(
    name: String,
    albumSummary: String,
    active: Boolean,
    onOpen: () -> Unit,
    options: @Composable (name: String) -> Unit,
    avatar: (@Composable () -> Unit)? = null,
    nameStyle: TextStyle = MaterialTheme.typography.titleMedium,
    summaryStyle: TextStyle = MaterialTheme.typography.bodySmall,
    contentPadding: PaddingValues = PaddingValues(8.dp),
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives this area all width the options slot leaves, and the RadioButton role
        // lets accessibility services announce the selected state.
        Row(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 72.dp)
                .selectable(
                    selected = active,
                    role = Role.RadioButton,
                    onClick = onOpen,
                )
                .semantics(mergeDescendants = true) {
                    contentDescription = "Open profile $name"
                }
                .padding(contentPadding),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null avatar draws nothing, so the texts start at the padding edge.
            avatar?.invoke()
            Column {
                Text(
                    text = if (active) "✓  $name" else name,
                    style = nameStyle,
                )
                Text(
                    text = albumSummary,
                    style = summaryStyle,
                )
            }
        }
        // Sitting outside the selectable row keeps option taps from triggering onOpen; the slot
        // gets a ready-made label, not the bare name.
        options("Options for $name")
    }
}
