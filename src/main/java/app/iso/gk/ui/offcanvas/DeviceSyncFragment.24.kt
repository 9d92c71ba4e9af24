package app.iso.gk.ui.offcanvas

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.fragment.app.Fragment
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncDiagnostics
import app.iso.gk.sync.SyncFolders
import app.iso.gk.sync.SyncPairing
import app.iso.gk.sync.SyncSchedule
import app.iso.gk.ui.showSharedDialog
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.FileAccessPrompt
import app.obvoto.shared.screens.SyncFolderSavedDialog
import app.obvoto.shared.screens.SyncPage
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class DeviceSyncFragment : Fragment() {

    // Sub-page currently shown.
    private var page = SyncPage.FOLDERS

    private fun refreshSavedFolder(ctx: Context, peerId: String, editedFolderId: String?) {
        app.iso.gk.sync.SyncControlEdits.submit(
            ctx,
            ::refreshDeferredCallback,
            false,
        ) {
            refreshSavedFolderAction(ctx, editedFolderId, peerId)
        }
    }

    /** Shows the confirmation after a folder edit was saved. */
    private fun showFolderSaved(
        message: String,
        canRun: Boolean,
        peerId: String,
        folderId: String,
    ) {
        requireActivity().showSharedDialog(viewLifecycleOwner) { close ->
            showFolderSavedContent(
                message = message,
                canRun = canRun,
                fragment = this,
                peerId = peerId,
                folderId = folderId,
                close = close,
            )
        }
    }

    private fun runDevice(peerId: String) {
        val cfg = app.iso.gk.sync.SyncPeers.view(app.iso.gk.sync.DeviceSync.config(requireContext()), peerId)
        // Runnable folders counted without the in-flight filter, used only to choose which message
        // to show when nothing can start.
        val allRunnable = app.iso.gk.sync.SyncRunnableFolders.ids(cfg)
        val ids = app.iso.gk.sync.SyncRunnableFolders.ids(
            cfg,
            inFlight = app.iso.gk.sync.SyncRunQueue.inFlight(),
        )
        // Nothing to start: either no folder is runnable at all, or every runnable folder is
        // already running for this peer.
        if (ids.isEmpty()) {
            DuplicateScanCompletion.success(
                if (allRunnable.isEmpty()) {
                    app.iso.gk.sync.SyncRunnableFolders.unavailableMessage(cfg)
                } else {
                    "Sync is already running for this device."
                },
                "Device sync",
            )
            return
        }
        // Reached only when there are folders to start, so the empty case shows its message even
        // while sync is disabled.
        check(app.iso.gk.sync.DeviceSync.enabled(requireContext())) { "Enable device sync first" }
        val prompt = FileAccessPrompt
        if (!prompt.requireAccess(requireContext(), "syncing your chosen folders")) return
        app.iso.gk.sync.SyncPush.request(requireContext(), peerId, ids) { result ->
            onRunDeviceResult(this@DeviceSyncFragment, result)
        }
    }

    /** Starts the given folder pairs once file access is granted. */
    private fun startFolders(peerId: String, ids: List<String>) {
        val prompt = FileAccessPrompt
        if (!prompt.requireAccess(requireContext(), "syncing your chosen folders")) return
        check(confirmed(app.iso.gk.sync.SyncPeers.view(app.iso.gk.sync.DeviceSync.config(requireContext()), peerId))) {
            "Confirm device pairing first"
        }
        check(ids.isNotEmpty()) { "Enable a folder pair first" }
        app.iso.gk.sync.SyncPush.request(requireContext(), peerId, ids) { result ->
            onStartFoldersResult(this@DeviceSyncFragment, result)
        }
        // The page is reset right after the request is sent, without waiting for its result.
        page = SyncPage.FOLDERS
        render()
    }

    @Composable
    private fun showFolderSavedContent(
        message: String,
        canRun: Boolean,
        fragment: DeviceSyncFragment,
        peerId: String,
        folderId: String,
        close: () -> Boolean,
    ) {
        SyncFolderSavedDialog(
            message,
            { close() },
            if (canRun) {
                {
                    // The start only runs if close() reports that the dialog actually closed.
                    if (close()) {
                        fragment.gate { fragment.startFolders(peerId, listOf(folderId)) }
                    }
                }
            } else null,
        )
    }

    private fun onStartFoldersResult(fragment: DeviceSyncFragment, result: String?) {
        // The result can arrive after the fragment is detached, so it is dropped then.
        if (!fragment.isAdded) return
        when {
            // Matched by exact text; any other non-null result is treated as an error.
            result == "This folder sync is already running. Its progress is shown below." ->
                DuplicateScanCompletion.success(
                    result,
                    "Sync in progress",
                )
            result != null -> fragment.safely { error(result) }
            else ->
                DuplicateScanCompletion.success(
                    "Waiting for the paired device",
                    "Sync queued",
                )
        }
    }

}

private fun saveFolderDraftCallback(
    pathChanged: Ref.BooleanRef,
    folder: SyncFolders.Folder,
    peerId: String,
    enabledChanged: Ref.BooleanRef,
    needsAcceptance: Ref.BooleanRef,
    cfg: JSONObject,
) {
    // Look up the stored copy of this folder pair.
    val current = app.iso.gk.sync.SyncFolders.list(cfg).firstOrNull { it.id == folder.id }
        ?: error("This folder pair was removed")
    // When only the path changed, the stored entry keeps its old path and enabled flag here, so
    // the move itself is left to the relocate call below.
    pathChanged.element = current.path != folder.path
    if (pathChanged.element) {
        // Moving the receiving folder is refused while any transfer or queued run is active.
        check(!app.iso.gk.sync.DeviceSync.isTransferring() && !app.iso.gk.sync.SyncRunQueue.active) {
            "Stop sync before changing the receiving folder"
        }
        app.iso.gk.sync.SyncFolderEdits.save(
            cfg,
            folder.copy(path = current.path, enabled = current.enabled),
        )
        app.iso.gk.sync.SyncReceivingFolder.relocate(cfg, folder.id, folder.path)
    }
    // A path change reports no enabled change and no acceptance, because the edit was not saved
    // through the regular save call.
    val result = if (pathChanged.element) {
        app.iso.gk.sync.SyncFolderEdits.Result(false, false)
    } else {
        app.iso.gk.sync.SyncFolderEdits.save(cfg, folder)
    }
    // Acceptance is only auto-granted when this exact peer and folder pair is already in flight.
    if (result.needsAcceptance &&
        app.iso.gk.sync.SyncRunQueue.inFlight()
            .contains(app.iso.gk.sync.SyncRunEligibility.Key(peerId, folder.id))
    ) {
        // The folder is already queued to run, so its pending offer is accepted automatically.
        cfg.optJSONObject("folderOffers")?.optJSONObject(folder.id)?.put("auto", true)
    }
    enabledChanged.element = result.enabledChanged
    needsAcceptance.element = result.needsAcceptance
}

private fun refreshDeferredCallback(written: String?) {
    // Only a non-null result is logged as a deferred refresh.
    if (written != null) SyncDiagnostics.event("folder.refresh_deferred")
}

private fun refreshSavedFolderAction(context: Context, sourceFolderId: String?, peerId: String) {
        if (DeviceSync.enabled(context)) {
            DeviceSync.start(context)
            // A folder offer is only delivered when a source folder id was given.
            if (sourceFolderId != null) {
                SyncPairing.deliverFolderOffer(context, peerId, sourceFolderId)
            }
        }
        // Runs even when device sync is disabled.
        SyncSchedule.sync(context)
}

private fun onRunDeviceResult(fragment: DeviceSyncFragment, result: String?) {
    if (!fragment.isAdded) return
    // A null result means the request was queued.
    val title = if (result == null) "Sync queued" else "Device sync"
    val body = result ?: "Waiting for the paired device"
    DuplicateScanCompletion.success(
        body,
        title,
    )
}
