/*
 * Renders the auto-hide setting for viewer playback controls: a toggle row that is always shown
 * and, while enabled, a picker for the hide delay. The composable keeps no state of its own. The
 * caller owns enabled and seconds and must pass the updated values back in after onEnabled or
 * onDelay fires.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import app.obvoto.shared.controls.SettingsActionRow
import app.obvoto.shared.controls.SettingsToggleRow

/** Fixed delay choices shown after viewer chrome autohide is enabled. */
val viewerChromeDelays = listOf(5, 10, 15, 20)
/** Normalizes a chrome delay to one of the supported options, falling back to 10. */
fun validViewerChromeDelay(value: Int?): Int = value?.takeIf { it in viewerChromeDelays } ?: 10
/** Shared viewer auto-hide switch and delay selector. */
@Composable
fun ViewerChromePreferencesContent(
  enabled: Boolean,
  seconds: Int,
  onEnabled: (Boolean) -> Unit,
  onDelay: (Int) -> Unit,
  onOpenDelay: (() -> Unit)? = null,
  label: String = "Auto-hide playback controls",
  style: TextStyle = LocalTextStyle.current.copy(color = LocalContentColor.current),
  actionStyle: TextStyle = style,
  detailStyle: TextStyle = MaterialTheme.typography.bodySmall,
  active: Color = MaterialTheme.colorScheme.primary,
  onActive: Color = MaterialTheme.colorScheme.onPrimary,
  inactive: Color = MaterialTheme.colorScheme.surfaceVariant,
  onInactive: Color = MaterialTheme.colorScheme.onSurfaceVariant,
  outline: Color = MaterialTheme.colorScheme.outline,
  divider: Color = MaterialTheme.colorScheme.outlineVariant,
  modifier: Modifier = Modifier
) {
  // The caller's modifier is applied first and fillMaxWidth is chained after it, so the column
  // always takes the full width.
  Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    SettingsToggleRow(
      label,
      enabled,
      true,
      style,
      active,
      onActive,
      inactive,
      onInactive,
      outline,
      minHeight = 48.dp,
      onCheckedChange = onEnabled
    )
    // Turning the toggle off only hides the delay controls and leaves the caller's seconds value
    // as it was.
    if (enabled) {
      // Normalization affects only what is displayed here. For example, seconds = 7 is shown as 10
      // and seconds = 15 stays 15, while the caller's stored value is not rewritten.
      val delay = validViewerChromeDelay(seconds)
      if (onOpenDelay != null) {
        // In this branch onDelay is never called; picking a delay is left to whatever onOpenDelay
        // opens.
        SettingsActionRow("Hide after", "$delay seconds", actionStyle, detailStyle, actionStyle.color, divider, onClick = onOpenDelay)
      } else {
        Text("Hide after", style = style)
        Row(verticalAlignment = Alignment.Top) {
          // At most one chip appears selected, because the comparison uses the normalized delay. A
          // click only reports the option, and the highlight moves once the caller supplies the
          // new seconds.
          viewerChromeDelays.forEach { option ->
            FilterChip(selected = delay == option, onClick = { onDelay(option) }, label = { Text("${option}s") })
          }
        }
      }
    }
  }
}
