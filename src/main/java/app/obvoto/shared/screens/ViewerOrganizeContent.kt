/*
 * Renders a vertical menu of organizing actions for a viewer, where clicking a row passes its
 * ViewerOrganizeAction to onAction. The recycled, canSelect and canHideControls flags decide which
 * rows appear, and the caller's confirmation content sits between Details and the delete row.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import app.obvoto.shared.controls.SettingsActionRow

@Composable
fun ViewerOrganizeContent(
    recycled: Boolean,
    enabled: Boolean,
    canSelect: Boolean,
    canHideControls: Boolean,
    onAction: (ViewerOrganizeAction) -> Unit,
    titleStyle: TextStyle,
    detailStyle: TextStyle,
    chevronColor: Color,
    dividerColor: Color,
    deleteColor: Color = titleStyle.color,
    rowPadding: PaddingValues = PaddingValues(8.dp),
    trailing: (@Composable () -> Unit)? = null,
    confirmation: @Composable () -> Unit,
) {
    // Local helper used for every row, so all rows share the styles, padding, trailing slot and
    // enabled flag; a destructive row changes only its title color, to deleteColor.
    @Composable
    fun row(label: String, action: ViewerOrganizeAction, destructive: Boolean = false) {
        // Disabled rows are dimmed but still laid out.
        Column(Modifier.alpha(if (enabled) 1f else 0.4f)) {
            SettingsActionRow(
                title = label,
                detail = null,
                titleStyle = if (destructive) titleStyle.copy(color = deleteColor) else titleStyle,
                detailStyle = detailStyle,
                chevronColor = chevronColor,
                dividerColor = dividerColor,
                enabled = enabled,
                rowPadding = rowPadding,
                trailing = trailing,
                onClick = { onAction(action) },
            )
        }
    }
    Column(Modifier.fillMaxWidth()) {
        if (!recycled) row("Rename", ViewerOrganizeAction.RENAME)
        row("Details", ViewerOrganizeAction.DETAILS)
        confirmation()
        // Both labels send the same DELETE action, so any difference in handling must come from
        // the caller's own recycled state.
        row(if (recycled) "Delete permanently" else "Move to Recycle Bin", ViewerOrganizeAction.DELETE, destructive = true)
        if (canSelect) row("Multi-select", ViewerOrganizeAction.SELECT)
        if (canHideControls) row("Hide viewer controls", ViewerOrganizeAction.HIDE_CONTROLS)
    }
}
