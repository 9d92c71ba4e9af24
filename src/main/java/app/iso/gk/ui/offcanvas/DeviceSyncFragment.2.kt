package app.iso.gk.ui.offcanvas

import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.ViewTreeSavedStateRegistryOwner
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncActivity
import app.iso.gk.sync.SyncFolders
import app.iso.gk.sync.SyncInvitationPreview
import app.iso.gk.sync.SyncPairing
import app.iso.gk.sync.SyncPush
import app.iso.gk.sync.SyncTransferDirection
import app.iso.gk.ui.InlineFolderReorder
import app.iso.gk.ui.SharedSyncProgressView
import app.iso.gk.ui.showSharedDialog
import app.iso.gk.utils.QrCodeUtils
import app.obvoto.shared.screens.SyncFolderProgressSample
import app.obvoto.shared.screens.SyncPage
import app.obvoto.shared.screens.SyncRunTarget
import app.obvoto.shared.screens.syncFolderProgressState
import app.obvoto.shared.screens.syncRunCommand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class DeviceSyncFragment : Fragment() {

    private var page: SyncPage = SyncPage.FOLDERS
    var folderReorder: InlineFolderReorder? = null
        private set
    private var renderedActivePair: Pair<String, String>? = null
    private val fileRows = mutableListOf<FileRow>()
    private val folderProgress = mutableMapOf<Pair<String, String>, FolderProgressViews>()
    private val folderRunControls = mutableListOf<FolderRunControl>()
    private val directions = mutableListOf<DirectionView>()

    private fun updateFolderProgress(state: SyncActivity.State) {
        // Rebuild the whole page only when the active peer/folder pair changes, and never
        // mid-drag, because render() would tear down the row being dragged. Returning skips the
        // incremental updates below, since render() builds fresh views.
        if (page == SyncPage.FOLDERS &&
            renderedActivePair != activePair(state) &&
            !(folderReorder?.isDragging() ?: false)
        ) {
            renderedActivePair = activePair(state)
            render()
            return
        }
        fileRows.forEach { row ->
            val trace = state.fileTrace?.takeIf {
                state.peerId == row.peer && state.folderId == row.folder &&
                    (it.sourceLocal == row.local || it.destinationLocal == row.local)
            }
            row.view.bind(trace, trace != null && trace.sourceLocal == row.local)
        }
        directions.forEach {
            val live = running(state, it.peer, it.folder) &&
                setOf("send", "receive").contains(state.transferDirection)
            // While live, a local endpoint sends on "send" and a remote one sends on "receive".
            // Otherwise the stored sender stays.
            val sender = if (live) {
                if (it.local) state.transferDirection == "send" else state.transferDirection != "send"
            } else it.sender
            // Animate only on the local side, and only while the fragment is resumed.
            it.view.bind(sender, live && it.local && isResumed)
        }
        // Null pending requests count as none.
        val requests = (SyncPush.pendingRequests.value ?: emptySet()).map {
            SyncRunTarget(it.peerId, it.mappingId)
        }
        val selected = folderRunTarget(state)
        val transferring = state.active || DeviceSync.isTransferring()
        folderRunControls.forEach {
            // The previous onClick is passed through so recomputing the command keeps the same
            // handler.
            it.command.value = syncRunCommand(
                target = it.target,
                label = it.name,
                idle = it.canRun,
                active = selected,
                requests = requests,
                transferring = transferring,
                run = it.command.value.onClick
            )
        }
        folderProgress.forEach { (key, widget) ->
            val applies = state.folderId == key.second && state.peerId == key.first &&
                (!widget.compact || state.active)
            widget.progress.direction?.let { arrow ->
                val selected = SyncTransferDirection.from(state)
                val visible = applies && selected != SyncTransferDirection.NONE
                arrow.visibility = if (visible) View.VISIBLE else View.INVISIBLE
                arrow.bind(selected == SyncTransferDirection.SEND, visible && isResumed)
            }
            // "Preparing" anywhere or a leading "Checking" means there are no countable totals
            // yet, so the bar is indeterminate.
            val preparing = state.detail.contains("Preparing") ||
                state.detail.startsWith("Checking")
            val progress = syncFolderProgressState(
                running = state.active,
                detail = state.detail,
                sample = SyncFolderProgressSample(
                    completed = state.completed,
                    total = state.total,
                    bytes = state.bytes,
                    totalBytes = state.totalBytes,
                    indeterminate = preparing,
                    incoming = state.incoming,
                ),
                complete = state.complete,
                preferExistingLabel = !widget.compact && state.fileTrace == null,
                toastsEnabled = true,
            )
            widget.progress.bind(applies, progress)
        }
    }

    private fun addFolderProgress(
        target: LinearLayout,
        peer: String,
        folder: String,
        name: String? = null,
        compact: Boolean = false,
    ) {
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        target.addView(createFolderProgress(peer, folder, name, compact), LinearLayout.LayoutParams(-1, -2))
    }

    private fun createFolderProgress(
        peer: String,
        folder: String,
        name: String? = null,
        compact: Boolean = false,
    ): SharedSyncProgressView {
        val view = SharedSyncProgressView(requireContext(), name, compact)
        // Keyed by peer to folder, so a later widget for the same pair replaces the earlier one,
        // and only that one gets updates.
        folderProgress[peer to folder] = FolderProgressViews(view, compact)
        return view
    }

    private fun addDeviceProgress(row: DeviceConnectionRow, cfg: JSONObject) {
        val peer = cfg.getJSONObject("peer").getString("id")
        SyncFolders.list(cfg).forEach {
            addFolderProgress(row.details, peer, it.id, it.name, compact = true)
        }
    }

    // ── Connect dialog ────────────────────────────────────────────────────────

    private var pairingDialog: AlertDialog? = null
    private var closePairApproval: (() -> Boolean)? = null
    /**
     * Both fields are nulled, so a repeated call does nothing.
     */
    private fun dismissPairingDialog() {
        pairingDialog?.dismiss()
        pairingDialog = null
        closePairApproval?.invoke()
        closePairApproval = null
    }

    private fun processGalleryQr(uri: Uri) {
        // Decoding runs on IO and the dialog opens on Main. Using the view's scope cancels the
        // work when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val raw = QrCodeUtils.decodeQrFromUri(requireContext(), uri)
            val key = QrCodeUtils.extractDeviceKey(raw)
            withContext(Dispatchers.Main) { reviewScannedInvitation(key) }
        }
    }

    /**
     * Registered while the fragment is constructed, as the Activity Result API requires. A null
     * uri means the pick was cancelled.
     */
    private val galleryQrPicker = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri -> uri?.let { processGalleryQr(it) } }

    private fun openQrScanner() {
        QrScannerSheet.show(childFragmentManager,
            onRawScan = { reviewScannedInvitation(it) },
            onManualEntry = { showManualEntryDialog() })
    }

    private fun showManualEntryDialog() {
        showInvitationDialog()
    }

    private fun reviewScannedInvitation(scanned: String) = safely {
        showInvitationDialog(scanned, SyncPairing.invitationPreview(scanned))
    }

    private fun pairingDialogBody(content: @Composable (TextStyle) -> Unit): View {

        val compose = pairControlHost { small, _ ->
            Column(
                modifier = Modifier.padding(start = 24.dp, top = 8.dp, end = 24.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                content(small)
            }
        }.apply { id = View.generateViewId() }
        // The dialog's ComposeView sits outside the fragment's view tree, so it needs its
        // lifecycle and saved-state owners set explicitly.
        ViewTreeLifecycleOwner.set(compose, viewLifecycleOwner)
        ViewTreeSavedStateRegistryOwner.set(compose, requireActivity() as SavedStateRegistryOwner)
        return ScrollView(requireContext()).apply { addView(compose) }
    }

    private fun showInvitationDialog(
        initial: String = "",
        scanned: SyncInvitationPreview? = null
    ) {
        showSharedDialog(
            requireActivity(), viewLifecycleOwner, "sync-connect-invitation"
        ) { close ->
            closePairApproval = close
            SyncInvitationSheet(
                initialUri = initial,
                scannedPreview = scanned,
                onClose = { it?.let(::reviewScannedInvitation) }
            )
        }
    }
}
