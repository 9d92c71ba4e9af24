/*
 * Builds the auto-organize page header by passing fixed title and label strings, plus the caller's
 * callbacks, to EnabledPageHeader, and filling its action slot with an add-rule button.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import app.obvoto.shared.controls.EnabledPageHeader
import app.obvoto.shared.controls.HeaderAction

@Composable
fun OrganizerHeader(
    enabled: Boolean,
    onEnabled: (Boolean) -> Unit,
    onBack: () -> Unit,
    onAdd: () -> Unit,
    backIcon: @Composable () -> Unit,
    addIcon: @Composable () -> Unit,
    titleStyle: TextStyle = MaterialTheme.typography.titleLarge,
    showBack: Boolean = true,
    extraActions: @Composable RowScope.() -> Unit = {},
) {
    // The arguments are positional, so their order must match EnabledPageHeader's parameter list.
    EnabledPageHeader("Auto-organize", enabled, onEnabled, "Enable auto-organize", onBack, backIcon, titleStyle, showBack, {
        HeaderAction("Add rule", onAdd, icon = addIcon)
        // Caller actions are emitted after the add button, so they follow it in the row.
        extraActions()
    })
}
