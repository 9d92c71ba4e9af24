/*
 * Draws a column of document action rows and reports the tapped row's DocumentAction through
 * onAction. A local row helper builds each SettingsActionRow from the shared styles and swaps in
 * deleteColor for destructive rows. The FILE section always shows Details and Open With, and adds
 * Rename only for a renameable document that is not recycled. The DELETE section appears only when
 * canDelete is set.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

import app.obvoto.shared.controls.SettingsActionRow
import app.obvoto.shared.controls.SettingsSectionHeading

@Composable
fun DocumentActionsContent(
    canRename: Boolean,
    recycled: Boolean = false,
    canDelete: Boolean = true,
    enabled: Boolean = true,
    detailsEnabled: Boolean = enabled,
    onAction: (DocumentAction) -> Unit,
    titleStyle: TextStyle,
    detailStyle: TextStyle,
    sectionStyle: TextStyle,
    chevronColor: Color,
    dividerColor: Color,
    deleteColor: Color,
) {
    @Composable
    fun row(
        label: String,
        action: DocumentAction,
        actionEnabled: Boolean = enabled,
        destructive: Boolean = false,
    ) {
        SettingsActionRow(
            title = label,
            detail = null,
            titleStyle = if (destructive) {
                titleStyle.copy(color = deleteColor)
            } else {
                titleStyle
            },
            detailStyle = detailStyle,
            chevronColor = chevronColor,
            dividerColor = dividerColor,
            enabled = actionEnabled,
            onClick = { onAction(action) },
        )
    }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SettingsSectionHeading("FILE", sectionStyle)
        if (canRename && !recycled) {
            row("Rename", DocumentAction.RENAME)
        }
        row("Details", DocumentAction.DETAILS, detailsEnabled)
        row("Open With", DocumentAction.OPEN_WITH)

        if (canDelete) {
            SettingsSectionHeading("DELETE", sectionStyle)
            // Both labels send the same DELETE action, so recycled changes only the wording shown,
            // not the action sent.
            row(
                if (recycled) "Delete permanently" else "Move to Recycle Bin",
                DocumentAction.DELETE,
                destructive = true,
            )
        }
    }
}
