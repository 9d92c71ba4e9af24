/*
 * Draws a horizontal tab strip with one equal-width cell per label. Each cell stacks a tappable
 * label area over an underline. The composable holds no selection state of its own: a tap only
 * calls onSelect, and the highlight moves only when the caller passes a new selected value back
 * in.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A row of tappable section labels with a 2dp underline in [accent] under the active one. The
 * active tab is drawn at full alpha; the others are drawn in the same accent at reduced alpha.
 *
 * [selected] matches [labels] by value. [accessibilityLabel] optionally maps each tab label to a
 * content description; when it is null the visible text is what accessibility services read.
 */
@Composable
fun SectionTabs(
    labels: List<String>,
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.labelLarge,
    accent: Color = MaterialTheme.colorScheme.primary,
    accessibilityLabel: ((tabLabel: String) -> String)? = null,
) {
    // selectableGroup marks the row as one container, so accessibility services treat the Tab-role
    // children as a single set.
    Row(
        modifier = modifier.fillMaxWidth().selectableGroup(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // With an empty list the row is empty. If selected matches no label, no tab is
        // highlighted. Duplicate labels that equal selected all show as active, and each reports
        // the same string to onSelect.
        for (label in labels) {
            val isSelected = selected == label
            // The mapping is called once per label each time the row recomposes.
            val cd = accessibilityLabel?.invoke(label)
            val cdModifier =
                if (cd != null) {
                    // Without merging, this description stays on the tappable box's own semantics
                    // node, so only that node gets it.
                    Modifier.semantics(mergeDescendants = false) {
                        contentDescription = cd
                    }
                } else {
                    Modifier
                }
            // weight(1f) splits the row width evenly. For three tabs in 360dp, each cell is 120dp,
            // and the end padding leaves 116dp of content, including after the last tab.
            Column(
                modifier =
                    Modifier
                        .weight(1f)
                        .padding(end = 4.dp),
            ) {
                // Because padding comes after selectable, the full 48dp-high box, padding
                // included, responds to taps.
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .selectable(
                                selected = isSelected,
                                role = Role.Tab,
                                onClick = { onSelect(label) },
                            ).then(cdModifier)
                            .padding(horizontal = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The fixed 13sp size and the accent colour replace whatever size and colour
                    // the passed style carries.
                    Text(
                        text = label,
                        style =
                            style.copy(
                                color = accent,
                                fontSize = 13.sp,
                            ),
                        modifier =
                            Modifier.alpha(if (isSelected) 1f else 0.65f),
                        textAlign = TextAlign.Center,
                    )
                }
                // The unselected underline is transparent rather than omitted, so every cell keeps
                // the same 2dp height and nothing shifts when the selection changes.
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(2.dp)
                            .background(if (isSelected) accent else Color.Transparent),
                )
            }
        }
    }
}
