/*
 * Renders a settings section that lists batch actions as rows in the order given, and each row
 * reports its action back through the callback. The delete action is set apart: its label depends
 * on the recycled state, its title uses the delete color, and an optional slot is drawn just
 * before it. Dimming and the enabled flag apply to every row alike.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import app.obvoto.shared.controls.SettingsActionRow
import app.obvoto.shared.controls.SettingsSectionHeading

/**
 * "ORGANIZE" section with one row per batch action. The delete row's label
 * depends on [recycled] and its title is drawn in [deleteColor].
 */
@Composable
fun MusicOrganizeContent(
    actions: List<MusicOrganizeAction>,
    enabled: Boolean,
    recycled: Boolean,
    onAction: (MusicOrganizeAction) -> Unit,
    titleStyle: TextStyle,
    detailStyle: TextStyle,
    /** Style of the section heading. */
    sectionStyle: TextStyle,
    chevronColor: Color,
    dividerColor: Color,
    deleteColor: Color,
    /**
     * Rendered immediately before the [MusicOrganizeAction.DELETE] row.
     */
    beforeDelete: @Composable () -> Unit = {},
) {
    Column {
        SettingsSectionHeading("ORGANIZE", sectionStyle)
        for (action in actions) {
            // The slot runs once for each DELETE entry, so a list without DELETE never shows it,
            // and a duplicate entry draws it twice.
            if (action == MusicOrganizeAction.DELETE) beforeDelete()
            val destructive = action == MusicOrganizeAction.DELETE
            val label =
                if (destructive) {
                    // For example, recycled = true gives "Delete permanently".
                    if (recycled) "Delete permanently" else "Move to Recycle Bin"
                } else {
                    action.label
                }
            // When enabled is false, each row is drawn at 40% opacity.
            Column(modifier = Modifier.alpha(if (enabled) 1f else 0.4f)) {
                // Keying remember on action and onAction keeps the same click lambda across
                // recompositions until either one changes.
                SettingsActionRow(
                    title = label,
                    detail = null,
                    titleStyle = if (destructive) titleStyle.copy(color = deleteColor) else titleStyle,
                    detailStyle = detailStyle,
                    chevronColor = chevronColor,
                    dividerColor = dividerColor,
                    enabled = enabled,
                    onClick = remember(action, onAction) { { onAction(action) } },
                )
            }
        }
    }
}
