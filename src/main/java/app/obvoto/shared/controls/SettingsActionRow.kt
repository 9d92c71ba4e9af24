/*
 * Draws one full-width settings row with a title, an optional detail line and a trailing slot or
 * chevron glyph, followed by a divider. A click handler is attached only when onClick is given.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SettingsActionRow(
    title: String,
    detail: String?,
    titleStyle: TextStyle,
    detailStyle: TextStyle,
    chevronColor: Color,
    dividerColor: Color,
    enabled: Boolean = true,
    chevron: Boolean = true,
    rowPadding: PaddingValues = PaddingValues(8.dp),
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)?,
) {
    // With a null onClick no clickable modifier is added, so the row takes no clicks and enabled
    // has no effect.
    val clickable =
        if (onClick == null) Modifier else Modifier.clickable(enabled = enabled, role = Role.Button, onClick = onClick)
    Column {
        // Clickable comes before padding, so the whole padded row is the touch target. Merged
        // semantics let accessibility read title and detail as one node.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .then(clickable)
                .semantics(mergeDescendants = true) {}
                .padding(rowPadding),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                BasicText(title, style = titleStyle)
                // Blank detail is hidden too, so "  " shows nothing.
                if (!detail.isNullOrBlank()) BasicText(detail, style = detailStyle)
            }
            // A trailing slot replaces the chevron even when chevron is true.
            if (trailing != null) {
                trailing()
            } else if (chevron) {
                // Cleared semantics keep screen readers from announcing the glyph.
                BasicText(
                    text = "›",
                    modifier = Modifier.clearAndSetSemantics { },
                    style = detailStyle.copy(color = chevronColor, fontSize = 24.sp),
                )
            }
        }
        // The divider sits outside the clickable Row, so it takes no clicks.
        HorizontalDivider(color = dividerColor)
    }
}
