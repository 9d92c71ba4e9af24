/*
 * Turns sync-peer connection state into user-facing text and draws the connection controls. The
 * message function picks one status string by precedence. SyncConnectionFeedback shows that text
 * so screen readers announce each change. SyncDeviceConnectionActions pairs a refresh action,
 * locked while a check runs, with a round indicator whose border colour and spoken description
 * follow the online flag.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import app.obvoto.shared.controls.HeaderAction

/**
 * Cases are checked in order, so connected beats checking, and the countdown shows only when
 * neither is true; e.g. (false, false, 5) gives the "retrying in 5 seconds" text, while 0 or a
 * negative value falls to the plain prompt.
 */
fun syncPeerConnectionFeedback(
    connected: Boolean,
    checking: Boolean,
    retrySeconds: Long = 0L,
): String =
    when {
        connected -> "Connected · ready to sync"
        checking -> "Connecting… Keep obvoTo open on both devices"
        retrySeconds > 0L ->
            "Not connected · retrying in $retrySeconds seconds. Tap Refresh to retry now."

        else -> "Not connected · tap Refresh to connect"
    }

@Composable
fun SyncConnectionFeedback(
    text: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
) {
    // A polite live region makes accessibility services announce new text without cutting off
    // speech already in progress.
    BasicText(
        text = text,
        modifier = modifier.semantics { liveRegion = LiveRegionMode.Polite },
        style = style,
    )
}

@Composable
fun SyncDeviceConnectionActions(
    online: Boolean,
    checking: Boolean,
    statusLabel: String,
    refreshLabel: String,
    onRefresh: () -> Unit,
    refreshIcon: @Composable () -> Unit,
    statusIcon: @Composable (Color) -> Unit,
    indicatorModifier: Modifier = Modifier,
) {
    // While checking, the label changes and the action is disabled, so onRefresh cannot fire again
    // during an attempt.
    HeaderAction(
        label = if (checking) "Connecting to device" else refreshLabel,
        onClick = onRefresh,
        enabled = !checking,
        icon = refreshIcon,
    )
    SyncDeviceConnectionIndicator(
        online = online,
        label = statusLabel,
        modifier = indicatorModifier,
        icon = statusIcon,
    )
}

@Composable
fun SyncDeviceConnectionIndicator(
    online: Boolean,
    label: String,
    modifier: Modifier = Modifier,
    icon: @Composable (Color) -> Unit,
) {
    // The icon receives this same colour, so its tint matches the border.
    val color = if (online) Color(0xFF46B464) else Color(0xFFDC5555)
    Box(
        modifier = modifier
            .size(24.dp)
            .border(width = 1.dp, color = color, shape = CircleShape)
            .semantics {
                // With label "Device" and online false, this reads "Device: Not connected".
                contentDescription = "$label: ${if (online) "Connected" else "Not connected"}"
            },
        contentAlignment = Alignment.Center,
    ) {
        icon(color)
    }
}
