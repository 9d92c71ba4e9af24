package app.iso.gk.ui.offcanvas

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.iso.gk.billing.ProAccounts
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.QuickTapNfc
import app.iso.gk.sync.SyncActivity
import app.iso.gk.sync.SyncInvitationPreview
import app.iso.gk.sync.SyncNfcPairing
import app.iso.gk.sync.SyncPairing
import app.iso.gk.sync.SyncPreferences
import app.iso.gk.sync.SyncService
import app.iso.gk.sync.SyncTransport
import app.obvoto.shared.screens.SyncInvitationConnectDialog
import app.obvoto.shared.screens.SyncPage
import app.obvoto.shared.screens.SyncPairingMethod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import kotlin.Pair

/**
 * Paired with generateInvitation, invitationCreating and waitingForNoticePermission let only one
 * invitation request run at a time.
 */
class DeviceSyncFragment : Fragment() {
    private var page = SyncPage.FOLDERS
    private val folderProgress = mutableMapOf<Pair<String, String>, FolderProgressViews>()
    private val directions = mutableListOf<DirectionView>()
    private var showPairActions = false
    private var pairMethod: SyncPairingMethod? = null
    private val nfcMessageState = mutableStateOf("")
    private var nfcMessage: String
        get() = nfcMessageState.value
        set(value) {
            nfcMessageState.value = value
        }
    private var nfc: SyncNfcPairing? = null
    private val pairNoticePermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { onNoticePermission(it) }
    /**
     * Null means no notification prompt is pending; otherwise it holds the includeCloud choice to
     * use once the prompt returns.
     */
    private var waitingForNoticePermission: Boolean? = null
    private var invitation: String? = null
    private var invitationCreating = false
    private var nfcConsumed = false
    private var transportChanging = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 500 ms while the view exists; onPause removes it, and it stops on its
     * own once the fragment is detached.
     */
    private val refresh = object : Runnable {
        override fun run() {
            if (!isAdded || view == null) return
            updateFolderProgress(SyncActivity.current)
            render()
            handler.postDelayed(this, 500L)
        }
    }
    private val bluetoothPermissions = if (Build.VERSION.SDK_INT >= 31) arrayOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.BLUETOOTH_ADVERTISE
    ) else emptyArray()
    private val bluetoothPermission = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        bluetoothPermissionResult(result)
    }

    @Composable
    private fun showInvitationDialogContent(
        endpoint: String,
        preview: SyncInvitationPreview,
        onDone: () -> Unit
    ) {
        // Keyed on the SyncPairing object, so the same function reference is kept across
        // recompositions.
        val pair = remember(SyncPairing) { SyncPairing::invitationName }
        val connect: suspend (String, Boolean) -> Boolean = remember(this, preview) {
            { code, _ ->
                connectInvitation(code, silent = true)
                // The dialog always gets true back, whatever connectInvitation does.
                true
            }
        }
        val done = remember(onDone) { { onDone() } }
        SyncInvitationConnectDialog(endpoint, preview, pair, connect, done)
    }

    private fun nfcController(): SyncNfcPairing {
        // Created once and cached, so onResume and onPause act on the same pairing instance.
        return nfc ?: SyncNfcPairing(
            requireActivity(),
            { nfcMessage = it },
            { value ->
                nfcConsumed = true
                safely {
                    // Values with the "JGS2:" prefix are treated as invitations; anything else
                    // goes to QuickTapNfc.
                    if (value.startsWith("JGS2:")) {
                        SyncPairing.invitationName(value)
                        connectInvitation(value)
                    } else QuickTapNfc.receive(requireActivity(), value)
                }
            }
        ).also { nfc = it }
    }

    // Failures while refreshing the account are ignored; cancellation still propagates.
    private suspend fun refreshPairingAccess() {
        try {
            ProAccounts.refreshNow()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }
    }

    private fun onNoticePermission(granted: Boolean) {
        // A result with nothing pending is ignored. The invitation is created whether or not the
        // permission was granted.
        val included = waitingForNoticePermission ?: return
        waitingForNoticePermission = null
        if (!isAdded || view == null) return
        generateInvitation(included)
    }

    private fun createInvitation(includeCloud: Boolean = false) {
        if (invitationCreating || waitingForNoticePermission != null) return
        val app = requireContext()
        val prompt = requireContext().getSharedPreferences("pairing-notifications", Context.MODE_PRIVATE)
        // The notification prompt is shown only on Android 13+, only when sync is not hidden, and
        // at most once, because the "asked" flag is stored before launching.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
            !SyncPreferences.hidden(app) &&
            ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED &&
            !prompt.getBoolean("asked", false)
        ) {
            prompt.edit().putBoolean("asked", true).apply()
            waitingForNoticePermission = includeCloud
            pairNoticePermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        generateInvitation(includeCloud)
    }

    private fun generateInvitation(includeCloud: Boolean) {
        if (invitationCreating) return
        val app = requireContext().applicationContext
        invitationCreating = true
        // The old code is cleared and the screen redrawn before the background work, so a stale
        // invitation is never shown while a new one is created.
        invitation = null
        render()
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val code = withContext(Dispatchers.IO) {
                    SyncPairing.create(app, includeCloud)
                }
                if (isAdded && view != null) invitation = code
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (isAdded && view != null) safely { throw e }
            } finally {
                invitationCreating = false
                if (isAdded && view != null) render()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        DeviceSync.whenReady(requireContext()) {
            // whenReady may call back after the fragment has paused, so the callback does nothing
            // unless the fragment is still resumed.
            if (!isAdded || !isResumed) return@whenReady
            if (pairMethod == SyncPairingMethod.NFC && showPairActions &&
                page == SyncPage.DEVICES && !nfcConsumed
            ) {
                handler.post { nfcController().receive() }
            }
            updateFolderProgress(SyncActivity.current)
            handler.post(refresh)
            if (DeviceSync.enabled(requireContext())) safely { DeviceSync.start(requireContext()) }
        }
    }

    override fun onPause() {
        nfc?.stop()
        directions.forEach { it.view.stop() }
        folderProgress.values.forEach { it.progress.direction?.stop() }
        // An invitation does not survive a pause; a new one must be created after resuming.
        invitation = null
        handler.removeCallbacks(refresh)
        super.onPause()
    }

    private fun bluetoothPermissionResult(result: Map<String, Boolean>) {
        val denied = bluetoothPermissions.any { permission ->
            result[permission] != true &&
                requireContext().checkSelfPermission(permission) !=
                PackageManager.PERMISSION_GRANTED
        }
        if (denied) {
            render()
        } else safely { changeTransport(SyncTransport.Mode.BLUETOOTH) }
    }

    private fun changeTransport(mode: SyncTransport.Mode) {
        if (mode == SyncTransport.Mode.BLUETOOTH && Build.VERSION.SDK_INT >= 31 &&
            bluetoothPermissions.any {
                requireContext().checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
            }
        ) {
            bluetoothPermission.launch(bluetoothPermissions)
            return
        }
        // Throws while a transfer is running; the caller at bluetoothPermissionResult wraps this
        // call in safely.
        check(!DeviceSync.isTransferring()) { "Wait until the current sync finishes" }
        val saved = requireContext()
        // If the mode is unchanged, the default is still written but sync is not restarted.
        if (SyncTransport.mode(saved) == mode) {
            DeviceSync.configure(saved) { it.put("defaultTransport", mode.name) }
            render()
            return
        }
        transportChanging = true
        // Sync and its service are stopped before the new transport is saved, and peers found over
        // the old transport are cleared.
        DeviceSync.stop()
        requireContext().stopService(Intent(requireContext(), SyncService::class.java))
        DeviceSync.configure(saved) {
            it.put("defaultTransport", mode.name)
        }
        invitation = null
        SyncPairing.online.value = emptyMap()
        handler.postDelayed({
            if (!isAdded || view == null) return@postDelayed
            transportChanging = false
            render()
        }, 100L)
    }
}
