/*
 * Builds a page header with an optional back button and an on/off switch, placed in ScreenHeader's
 * navigation and actions slots; the caller holds the switch state, passing it in as enabled and
 * receiving changes through onEnabled.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/**
 * The switch always renders as interactive and shows exactly the enabled value passed in, so the
 * caller must update that value from onEnabled.
 */
@Composable
fun EnabledPageHeader(
    title: String,
    enabled: Boolean,
    onEnabled: (Boolean) -> Unit,
    accessibilityLabel: String,
    onBack: () -> Unit,
    backIcon: @Composable () -> Unit,
    titleStyle: TextStyle = MaterialTheme.typography.titleLarge,
    showBack: Boolean = true,
    actions: @Composable RowScope.() -> Unit = {},
) {
    val colors = MaterialTheme.colorScheme

    // The 0.dp argument follows named arguments, so Kotlin binds it to ScreenHeader's fourth
    // parameter and it must stay in that position.
    ScreenHeader(
        title = title,
        titleStyle = titleStyle,
        modifier = Modifier
            .heightIn(min = 56.dp)
            .padding(horizontal = 4.dp),
        0.dp,
        navigation = {
            if (showBack) {
                HeaderAction(
                    label = "Back",
                    onClick = onBack,
                ) { backIcon() }
                // The spacer sits inside the showBack check, so hiding the back button also
                // removes this 8dp gap.
                Spacer(Modifier.width(8.dp))
            }
        },
        actions = {
            // Unlabelled switch; the accessibility label describes it instead
            SettingsToggleRow(
                title = "",
                checked = enabled,
                enabled = true,
                textStyle = titleStyle,
                checkedTrackColor = colors.primary,
                checkedThumbColor = colors.onPrimary,
                uncheckedTrackColor = colors.surfaceVariant,
                uncheckedThumbColor = colors.onSurfaceVariant,
                uncheckedBorderColor = colors.outline,
                minHeight = 48.dp,
                accessibilityLabel = accessibilityLabel,
                onCheckedChange = onEnabled,
            )
            actions()
        },
    )
}
