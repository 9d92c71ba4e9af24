/*
 * Renders a full-width rounded card that holds a caller-supplied icon followed by a settings
 * toggle row, with colors taken from the Material theme. SyncPeerPreferenceCard is a thin wrapper
 * that takes its label from a SyncPeerPreference and passes that preference's peer-specific
 * description as the switch's accessibility label. The state is hoisted: the card only shows
 * `checked` and reports taps through onChange, so the caller must update its own state for the
 * switch to change.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import app.obvoto.shared.controls.SettingsToggleRow

/**
 * label, checked, enabled and onChange pass straight through to SettingsToggleRow; switchLabel
 * defaults to null and is passed unchanged as the accessibility label.
 */
@Composable
fun SyncPreferenceCard(
    label: String,
    checked: Boolean,
    labelStyle: TextStyle,
    onChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    switchLabel: String? = null,
    icon: @Composable () -> Unit,
) {
    // The color scheme is read once, so the card and the switch share it; the unchecked track uses
    // surfaceVariant, which is the same color as the card background.
    val colors = MaterialTheme.colorScheme
    Card(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 8.dp),
        shape = RoundedCornerShape(16.dp),
        colors =
            CardDefaults.cardColors(
                containerColor = colors.surfaceVariant,
            ),
    ) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon()
            // A fixed 12.dp gap separates the icon from the toggle row.
            Spacer(Modifier.width(12.dp))
            // minHeight is 52.dp when no switchLabel is given and 48.dp when one is.
            SettingsToggleRow(
                title = label,
                checked = checked,
                enabled = enabled,
                textStyle = labelStyle,
                checkedTrackColor = colors.primary,
                checkedThumbColor = colors.onPrimary,
                uncheckedTrackColor = colors.surfaceVariant,
                uncheckedThumbColor = colors.onSurfaceVariant,
                uncheckedBorderColor = colors.outline,
                minHeight = if (switchLabel == null) 52.dp else 48.dp,
                accessibilityLabel = switchLabel,
                onCheckedChange = onChange,
            )
        }
    }
}

/**
 * Only label and switchLabel come from the preference; description(peerName) builds the
 * accessibility text for the named peer.
 */
@Composable
fun SyncPeerPreferenceCard(
    preference: SyncPeerPreference,
    peerName: String,
    checked: Boolean,
    labelStyle: TextStyle,
    onChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    icon: @Composable () -> Unit,
) = SyncPreferenceCard(
    label = preference.label,
    checked = checked,
    labelStyle = labelStyle,
    onChange = onChange,
    enabled = enabled,
    switchLabel = preference.description(peerName),
    icon = icon,
)
