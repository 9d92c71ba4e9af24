package app.iso.gk.ui.offcanvas

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.res.ColorStateList
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.fragment.app.Fragment
import app.iso.gk.R
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncNfcPairing
import app.iso.gk.sync.SyncPairing
import app.iso.gk.sync.SyncPairingWait
import app.iso.gk.sync.SyncUnpair
import app.iso.gk.ui.openSharedDialog
import app.iso.gk.ui.showSharedDialog
import app.iso.gk.utils.DuplicateScanCompletion
import app.obvoto.shared.screens.SyncPairApproval
import app.obvoto.shared.screens.SyncPairApprovalDialog
import app.obvoto.shared.screens.SyncPairingConnectionProgress
import app.obvoto.shared.screens.SyncPairingMethod
import app.obvoto.shared.screens.SyncSavedPairingRemovalConfirmation
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.json.JSONObject

class DeviceSyncFragment : Fragment() {

    private val handler = Handler(Looper.getMainLooper())

    private var shownPairing: String? = null
    private var pairingDialog: AlertDialog? = null
    private var nfc: SyncNfcPairing? = null
    private var nfcConsumed = false
    private var pairMethod: SyncPairingMethod? = null
    private var closePairApproval: (() -> Boolean)? = null

    private val joiningMessage: MutableState<String> = mutableStateOf("")
    private val joiningProgress: MutableState<Boolean> = mutableStateOf(false)

    private fun updateJoiningMessage() {
        val j = SyncPairing.joining.value ?: return
        val now = System.currentTimeMillis()
        val remaining = SyncPairingWait.seconds(j.deadline, now)
        joiningMessage.value = j.failure ?: run {
            // A zero remaining time means the deadline has passed. The spinner is also turned off
            // below.
            if (remaining == 0L) {
                "Invitation expired. Waiting for the current connection attempt to close…"
            } else {
                // For example, 125 seconds left shows "2:05 remaining".
                val timeStatus =
                    "${remaining / 60}:${"${remaining % 60}".padStart(2, '0')} remaining"
                val waitStatus = if (j.attempt > 1) {
                    "Retrying connection automatically…"
                } else {
                    "Contacting the sending device…"
                }
                "$timeStatus\n\n$waitStatus\n\nKeep obvoTo open on both devices. The matching-code confirmation will appear automatically once connected."
            }
        }
        // The spinner runs only while there is no failure and time remains.
        joiningProgress.value = j.failure == null && remaining > 0L
        // The title is set once when the dialog is built, so a later failure has to retitle it
        // here.
        if (j.failure != null) pairingDialog?.setTitle("Pairing needs attention")
    }

    private fun showPairingStep(cfg: JSONObject) {
        SyncPairing.joining.value?.let { j ->
            val dialogKey = "connecting:${j.id}"
            // The dialog is built once per join id. Later calls only refresh the message through
            // the update call below.
            if (shownPairing != dialogKey) {
                dismissPairingDialog()
                shownPairing = dialogKey
                updateJoiningMessage()
                val content = pairingDialogBody { style ->
                    SyncPairingConnectionProgress(
                        message = joiningMessage.value,
                        showProgress = joiningProgress.value,
                        style,
                    )
                }
                pairingDialog = MaterialAlertDialogBuilder(requireContext())
                    .setTitle(
                        if (j.failure != null) "Pairing needs attention" else "Connecting to ${j.name}"
                    )
                    .setView(content)
                    .setNegativeButton("Cancel") { _, _ ->
                        SyncPairing.cancelJoining(requireContext())
                    }
                    .setCancelable(false)
                    .show()
                // Refresh the countdown every second while this dialog is the one shown.
                handler.post(object : Runnable {
                    override fun run() {
                        // Each new dialog key posts its own ticker, so an older ticker stops here
                        // once its key is replaced or the fragment is detached, and no duplicate
                        // loops keep running.
                        if (!isAdded || shownPairing != dialogKey) return
                        updateJoiningMessage()
                        handler.postDelayed(this, 1000)
                    }
                })
            }
            updateJoiningMessage()
            return
        }
        // A pending pairing that is already confirmed counts as absent, so an outgoing request, if
        // any, is shown instead.
        val pending = cfg.optJSONObject("pairPending")?.takeIf { !it.optBoolean("confirmed") }
        val request = cfg.optJSONObject("pairRequest")
        // Under NFC, the first pending or requested pairing ends NFC reading, so the same tag is
        // not handled again.
        if (pairMethod == SyncPairingMethod.NFC && (pending != null || request != null)) {
            nfcConsumed = true
            nfc?.stop()
        }
        // The acceptance flag is part of the key, so the dialog is rebuilt when the other side
        // accepts. For example, key "K" with the flag false gives "enter:Kfalse", which becomes
        // "enter:Ktrue".
        val key = when {
            pending?.takeIf { !it.optBoolean("confirmed") } != null -> {
                "enter:${pending.optString("key")}${pending.optBoolean("receiverAccepted")}"
            }
            request != null -> "copy:${request.optString("key")}${request.optBoolean("accepted")}"
            else -> null
        }
        // With nothing to show, the key is cleared so that the next request opens a new dialog,
        // even if its key matches the old one.
        if (key == null) {
            dismissPairingDialog()
            shownPairing = null
            return
        }
        if (shownPairing == key) return
        dismissPairingDialog()
        shownPairing = key
        val incoming = pending != null
        // The key is non-null only when pending or request exists, so request is set whenever
        // pending is null.
        val payload = pending ?: checkNotNull(request)
        // Incoming pairings read the invite from the top-level config. Outgoing ones read it from
        // the request itself.
        val invite = if (incoming) cfg.getJSONObject("pairInvite") else payload.getJSONObject("invite")
        val approval = SyncPairApproval.current(
            incoming,
            payload.optBoolean(if (incoming) "receiverAccepted" else "accepted"),
        )
        val title = if (incoming) {
            payload.getString("name")
        } else {
            invite.getString("name")
        }
        val code = payload.getString("code")
        val details = buildList {
            if (incoming) {
                val scannerKind = if (invite.optBoolean("scannerCloud")) "Cloud" else "Node"
                add("$scannerKind: ${payload.getString("name")}\n${payload.getString("receiverDeviceId")}")
                add(
                    "This device: ${DeviceSync.deviceName(requireContext())}\n" +
                        invite.getString("senderDeviceId")
                )
            } else {
                add("Sender: ${invite.getString("name")}\n${invite.getString("senderDeviceId")}")
                add(
                    "This device: ${DeviceSync.deviceName(requireContext())}\n" +
                        payload.getString("receiverDeviceId")
                )
            }
        }
        val context = requireContext()
        closePairApproval = openSharedDialog(
            requireActivity(),
            viewLifecycleOwner,
            "sync.pair.approve",
        ) { closeDialog ->
            val onApprove: suspend () -> Unit = remember(
                incoming,
                context,
                code,
                payload,
                closeDialog,
                this@DeviceSyncFragment,
            ) {
                suspend { pairingApprovalAction(closeDialog, incoming, context, code, payload) }
            }
            // Only the outgoing side offers copying the confirmation code.
            val onCopy: (() -> Unit)? = if (incoming) {
                null
            } else {
                remember(code, context) {
                    {
                        val clip = ClipData.newPlainText("obvoTo confirmation code", code)
                        // EXTRA_IS_SENSITIVE exists from API 33. It asks the system to hide the
                        // code in clipboard previews.
                        if (Build.VERSION.SDK_INT >= 33) {
                            clip.description.extras =
                                PersistableBundle()
                                    .apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
                        }
                        context.getSystemService(ClipboardManager::class.java).setPrimaryClip(clip)
                        DuplicateScanCompletion.success(
                            "Confirmation code copied",
                            "Compare it on the other phone",
                        )
                    }
                }
            }
            SyncPairApprovalDialog(
                title = title,
                code = code,
                details = details,
                approval = approval,
                onDismiss = { closeDialog() },
                onApprove = onApprove,
                onCopyCode = onCopy,
            )
        }
    }

    private fun confirmDeviceRemoval(id: String, name: String) {
        showSharedDialog(
            requireActivity(),
            viewLifecycleOwner,
            "sync-remove-pairing",
        ) { close ->
            SyncSavedPairingRemovalConfirmation(
                deviceName = name,
                onDismiss = { close() },
                onConfirm = {
                    if (close()) safely { SyncUnpair.removeSaved(requireContext(), id) }
                },
            )
        }
    }

    private fun reorderHandle(m: GroupedMenuUi) =
        ImageButton(requireContext()).apply {
            setImageResource(R.drawable.ic_drag_handle)
            contentDescription = "Drag to reorder"
            background = null
            imageTintList = ColorStateList.valueOf(
                MaterialColors
                    .getColor(m.column, android.R.attr.textColorPrimary)
            )
        }

    companion object
}
