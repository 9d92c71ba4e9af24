/*
 * Lays out a quick-share sending screen as a fixed top-to-bottom sequence of labels and actions.
 * Device rows, selection and peer buttons come in as composable slots supplied by the caller. Any
 * optional slot or text that is null is simply not drawn.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun QuickShareSend(
  enabled: Boolean,
  pairedDevices: @Composable () -> Unit,
  selection: @Composable () -> Unit,
  sendEnabled: Boolean,
  onSend: () -> Unit,
  onDevices: () -> Unit,
  nearbyHint: String? = null,
  discovery: (@Composable () -> Unit)? = null,
  discoverability: (@Composable () -> Unit)? = null,
) {
  // When sync is off, only this notice is drawn; the early return also skips the discoverability
  // and discovery slots.
  if (!enabled) {
    QuickShareSettingsLabel("Device sync is off. Turn it on in Settings before sending.")
    return
  }
  discoverability?.let {
    Box(modifier = Modifier.padding(vertical = 8.dp), contentAlignment = Alignment.TopStart) { it() }
  }
  QuickShareSettingsLabel("Paired devices")
  pairedDevices()
  selection()
  nearbyHint?.let { QuickShareSettingsLabel(it) }
  // Only Send takes an enabled flag; Manage devices relies on the action's default.
  QuickShareAction("Send", onSend, sendEnabled)
  QuickShareAction("Manage devices", onDevices)
  discovery?.invoke()
}

@Composable
fun QuickShareNearbyDevices(
  comparisonCode: String?,
  error: String?,
  hasPeers: Boolean,
  permissionAction: @Composable () -> Unit,
  peerActions: @Composable () -> Unit,
) {
  // The code, when present, appears above the section heading and its warning.
  comparisonCode?.let { QuickShareSettingsLabel("Compare on both devices: $it") }
  QuickShareSettingsLabel("Nearby devices")
  QuickShareSettingsLabel(
    "Nearby devices found using Wi-Fi or Bluetooth. Names are unverified. Compare the transfer code on both screens before accepting.",
  )
  permissionAction()
  error?.let { QuickShareSettingsLabel(it) }
  // peerActions still runs below this empty-state hint, even when there are no peers.
  if (!hasPeers) QuickShareSettingsLabel("No discoverable devices found. Turn on Discoverable on the receiving phone.")
  peerActions()
}
