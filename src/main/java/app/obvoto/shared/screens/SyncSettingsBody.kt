/*
 * Renders two settings screens for device sync: a body of toggles, schedule controls, an optional
 * retry slot and default file options, and a list that opens each SyncSettingsDestination. Neither
 * screen holds state. Values come in through parameters and every edit leaves through a callback,
 * so the screen changes only when the caller passes new values. The default options are turned
 * into a SyncFileOptionsSelection and back, with six fields copied in each direction.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.iso.gk.sync.SyncOptions
import app.obvoto.shared.controls.SettingsActionRow
import app.obvoto.shared.controls.SettingsToggleRow

@Composable
fun SyncSettingsBody(
  values: SyncSettingsValues,
  onEnabled: (Boolean) -> Unit,
  onAppOpen: (Boolean) -> Unit,
  onIntervalStep: (Int) -> Unit,
  onDefaults: (SyncOptions) -> Unit,
  onPrivateNotifications: (Boolean) -> Unit,
  scheduleEnabled: Boolean = true,
  defaultsEnabled: Boolean = true,
  headingStyle: androidx.compose.ui.text.TextStyle =
    MaterialTheme.typography.titleMedium,
  retrySettings: @Composable () -> Unit = {},
) {
  val scheme = MaterialTheme.colorScheme
  val bodyStyle = MaterialTheme.typography.bodyLarge.copy(color = scheme.onSurface)
  Column(Modifier.fillMaxWidth()) {
    // The master toggle goes through Setting, which always passes enabled = true, so
    // scheduleEnabled and defaultsEnabled never lock it.
    Setting(bodyStyle, scheme, "Enable all device syncs", values.enabled, onEnabled)
    SyncScheduleContent(
      whenAppOpens = values.whenAppOpens,
      hours = values.intervalHours,
      onAppOpenChange = onAppOpen,
      onIntervalStep = onIntervalStep,
      enabled = scheduleEnabled,
    )
    // The caller's retry controls sit between the schedule and the defaults. The empty default
    // lambda draws nothing there.
    retrySettings()
    Text(
      "Default sync options",
      style = headingStyle,
      modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
    )
    Text(
      "These options apply to pairs that use defaults. " +
        "Changes may require approval on the paired device.",
      style = MaterialTheme.typography.bodySmall,
      modifier = Modifier.padding(bottom = 8.dp),
    )
    // This text is only a notice. The options are actually locked by passing defaultsEnabled to
    // SyncFileOptionsContent below.
    if (!defaultsEnabled) {
      Text(
        "Sync options are locked while a run or save is in progress.",
        style = MaterialTheme.typography.bodySmall,
      )
    }
    val defaults = values.defaults
    // The selection carries only these six fields. Any other SyncOptions fields are kept because
    // the callback builds its result with defaults.copy.
    val selection = SyncFileOptionsSelection(
      excludeHidden = defaults.excludeHidden,
      excludeSubfolders = defaults.excludeSubfolders,
      deleteEmpty = defaults.deleteEmpty,
      instant = defaults.instant,
      permanent = defaults.permanent,
      nameFilter = defaults.nameFilter,
    )
    // The lambda is keyed on defaults and onDefaults. Without those keys it would keep copying an
    // old defaults snapshot, and a later edit would revert fields that changed in between.
    val onSelectionChange = remember(defaults, onDefaults) {
      { next: SyncFileOptionsSelection ->
        val updated = defaults.copy(
          excludeHidden = next.excludeHidden,
          excludeSubfolders = next.excludeSubfolders,
          deleteEmpty = next.deleteEmpty,
          instant = next.instant,
          permanent = next.permanent,
          nameFilter = next.nameFilter,
        )
        // Only report a real change of the defaults.
        if (updated != defaults) onDefaults(updated)
      }
    }
    SyncFileOptionsContent(
      value = selection,
      enabled = defaultsEnabled,
      style = bodyStyle,
      onChange = onSelectionChange,
    )
    Setting(
      bodyStyle,
      scheme,
      "Private server notifications · Pro",
      values.privateNotifications,
      onPrivateNotifications,
    )
  }
}

/**
 * Applies theme colours and a 56 dp minimum height to SettingsToggleRow, so both toggles in the
 * body look the same.
 */
@Composable
private fun Setting(
  style: androidx.compose.ui.text.TextStyle,
  scheme: androidx.compose.material3.ColorScheme,
  text: String,
  checked: Boolean,
  onChecked: (Boolean) -> Unit,
) = SettingsToggleRow(
  title = text,
  checked = checked,
  enabled = true,
  textStyle = style,
  onCheckedChange = onChecked,
  checkedTrackColor = scheme.primary,
  checkedThumbColor = scheme.onPrimary,
  uncheckedTrackColor = scheme.surfaceVariant,
  uncheckedThumbColor = scheme.onSurfaceVariant,
  uncheckedBorderColor = scheme.outline,
  minHeight = 56.dp,
)

@Composable
fun SyncSettingsNavigation(
  serverVerified: Boolean,
  onOpen: (SyncSettingsDestination) -> Unit,
) {
  val scheme = MaterialTheme.colorScheme
  val title = MaterialTheme.typography.bodyLarge.copy(color = scheme.onSurface)
  val detail = MaterialTheme.typography.bodySmall.copy(color = scheme.onSurfaceVariant)
  val divider = scheme.onSurfaceVariant.copy(alpha = 0.12f)
  Column(Modifier.fillMaxWidth()) {
    // This row is read-only: it has no chevron and a null onClick. Its detail text depends only on
    // serverVerified.
    SettingsActionRow(
      title = "Server access",
      detail = if (serverVerified) {
        "Verified · private queued requests"
      } else {
        "Restore Pro to enable private queued requests"
      },
      titleStyle = title,
      detailStyle = detail,
      chevronColor = scheme.onSurface,
      dividerColor = divider,
      chevron = false,
      onClick = null,
    )
    // Adds one row per enum entry, in declaration order. Keying remember on onOpen and destination
    // gives each row a click lambda that stays the same across recompositions while those inputs
    // are unchanged.
    SyncSettingsDestination.entries.forEach { destination ->
      SettingsActionRow(
        title = destination.label,
        detail = destination.detail,
        titleStyle = title,
        detailStyle = detail,
        chevronColor = scheme.onSurface,
        dividerColor = divider,
        onClick = remember(onOpen, destination) { { onOpen(destination) } },
      )
    }
  }
}
