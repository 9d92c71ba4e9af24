package app.iso.gk.ui.offcanvas

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncNfcPairing
import app.obvoto.shared.controls.SettingsActionRow
import app.obvoto.shared.controls.SettingsSectionHeading
import app.obvoto.shared.screens.SyncPairingCodeSection
import app.obvoto.shared.screens.SyncPairingInvitationNotice
import app.obvoto.shared.screens.SyncPairingMethod
import app.obvoto.shared.screens.SyncPairingPanel
import app.obvoto.shared.screens.SyncNfcPairingActions
import org.json.JSONObject

class DeviceSyncFragment : Fragment() {
    private var invitation: String? = null
    private var invitationCreating = false
    private var nfc: SyncNfcPairing? = null
    private var nfcConsumed = false
    private var showPairActions = false
    internal var shownPairing: String? = null
    /**
     * Must be assigned before pairingPanelContent first runs. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var pairMethod: SyncPairingMethod

    // Pairing panel content: method picker, pending-request notice and the code, QR and NFC controls.
    @Composable
    private fun pairingPanelContent(
        methods: List<Pair<SyncPairingMethod, Pair<String, String>>>,
        pairingRequest: JSONObject?,
        showConfirmation: Boolean,
        accent: Color,
        invitationShared: Boolean,
        pairing: SyncNfcPairing?,
        style: TextStyle,
        actionStyle: TextStyle,
    ) {
        SyncPairingPanel(
            methods = methods,
            selectedMethod = pairMethod,
            showActions = showPairActions,
            creating = invitationCreating,
            onSelect = { next ->
                if (!invitationCreating && pairMethod != next) {
                    // Switching is ignored while an invitation is being created, so a code in
                    // progress is not dropped. The NFC pairing is stopped and the invitation
                    // cleared, because neither carries over to the newly selected method.
                    nfc?.stop()
                    // Reset so the next NFC exchange under the new method can be consumed again.
                    nfcConsumed = false
                    invitation = null
                    pairMethod = next
                    render()
                }
            },
            sectionHeading = { label ->
                SettingsSectionHeading(
                    label,
                    actionStyle.copy(fontSize = 12.sp),
                )
            },
            footer = { },
            findNotice = {
                val findText: String? = when {
                    // A pending request takes priority over the confirmation prompt, and both take
                    // priority over the invitation notice. Without a "name" field, the text reads
                    // "Device wants to connect".
                    pairingRequest != null -> "${pairingRequest.optString("name", "Device")} wants to connect"
                    showConfirmation -> "Show confirmation code"
                    else -> null
                }
                if (findText != null) {
                    SettingsActionRow(
                        text = findText,
                        description = if (pairingRequest != null) "Compare codes and accept" else "Compare with the original phone",
                        textStyle = style.copy(fontSize = 16.sp),
                        descriptionStyle = style.copy(
                            color = accent,
                            fontSize = 12.sp
                        ),
                        iconTint = style.color,
                        iconBackground = accent.copy(alpha = 0.12f),
                        onClick = {
                            shownPairing = null
                            showPairingStep(DeviceSync.config(requireContext()))
                        },
                    )
                } else if (showPairActions || invitationShared) {
                    // Shown only when there is neither a request nor a confirmation to show.
                    SyncPairingInvitationNotice(
                        text = if (invitationShared) {
                            "Invitation shared · waiting for the other device (10-minute limit)"
                        } else {
                            "Create or scan an invitation to add a device"
                        },
                        style = style,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                    )
                }
            },
            manual = {
                ManualPairingControls(style)
            },
            qr = { active ->
                QrPairingControls(style, active)
            },
            nfc = {
                if (pairing != null) {
                    SyncNfcPairingActions(
                        getNfcMessage(),
                        pairing.supported,
                        style,
                        style.copy(fontSize = 16.sp),
                        {
                            gate {
                                // Cleared before each new invite, so a leftover consumed flag from
                                // a previous exchange does not apply to this one.
                                nfcConsumed = false
                                pairing.invite()
                            }
                        },
                        pairing::consume,
                    )
                }
            },
            hasInvitation = invitation != null,
        )
    }

    @Composable
    private fun ManualPairingControls(style: TextStyle) {
        // Both values are read once here, so the label, the enabled flags and the share actions
        // all see the same state in this composition.
        val currentInvitation = invitation
        val creating = invitationCreating
        SyncPairingCodeSection(
            if (creating) "Creating code…" else "Create code",
            style,
            style,
            creating,
            !creating,
            { safely { createInvitation() } },
            { safely { showManualEntryDialog() } },
            true,
        ) {
            createShareActions(
                invitation = currentInvitation!!,
                style = style,
            )
        }
    }
}
