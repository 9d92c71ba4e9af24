package app.iso.gk.ui.offcanvas

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.activity.result.ActivityResult
import androidx.fragment.app.Fragment
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncControlEdits
import app.iso.gk.sync.SyncFolderRequests
import app.iso.gk.sync.SyncPairing
import app.iso.gk.sync.SyncService
import app.iso.gk.sync.SyncTransport
import app.iso.gk.utils.showMessage
import app.obvoto.shared.screens.SyncPage
import app.obvoto.shared.screens.SyncRequestReviewKey
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import org.json.JSONObject

// Offcanvas UI for pairing and managing sync folders.
class DeviceSyncFragment : Fragment() {

    companion object

    // Which page is showing (FOLDERS is the home page)
    private var page = SyncPage.FOLDERS

    // Folder request revisions whose dialog was already shown
    private val shownFolderRevisions = mutableSetOf<SyncRequestReviewKey>()
    private var shownFolderRequest: SyncRequestReviewKey? = null
    private var transportChanging = false
    // Peer whose source folder is being picked for a new folder pair.
    private var pickingSourcePeer: String? = null
    // Set while the receiving folder of the folder draft is being picked.
    private var pickingReceivingFolder = false
    private var incomingFolder: String? = null
    private var incomingFolderName: String? = null
    private var incomingPeer: String? = null
    private var incomingMode: String? = null
    private val handler = Handler(Looper.getMainLooper())

    // Stores the chosen transport in the config and drops any pending pairing state.
    private fun applyTransportMode(mode: SyncTransport.Mode, config: JSONObject) {
        config.put("transport", mode.name)
        config.put("defaultTransport", mode.name)
        config.remove("pairInvite")
        config.remove("pairPending")
        config.remove("pairRequest")
    }

    // Waits until every sync listener has stopped, then starts the changed connection
    // if one is available.
    private fun changeTransportReady(self: DeviceSyncFragment) {
        // Polling ends once the fragment is detached, which leaves transportChanging set.
        if (!self.isAdded) return
        if (SyncService.running || DeviceSync.isRunning() || SyncPairing.isListening()) {
            // Polls every 100 ms until the sync service, device sync and pairing listener have all
            // stopped, so the new connection never starts while an old listener is still up.
            self.handler.postDelayed({ changeTransportReady(self) }, 100)
            return
        }
        self.transportChanging = false
        self.render()
        // A restart happens only when some transport has a local address.
        if (self.connectionAvailable()) self.safely { DeviceSync.start(self.requireContext()) }
    }

    // Whether any available transport has a local address.
    private fun connectionAvailable(): Boolean = SyncTransport.availableModes.any {
        SyncTransport.address(requireContext(), it) != null
    }

    // A Bluetooth invitation needs the sender's hardware address, so the user picks it
    // from the bonded phones.
    fun connectInvitation(
        value: String,
        scanned: Boolean = false,
        confirmOnConnect: Boolean = scanned
    ) {
        // Other invitations import directly without choosing a Bluetooth peer.
        if (!SyncPairing.bluetoothInvitation(value)) {
            DeviceSync.importInvitation(requireContext(), value, confirmOnConnect = confirmOnConnect)
            return
        }
        chooseBluetoothPeer("Choose the phone that sent this invitation") {
            DeviceSync.importInvitation(requireContext(), value, it, confirmOnConnect)
        }
    }

    // Lets the user pick a bonded Bluetooth phone and passes its address to selected.
    private fun chooseBluetoothPeer(title: String, selected: (String) -> Unit) {
        val bonded = SyncTransport.bonded(requireContext())
        if (bonded.isEmpty()) {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle("Pair phones in Android first")
                .setMessage("Open Bluetooth settings on both phones, pair them, then return here and enter the obvoTo invitation. obvoTo still requires matching-code approval.")
                .setPositiveButton("Bluetooth settings") {
                    _, _ -> startActivity(Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS))
                }
                .setNegativeButton("Cancel", null)
                .show()
            return
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(title)
            .setItems(bonded.map { it.first }.toTypedArray()) { _, which ->
                safely { selected(bonded[which].second) }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // Handles the folder picker result for the draft's receiving folder, an incoming
    // folder request, or the source of a new folder pair.
    private fun handlePickerResult(self: DeviceSyncFragment, result: ActivityResult) {
        // A cancelled or failed picker yields a null path.
        val path = if (result.resultCode == Activity.RESULT_OK) {
            result.data?.getStringExtra("app.iso.gk.SOURCE_PATH")
        } else {
            null
        }
        // A pending receiving-folder pick takes precedence over incoming requests and source
        // picks. The flag is cleared even when the picker was cancelled.
        if (self.pickingReceivingFolder) {
            self.pickingReceivingFolder = false
            if (path != null) self.safely {
                val draft = self.folderDraft
                    ?: error("Reopen the folder pair before selecting its destination")
                // Only a received draft with a blank tool may get a destination folder.
                check(draft.received && draft.tool.isBlank())
                self.folderDraft = draft.copy(
                    mainFolder = File(path).canonicalPath,
                )
                self.page = SyncPage.FOLDER_EDITOR
                self.render()
            }
            return
        }
        val requestId = self.incomingFolder
        if (requestId != null) {
            val requestName = self.incomingFolderName
            val requestPeer = self.incomingPeer ?: ""
            val requestMode = self.incomingMode ?: ""
            val requestKey = SyncRequestReviewKey(requestPeer, requestId, requestMode)
            // Clearing the request fields first means a cancelled pick also forgets the request.
            self.incomingFolder = null
            self.incomingFolderName = null
            self.incomingPeer = null
            self.incomingMode = null
            // Forgetting this revision lets its dialog be shown again if the request is still
            // pending.
            self.shownFolderRevisions.remove(requestKey)
            self.shownFolderRequest = null
            if (path == null) {
                self.render()
                return
            }
            // Accepts the request only if it is still the latest revision from its peer.
            val context = self.requireContext().applicationContext
            SyncControlEdits.submit(context, {
                // The callback may run after the view is gone. A null result returns to the folder
                // list, and any other value is shown as a message.
                if (self.view != null) {
                    if (it == null) self.page = SyncPage.FOLDERS else self.requireContext().showMessage(it)
                    self.render()
                }
            }, false) {
                val current = requestKey.latestIn(self.pendingFolderRequests(DeviceSync.config(context))) {
                    folderReviewKey(it)
                }
                requestKey.requireCurrent(current?.let { folderReviewKey(it) })
                SyncFolderRequests.accept(context, requestKey.id, path, requestName, requestKey.peer, requestKey.revision)
            }
            return
        }
        // Cleared before the check, so a stale result cannot reuse the peer. A null peer means no
        // source pick was in progress.
        val sourcePeerId = self.pickingSourcePeer
        self.pickingSourcePeer = null
        if (sourcePeerId == null) return
        // Cancelling the source pick goes back to folder setup instead of creating a draft.
        if (path != null) self.newFolderDraft(sourcePeerId, path)
        else self.resumeFolderSetup()
    }
}
