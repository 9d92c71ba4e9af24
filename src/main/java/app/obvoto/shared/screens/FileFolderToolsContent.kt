/*
 * Lays out a folder tools settings section, with a heading above three tappable rows that each
 * hand a tap to a caller-supplied callback.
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

/**
 * Holds no state of its own, so the caller owns showHidden and must pass the new value back in for
 * the row to change.
 */
@Composable
fun FileFolderToolsContent(
    showHidden: Boolean,
    headingStyle: TextStyle,
    titleStyle: TextStyle,
    detailStyle: TextStyle,
    dividerColor: Color,
    onHiddenChange: (Boolean) -> Unit,
    onRefresh: () -> Unit,
    onAccess: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        SettingsSectionHeading("FOLDER TOOLS", headingStyle)
        // Tapping sends the inverse of the current value, so true sends false; the detail reads On
        // or Off from the value passed in.
        SettingsActionRow(
            title = "Show hidden files",
            detail = if (showHidden) "On" else "Off",
            titleStyle = titleStyle,
            detailStyle = detailStyle,
            chevronColor = titleStyle.color,
            dividerColor = dividerColor,
            onClick = { onHiddenChange(!showHidden) },
        )
        // The chevron takes the title text colour here and in the next row, so it matches the
        // title style.
        SettingsActionRow(
            title = "Refresh",
            detail = "Read the opened folders again",
            titleStyle = titleStyle,
            detailStyle = detailStyle,
            chevronColor = titleStyle.color,
            dividerColor = dividerColor,
            onClick = onRefresh,
        )
        // Hands the tap to onAccess unchanged.
        SettingsActionRow(
            title = "Folder access",
            detail = "Manage file and folder permissions",
            titleStyle = titleStyle,
            detailStyle = detailStyle,
            chevronColor = titleStyle.color,
            dividerColor = dividerColor,
            onClick = onAccess,
        )
    }
}
