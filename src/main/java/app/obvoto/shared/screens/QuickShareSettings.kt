/*
 * Builds a Quick Share settings section by emitting caller-supplied slots, explanatory labels and
 * three action rows in a fixed order into the caller's layout; it also holds the label style that
 * section uses. Each nullable parameter, when null, drops its element without leaving a gap.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun QuickShareSettings(
    sync: @Composable () -> Unit,
    transportExplanation: String,
    onDevices: () -> Unit,
    onSyncSettings: () -> Unit,
    onNotifications: () -> Unit,
    destinationExplanation: String,
    notificationExplanation: String? = null,
    nfc: @Composable (() -> Unit)? = null,
    discovery: @Composable (() -> Unit)? = null,
    notices: @Composable (() -> Unit)? = null,
) {
    nfc?.invoke()
    // The sync slot alone gets full width and 12dp vertical spacing; other slots render with
    // whatever sizing they set themselves.
    Box(Modifier.fillMaxWidth().padding(vertical = 12.dp)) { sync() }
    discovery?.invoke()
    QuickShareSettingsLabel(transportExplanation)
    QuickShareAction("Paired devices", onDevices)
    QuickShareAction("Sync settings", onSyncSettings)
    QuickShareAction("Notifications", onNotifications)
    // Appears after the action rows, ahead of the destination text, only when supplied.
    notificationExplanation?.let { QuickShareSettingsLabel(it) }
    QuickShareSettingsLabel(destinationExplanation)
    // The divider is tied to notices so no separator trails the section when there are none.
    if (notices != null) {
        HorizontalDivider(Modifier.padding(top = 12.dp, bottom = 8.dp), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.2f))
        notices()
    }
}

@Composable
fun QuickShareSettingsLabel(text: String) {
    // Extra top padding relative to bottom separates each label from the element above it.
    Text(text, Modifier.padding(top = 20.dp, bottom = 8.dp), fontSize = 15.sp)
}
