package app.iso.gk.ui.offcanvas

import android.content.res.ColorStateList
import android.os.SystemClock
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.Fragment
import app.iso.gk.R
import app.iso.gk.sync.SyncPairing
import app.iso.gk.ui.showSharedDialog
import app.obvoto.shared.screens.SyncConnectedDeviceRow
import app.obvoto.shared.screens.SyncDeviceAction
import app.obvoto.shared.screens.SyncDeviceRenameDialog
import app.obvoto.shared.screens.syncPeerConnectionFeedback

class DeviceSyncFragment : Fragment() {
    private var localConnectionRow: DeviceConnectionRow? = null
    private val peerConnectionRows = mutableMapOf<String, DeviceConnectionRow>()

    /** Text style taken from a TextView's color, size and typeface. */
    private fun deviceRowTextStyle(density: Density, view: TextView): TextStyle = TextStyle(
        color = Color(view.currentTextColor),
        fontSize = with(density) { view.textSize.toSp() },
        fontFamily = FontFamily(view.typeface),
    )

    /**
     * Dims the icon to 38% alpha while a check is running.
     */
    private fun tintIcon(accent: Color, row: DeviceConnectionRow, iconView: ImageView) {
        iconView.imageTintList = ColorStateList.valueOf(
            accent.copy(alpha = if (row.checking.value) 0.38f else 1f).toArgb(),
        )
    }

    @Composable
    private fun deviceRowContent(
        iconView: ImageView,
        row: DeviceConnectionRow,
        label: String,
        kicker: String,
        accent: Color,
        onRename: (() -> Unit)?,
        titleView: TextView,
        detailView: TextView,
        actions: List<SyncDeviceAction>,
        footer: @Composable () -> Unit,
    ) {
        val density = LocalDensity.current
        val titleStyle = deviceRowTextStyle(density, titleView)
        val detailStyle = deviceRowTextStyle(density, detailView)
        // Reading through delegates subscribes this composable to the row's state, so changes
        // recompose it.
        val connected by row.connected
        val checking by row.checking
        val feedback by row.feedback
        // onRefresh sets checking and a feedback text first, which makes the later
        // updateIndicators call recompute the local row's text; peer rows are then overwritten
        // from SyncPairing status.
        SyncConnectedDeviceRow(
            title = label,
            subtitle = kicker,
            titleStyle = titleStyle,
            subtitleStyle = detailStyle,
            connected = connected,
            checking = checking,
            successLabel = if (kicker == "This device") "This device" else "Paired device",
            refreshDescription = "Refresh connection",
            onRefresh = {
                row.checking.value = true
                row.feedback.value = "Connecting… Checking connection"
                updateIndicators()
            },
            icon = {
                AndroidView(
                    factory = { iconView },
                    modifier = Modifier.size(width = 40.dp, height = 44.dp),
                )
            },
            iconContent = {
                AndroidView(
                    factory = { context ->
                        ImageView(context).apply {
                            setImageResource(android.R.drawable.ic_popup_sync)
                            // Decorative icon, hidden from accessibility services.
                            importantForAccessibility =
                                android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO
                        }
                    },
                    modifier = Modifier.size(24.dp),
                    update = { view -> tintIcon(accent, row, view) },
                )
            },
            statusIndicator = {
                Box(
                    Modifier
                        .size(10.dp)
                        .background(if (row.connected.value) Color.Green else Color.Red, CircleShape),
                )
            },
            actions = actions,
            feedback = feedback,
            trailingContent = if (onRename == null) null else {
                {
                    // Shown only when a rename handler is given.
                    AndroidView(
                        factory = { context ->
                            ImageButton(context).apply {
                                setImageResource(R.drawable.ic_edit)
                                contentDescription = "Rename " + label
                                // Removes the default button background so only the tinted icon
                                // shows.
                                background = null
                                setImageTintList(ColorStateList.valueOf(accent.toArgb()))
                                // The button is built once in factory, so its description and
                                // click handler keep the label and handler from that moment.
                                setOnClickListener { onRename() }
                            }
                        },
                        modifier = Modifier.size(44.dp),
                    )
                }
            },
            modifier = Modifier.padding(start = 4.dp),
            details = {
                AndroidView(
                    factory = { row.details },
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            footer = footer,
        )
    }

    /** Rename dialog for one paired device. */
    private fun renameDevice(peer: String, currentName: String) {
        // Captured up front so the dialog callbacks never call requireContext, which throws once
        // the fragment is detached.
        val appContext = requireContext()
        val lifecycleOwner = viewLifecycleOwner
        showSharedDialog(requireActivity(), lifecycleOwner, "sync.rename.device") { close ->
            SyncDeviceRenameDialog(
                currentName = currentName,
                onDismiss = { close() },
                onRename = { name ->
                    val trimmedName = name.trim()
                    SyncPairing.rename(appContext, peer, trimmedName)
                    android.widget.Toast.makeText(
                        appContext,
                        R.string.settings_sync_renamed,
                        android.widget.Toast.LENGTH_SHORT,
                    ).show()
                },
            )
        }
    }

    private fun updateIndicators() {
        val available = connectionAvailable()
        localConnectionRow?.run {
            connected.value = available
            // Only a row that already has feedback text gets it replaced; a null feedback stays
            // null. The branches are checked in order, so no network wins over everything and a
            // peer still checking wins over a disconnected one.
            if (feedback.value != null) feedback.value = when {
                !available -> "No network connection"
                peerConnectionRows.keys.any { SyncPairing.connectionStatus(it).checking } ->
                    "Connecting… Checking paired devices"
                peerConnectionRows.isEmpty() -> "Network available · add a device to pair"
                peerConnectionRows.keys.any { !SyncPairing.connectionStatus(it).connected } ->
                    "Network available · see each device’s connection status below"
                else -> "Paired devices connected"
            }
        }
        // Read once so every peer's retry countdown uses the same reference time.
        val now = SystemClock.elapsedRealtime()
        peerConnectionRows.forEach { (peer, row) ->
            row.connected.value = SyncPairing.online.value?.get(peer) == true
            val status = SyncPairing.connectionStatus(peer)
            row.checking.value = status.checking
            // Rounds the remaining wait up to whole seconds, so 1500 ms left shows 2, exactly 1000
            // ms shows 1, and a retryAt at or before now shows 0.
            val retrySeconds = if (status.retryAt > now) (status.retryAt - now + 999) / 1_000L else 0L
            row.feedback.value = syncPeerConnectionFeedback(
                status.connected, status.checking, retrySeconds,
            )
        }
    }

}
