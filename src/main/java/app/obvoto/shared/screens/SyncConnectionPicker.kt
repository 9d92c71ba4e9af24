/*
 * Shows the sync connection choices as one row, either as Material filter chips or, when a compact
 * text style is passed, as small outlined text pills that act as radio buttons. The caller owns
 * the selection. Each option's id is compared with `selected`, and a tap only reports the id
 * through `onSelect`, so the highlight moves only once the caller passes a new value.
 * `showDefault` picks which list is shown, and the bluetooth option stays disabled unless
 * `bluetoothSupported` is true.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import app.iso.gk.sync.SyncConnectionChoices

@Composable
fun SyncConnectionPicker(
    selected: String,
    onSelect: (String) -> Unit,
    enabled: Boolean = true,
    compactStyle: TextStyle? = null,
    showDefault: Boolean = false,
    bluetoothSupported: Boolean = false,
) {
    val scrollState = rememberScrollState()
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The row scrolls itself only when the parent bounds its width. Under unbounded width it
        // just takes its content's width, which avoids a horizontal scroller measured with
        // infinite width.
        Row(
            modifier = Modifier
                .then(if (constraints.hasBoundedWidth) Modifier.fillMaxWidth().horizontalScroll(scrollState) else Modifier)
                .selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(if (compactStyle == null) 0.dp else 8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The two lists are used as given, so the order of options on screen follows the list.
            val choices = if (showDefault) SyncConnectionChoices.folderOptions else SyncConnectionChoices.items
            choices.forEach { option ->
                val isSelected = option.id == selected
                // For example, with `enabled` true and `bluetoothSupported` false, only the
                // bluetooth option is disabled. With `enabled` false, every option is disabled.
                val isEnabled = enabled && (bluetoothSupported || option != SyncConnectionChoices.bluetooth)
                if (compactStyle == null) {
                    FilterChip(
                        selected = isSelected,
                        onClick = { onSelect(option.id) },
                        label = { Text(option.label) },
                        enabled = isEnabled,
                    )
                } else {
                    CompactSyncConnectionChoice(
                        label = option.label,
                        selected = isSelected,
                        enabled = isEnabled,
                        style = compactStyle,
                    ) { onSelect(option.id) }
                }
            }
        }
    }
}

@Composable
private fun CompactSyncConnectionChoice(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    style: TextStyle,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(8.dp)
    // An unselected pill has a transparent fill and shows only its outline border.
    val container = if (selected) colors.secondaryContainer else Color.Transparent
    // The Box gives a touch target at least 48dp tall, while the visible pill is just the padded
    // text. This is why background and border sit on the text, not the Box.
    Box(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .clip(shape)
            .semantics(mergeDescendants = true) {
                // Merging lets screen readers read the label and this state as one radio item.
                stateDescription = if (selected) "Selected" else "Not selected"
            }
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(
            text = label,
            modifier = Modifier
                .background(container, shape)
                .border(1.dp, if (selected) colors.secondaryContainer else colors.outline, shape)
                .padding(horizontal = 16.dp, vertical = 6.dp),
            style = style.copy(color = if (selected) colors.onSecondaryContainer else style.color),
            maxLines = 1,
        )
    }
}
