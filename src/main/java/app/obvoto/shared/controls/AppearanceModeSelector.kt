/*
 * Renders a one-row, radio-style picker over the appearance mode labels and reports the tapped
 * label through onSelect. An option is highlighted when its label equals the caller's selected
 * value. The caller owns that value and nothing is stored here, so a tap shows no change until the
 * caller passes the new label back. With fillWidth, each option is a hand-drawn bordered box and
 * the options share the row width equally; otherwise each option is a Material FilterChip.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * List order sets the left-to-right order of the options, and each string serves as both the
 * visible label and the value passed to onSelect.
 */
val appearanceModes = listOf("System", "Light", "Dark")

@Composable
fun AppearanceModeSelector(selected: String?, onSelect: (String) -> Unit, fillWidth: Boolean = false) {
    // selectableGroup lets accessibility services treat the options as one single-choice group,
    // which matches the RadioButton role given to the fill-width items.
    Row(
        modifier = Modifier.selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        appearanceModes.forEach { mode ->
            val isSelected = selected == mode
            // Replaces the spoken text with the mode plus a suffix, so Dark is announced as "Dark
            // theme".
            val itemModifier = Modifier.semantics { contentDescription = "$mode theme" }
            if (fillWidth) {
                val chipShape = RoundedCornerShape(8.dp)
                // The outer box takes the click, the radio semantics and a 48dp minimum height,
                // while the inner box draws the 32dp outline, so the touch area is taller than the
                // visible chip. weight(1f) splits the row width evenly among the options.
                Box(
                    modifier = itemModifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .selectable(
                            selected = isSelected,
                            onClick = { onSelect(mode) },
                            role = Role.RadioButton,
                        )
                        .padding(horizontal = 0.dp, vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 32.dp)
                            .border(
                                width = 1.dp,
                                color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                                shape = chipShape,
                            ).padding(horizontal = 8.dp, vertical = 6.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = mode,
                            style = MaterialTheme.typography.labelLarge.copy(
                                fontWeight = FontWeight.Medium,
                                letterSpacing = 0.1.sp,
                                lineHeight = 20.sp,
                            ),
                            color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            } else {
                // Without fillWidth, each chip takes its natural width.
                FilterChip(
                    selected = isSelected,
                    onClick = { onSelect(mode) },
                    label = { Text(mode) },
                    modifier = itemModifier,
                )
            }
        }
    }
}
