package app.iso.gk.ui.offcanvas

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.core.view.doOnLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncDeviceCapacity
import app.iso.gk.sync.SyncEncryptionIdentity
import app.iso.gk.sync.SyncLimits
import app.iso.gk.sync.SyncNfcPairing
import app.iso.gk.sync.SyncStore
import app.iso.gk.utils.showMessage
import app.obvoto.shared.screens.SyncConnectionVerification
import app.obvoto.shared.screens.SyncPairedDevicesHeading
import app.obvoto.shared.screens.SyncPairingMethod
import app.obvoto.shared.screens.SyncPeerSwitch
import com.google.android.material.color.MaterialColors
import kotlinx.coroutines.launch
import org.json.JSONObject

class DeviceSyncFragment : Fragment() {
    private var showPairActions = false
    private var pairMethod: SyncPairingMethod? = null
    private var revealPairingOnLayout = false
    private var nfc: SyncNfcPairing? = null
    private var nfcConsumed = false
    private val handler = Handler(Looper.getMainLooper())

    private fun addDevice(devices: List<JSONObject>) {
        val fragment = this@DeviceSyncFragment
        val deviceLimit = SyncLimits.currentDeviceLimit()
        when (SyncDeviceCapacity.addAction(devices.size, deviceLimit)) {
            SyncDeviceCapacity.AddAction.PAIR -> {
                // The add action toggles the pairing panel: opening it asks the next render to
                // scroll it into view, and closing it stops any running NFC session.
                fragment.showPairActions = !fragment.showPairActions
                fragment.revealPairingOnLayout = fragment.showPairActions
                if (!fragment.showPairActions) fragment.nfc?.stop()
                fragment.render()
            }
            SyncDeviceCapacity.AddAction.UPGRADE -> fragment.pro()
            SyncDeviceCapacity.AddAction.FULL -> fragment.render()
        }
    }

    @Composable
    private fun PairedDevicesHeading(
        devices: List<JSONObject>,
        deviceLimit: Int,
        label: TextStyle,
        command: TextStyle,
        onHeadingAction: () -> Unit,
    ) {
        SyncPairedDevicesHeading(
            devices.size,
            deviceLimit,
            label,
            command,
            Modifier,
            { addDevice(devices) },
            onHeadingAction,
        )
    }

    @Composable
    private fun PeerSwitch(
        name: String?,
        enabled: Boolean,
        updating: MutableState<Boolean>,
        locked: Boolean,
        peer: String?,
    ) {
        // name and peer must be non-null here, or `!!` throws. The switch stays disabled while an
        // update is in flight or the peer is locked.
        SyncPeerSwitch(
            name!!,
            enabled,
            !updating.value && !locked,
        ) { checked ->
            updating.value = true
            DeviceSync.setPeerEnabled(requireContext(), peer!!, checked) { error ->
                updating.value = false
                // The callback can arrive after the fragment is detached, when requireContext()
                // would throw, so the message and re-render happen only while it is added.
                if (isAdded) {
                    if (error != null) requireContext().showMessage(error)
                    render()
                }
            }
        }
    }

    private fun renamePeer(peer: String, name: String?) {
        renameDevice(peer, name!!)
    }

    /** Derives the code both devices show to confirm the pairing; the decoded key is wiped afterwards. */
    private fun verificationCode(device: JSONObject, status: JSONObject): String? =
        runCatching {
            val key = SyncStore.decode(device.getString("key"))
            try {
                SyncEncryptionIdentity.verificationCode(
                    key!!,
                    status.getString("pushDeviceId"),
                    device.getString("deviceId"),
                )
            } finally {
                // The decoded key is zeroed even when deriving the code throws. Any failure, such
                // as a missing field or a key that cannot be decoded, ends in runCatching and
                // yields null instead of a code.
                key!!.fill(0)
            }
        }.getOrNull()

    @Composable
    private fun ConnectionVerification(style: TextStyle, color: Color, code: Lazy<String?>) {
        SyncConnectionVerification(
            code.value,
            style.copy(color = color),
            Modifier.padding(horizontal = 12.dp),
        )
    }

    private fun showPairingMethods() {
        pairMethod = null
        // pairMethod is already cleared, so value = false only stops NFC and clears paired-device
        // events.
        stopPairingMethod(value = false)
        render()
    }

    private fun showPairingMethod(m: SyncPairingMethod) {
        pairMethod = m
        // Choosing NFC keeps its session alive. Any other method stops NFC and clears pending
        // paired-device events.
        if (m != SyncPairingMethod.NFC) stopPairingMethod(value = false)

        render()
    }

    private fun stopPairingMethod(value: Boolean = true) {
        if (value) pairMethod = null
        nfc?.stop()
        // Events are kept while NFC is still the selected method. This holds when the caller
        // passed value = false with NFC chosen.
        if (pairMethod != SyncPairingMethod.NFC) viewModel.clearPairedDeviceEvents()
    }

    private fun pairingPanel(menu: GroupedMenuUi, status: JSONObject, waiting: Boolean) {
        // A pending pairing counts only until the other side confirms it.
        val pending = status.optJSONObject("pairPending")?.takeUnless { it.optBoolean("confirmed") }
        val requested = status.optJSONObject("pairRequest") != null
        val pairing =
            if (
                showPairActions &&
                pairMethod == SyncPairingMethod.NFC
            ) {
                // An NFC controller is built only when the actions are shown and NFC is the chosen
                // method.
                nfcController()
            } else {
                null
            }
        val secondary =
            Color(
                MaterialColors.getColor(
                    menu.column,
                    android.R.attr.textColorSecondary,
                ),
            )
        val methods = SyncPairingMethod.available(true, true)
        val content =
            pairControlHost { style, action ->
                GallerySyncDeviceSyncScreen(
                    devices = emptyList(),
                    deviceLimit = 1,
                    state =
                        GallerySyncDeviceSyncState(
                            unsupportedText = getString(R.string.sync_unavailable),
                            showAdd = false,
                            showHeading = false,
                            pairing =
                                GallerySyncPairingState(
                                    showActions = showPairActions,
                                    availableMethods = methods,
                                    method = pairMethod,
                                    nfcSession = pairing,
                                    waiting = waiting,
                                    pendingPairing = pending,
                                    pairRequested = requested,
                                    codeStyle = style,
                                    actionStyle = action,
                                    secondaryColor = secondary,
                                ),
                            onPairingMethod = { showPairingMethods() },
                            onSelectPairingMethod = { selected ->
                                showPairingMethod(selected)
                            },
                            onStartQrPairing = {
                                stopPairingMethod(value = false)
                                viewModel.startQrPairing(method = SyncPairingMethod.QR)
                                render()
                            },
                            onRandomPairingCode = {
                                stopPairingMethod(value = false)
                                viewModel.setPairCode(SyncQrPairing.randomCode())
                            },
                            onShareNfc = { nfcController().send() },
                            onJoinNfc = {
                                if (nfcAvailable() && !nfcBusy()) {
                                    viewModel.startPairedDeviceNfc()
                                    val controller = nfcController()
                                    lifecycleScope.launch {
                                        // A failed receive, or an exception while applying the
                                        // pairing, resets the method and suppresses the scroll on
                                        // the next render.
                                        val joined =
                                            if (controller.receive()) {
                                                runCatching { viewModel.applyPendingQrPairing() }.isSuccess
                                            } else {
                                                false
                                            }
                                        if (!joined) {
                                            stopPairingMethod()
                                            revealPairingOnLayout = false
                                            render()
                                        }
                                    }
                                }
                            },
                            onCancelPairing = {
                                stopPairingMethod()
                                render()
                            },
                            onCodeEdited = { text -> viewModel.setPairCode(text) },
                            onPairCode = { viewModel.applyPairingCode() },
                        ),
                    secondaryColor = secondary,
                )
            }
        menu.column.addView(
            content,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
        // The scroll waits for layout and then one more post, so it measures the finished layout
        // of the newly added view.
        if (revealPairingOnLayout) {
            content.doOnLayout {
                content.post {
                    scrollPairingIntoView(content, menu)
                }
            }
        }
        if (pairing != null) {
            // Receiving is deferred until this render returns. The state is checked again because
            // the fragment may pause, the method may change, or NFC may be consumed before the
            // post runs.
            handler.post {
                if (
                    isAdded &&
                    isResumed &&
                    pairMethod == SyncPairingMethod.NFC &&
                    showPairActions &&
                    !nfcConsumed
                ) {
                    pairing.receive()
                }
            }
        }
    }

    private fun scrollPairingIntoView(content: View, menu: GroupedMenuUi) {
        if (!revealPairingOnLayout) return
        // If layout is still pending, the flag stays set so a later render can retry.
        if (!content.isLaidOut || content.isLayoutRequested) return
        // The flag is cleared before scrolling so each reveal scrolls once.
        revealPairingOnLayout = false
        val margin = resources.getDimensionPixelSize(R.dimen.menu_pairing_top_margin)
        // The rectangle is widened by the margin above and below. For example, a height of 400 and
        // a margin of 16 gives -16..416, and false lets the scroll animate.
        content.requestRectangleOnScreen(
            Rect(0, -margin, 0, content.height + margin),
            false,
        )
    }

    companion object
}
