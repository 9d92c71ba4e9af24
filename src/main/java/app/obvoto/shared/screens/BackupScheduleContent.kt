/*
 * Renders the automatic-backup settings as one column: a schedule toggle, a folder picker,
 * optional caller-supplied folder content, a time picker, a replace toggle and, while replacing is
 * off, a retention section. All values arrive as parameters, and every change goes out through the
 * callbacks, so the caller owns and updates the state.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable

import app.obvoto.shared.controls.SettingsActionRow
import app.obvoto.shared.controls.SettingsToggleRow

@Composable
internal fun BackupScheduleContent(
    scheduled: Boolean,
    folder: String,
    time: String,
    replace: Boolean,
    canToggle: Boolean,
    canConfigure: Boolean,
    style: BackupSettingsStyle,
    onSchedule: (Boolean) -> Unit,
    onFolder: () -> Unit,
    onTime: () -> Unit,
    onReplace: (Boolean) -> Unit,
    folderExtras: @Composable () -> Unit = {},
    retention: @Composable () -> Unit
) {
    Column {
        // This row is enabled by canToggle, while the other rows use canConfigure, so the schedule
        // can be switched separately from editing its settings.
        SettingsToggleRow(
            "Daily automatic backup",
            scheduled,
            canToggle,
            style.title,
            style.primary,
            style.onPrimary,
            style.surfaceVariant,
            style.onSurfaceVariant,
            style.outline,
            minHeight = style.toggleHeight,
            onCheckedChange = onSchedule
        )
        SettingsActionRow(
            "Backup folder",
            folder.ifBlank { "Choose where automatic backups are saved" },
            style.title,
            style.detail,
            style.onSurfaceVariant,
            style.divider,
            canConfigure,
            onClick = onFolder
        )
        folderExtras()
        SettingsActionRow(
            "Daily at",
            time,
            style.title,
            style.detail,
            style.onSurfaceVariant,
            style.divider,
            canConfigure,
            onClick = onTime
        )
        SettingsToggleRow(
            "Replace the previous automatic backup",
            replace,
            canConfigure,
            style.title,
            style.primary,
            style.onPrimary,
            style.surfaceVariant,
            style.onSurfaceVariant,
            style.outline,
            minHeight = style.toggleHeight,
            onCheckedChange = onReplace
        )
        // Retention only matters while older automatic backups are kept, so it is shown only when
        // replace is false.
        if (!replace) retention()
    }
}
