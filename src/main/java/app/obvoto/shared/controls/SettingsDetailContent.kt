/*
 * Builds a settings detail screen by stacking a shared header, a back row and the caller's content
 * in one top-aligned column, passing the close and back callbacks through.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

/** Settings detail page: header with a close action, a back row, then the content. */
@Composable
fun SettingsDetailContent(
    title: String,
    titleStyle: TextStyle,
    backStyle: TextStyle,
    divider: Color,
    onClose: () -> Unit,
    onBack: () -> Unit,
    closeIcon: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header gets exactly one action, and its label is a fixed English string.
        ScreenHeader(
            title = title,
            titleStyle = titleStyle,
            actions = {
                HeaderAction(label = "Close", onClick = onClose, icon = closeIcon)
            },
        )
        // The action row is reused with no detail and the chevron turned off, so backStyle sets
        // every text style and the chevron color.
        SettingsActionRow(
            title = "\u2039 Back",
            detail = null,
            titleStyle = backStyle,
            detailStyle = backStyle,
            chevronColor = backStyle.color,
            dividerColor = divider,
            chevron = false,
            onClick = onBack,
        )
        // Content runs in this Column's scope, so it lays out below the back row.
        content()
    }
}
