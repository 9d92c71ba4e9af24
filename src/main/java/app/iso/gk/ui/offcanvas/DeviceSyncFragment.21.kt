package app.iso.gk.ui.offcanvas

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.fragment.app.Fragment
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncConnectionRoute
import app.iso.gk.sync.SyncFolderEditPolicy
import app.iso.gk.sync.SyncFolderRemoval
import app.iso.gk.sync.SyncFolders
import app.iso.gk.sync.SyncOptionsJson
import app.iso.gk.sync.SyncPairing
import app.iso.gk.sync.SyncPeers
import app.iso.gk.sync.SyncReceivingFolder
import app.iso.gk.sync.SyncRunnableFolders
import app.iso.gk.sync.SyncSchedule
import app.iso.gk.sync.SyncScheduleRules
import app.iso.gk.utils.DuplicateScanCompletion
import app.obvoto.shared.screens.SyncDestinationChoice
import app.obvoto.shared.screens.SyncFolderRemovalConfirmation
import app.obvoto.shared.screens.SyncPage
import com.google.android.material.materialswitch.MaterialSwitch
import org.json.JSONArray
import org.json.JSONObject

class DeviceSyncFragment : Fragment() {
    private var page = SyncPage.FOLDERS
    private var folderDraftNew = false
    private var folderDraftPeer: String? = null
    private var folderDraftCloud: Boolean? = null
    private var methodExpanded = false
    private var editorActionsExpanded = false
    private var remoteFoldersExpanded = false
    private fun editFolder(peerId: String, folder: SyncFolders.Folder, isNew: Boolean = false) {
        // Editing is refused while this folder's sync is running; check throws
        // IllegalStateException with this message, and no editor state has changed yet.
        check(!DeviceSync.folderRunning(peerId, folder.id)) { "Turn off this folder’s active sync before editing it" }
        // Reset every editor flag so sections expanded for an earlier draft do not carry over. A
        // null folderDraftCloud marks this as the plain folder editor rather than the Cloud
        // editor.
        folderDraftCloud = null
        folderDraftNew = isNew
        methodExpanded = false
        editorActionsExpanded = false
        remoteFoldersExpanded = false
        // The editor works on a copy, so edits stay out of the listed folder until they are saved.
        folderDraft = folder.copy(name = folder.name)
        folderDraftPeer = peerId
        page = SyncPage.FOLDER_EDITOR
        render()
    }
    private fun openCloudEditor(peer: String?, draft: SyncFolders.Folder, cloudHere: Boolean) {
        // Same guard as editFolder, applied before switching into the Cloud editor.
        check(!DeviceSync.folderRunning(peer, draft.id)) { "Stop this folder's sync before changing Cloud" }
        folderDraftCloud = cloudHere
        folderDraftNew = false
        methodExpanded = false
        editorActionsExpanded = false
        remoteFoldersExpanded = false
        folderDraft = draft
        folderDraftPeer = peer
        page = SyncPage.FOLDER_EDITOR
        render()
    }
    // Confirmation shown when a folder pair is removed; removal only happens if closing the prompt succeeds.
    @Composable
    private fun removeFolderConfirmation(fragment: DeviceSyncFragment, peer: String?, id: String?, close: () -> Boolean) =
        SyncFolderRemovalConfirmation(
            { if (close()) fragment.gate {
                // The stored config is changed first; the draft and page are cleared only after
                // that, and the sync restart and pairing refresh come after them so the paired
                // device can learn of the removal.
                DeviceSync.configureFolder(fragment.requireContext(), peer, id) { current -> SyncFolderRemoval.remove(current, id) }
                fragment.expandedFolderActions = null
                fragment.folderDraft = null
                fragment.page = SyncPage.FOLDERS
                DuplicateScanCompletion.success("Folder pair removed. Files are retained; the paired device will update when connected.", "Folder pair removed")
                DeviceSync.start(fragment.requireContext())
                SyncPairing.refresh(fragment.requireContext(), true)
                fragment.render()
            } },
            { close() })

    private fun folderEditor(m: GroupedMenuUi) {
        // Without a draft there is nothing to edit, so the page falls back to the folder list.
        val draft = folderDraft ?: run { page = SyncPage.FOLDERS; render(); return }
        val peer = folderDraftPeer ?: return
        val view = SyncPeers.view(DeviceSync.config(requireContext()), peer)
        val managedByPeer = SyncFolderEditPolicy.managedByPeer(draft.received, folderDraftCloud != null)
        // Transport cannot be changed when the paired device manages the folder or when a tool is
        // set.
        val transportLocked = managedByPeer || draft.tool.isNotBlank()
        val remoteFolders = view.optJSONArray("remoteFolders") ?: JSONArray()
        val destinations = (0 until remoteFolders.length()).map {
            val item = remoteFolders.getJSONObject(it); SyncDestinationChoice(item.getString("id"), item.getString("name"))
        }
        val offer = view.optJSONObject("folderOffers")?.optJSONObject(draft.id)
        val requested = offer?.optString("requestedDestination").orEmpty()
        // A saved remoteId takes precedence over the destination requested in a pending offer. A
        // blank remoteId means the request has not been accepted yet.
        val selectedDestinationId = draft.remoteId.takeIf { it.isNotBlank() } ?: requested
        val selectedDestination = destinations.firstOrNull { it.id == selectedDestinationId }
        val destinationStatus = selectedDestination?.label?.let {
            if (draft.remoteId.isBlank()) "$it · awaiting acceptance" else it
        } ?: "Waiting for the paired device to report its folder"
        // Only an existing received folder with no tool, opened outside the Cloud editor, gets a
        // receiving-folder choice.
        val choosingReceivingFolder = folderDraftCloud == null && draft.received && draft.tool.isBlank() && !folderDraftNew
        val receivingSuggestion = if (choosingReceivingFolder) SyncReceivingFolder.suggestion(draft) else null
        val reusablePath = if (choosingReceivingFolder)
            SyncFolders.list(view).firstOrNull { it.id == draft.id }?.path else null
        val remoteArrays = (0 until remoteFolders.length()).map { remoteFolders.getJSONObject(it) }
        val remoteEntry = remoteArrays.firstOrNull { it.optString("id") == draft.remoteId }
        // An entry without scheduleHours counts as 24. With no matching entry this is null, and
        // the schedule falls back to defaultSchedule.
        val remoteSchedule = remoteEntry?.optInt("scheduleHours", 24)
        val defaultSchedule = SyncSchedule.hours(requireContext())
        // Folders managed by the paired device follow its schedule; others keep their own.
        val schedule = (if (managedByPeer) remoteSchedule else draft.scheduleHours) ?: defaultSchedule
        val peerEntry = view.getJSONObject("peer")
        // Both names read the same key and differ only in their fallback wording.
        val cloudName = peerEntry.optString("name", "Cloud")
        val peerName = peerEntry.optString("name", "the Cloud device")
        val receivingCloudSwitch = if (folderDraftCloud == null && draft.received && !folderDraftNew) MaterialSwitch(requireContext()) else null
        // The has() checks pass null for absent keys rather than the empty string that optString
        // returns.
        val folderRouteBefore = SyncConnectionRoute.preferred(
            null,
            !draft.received,
            peerEntry.optString("cloudDefaultTransport").takeIf { peerEntry.has("cloudDefaultTransport") },
            view.optString("defaultTransport").takeIf { view.has("defaultTransport") },
            peerEntry.optString("transport", "WIFI"))
        val existingRoute = folderDraftCloud == null && !folderDraftNew
        val existingRouteFolder = if (existingRoute) SyncFolders.list(view).firstOrNull { it.id == draft.id } else null
        // A folder counts as running only if it is saved, sync is enabled, and the runnable set
        // includes its id.
        val running = existingRouteFolder != null && DeviceSync.enabled(requireContext()) &&
            SyncRunnableFolders.ids(view, listOf(draft.id)).isNotEmpty()
        val apiVersionView = TextView(requireContext()).apply { textSize = 16f }
        val permissionsView = TextView(requireContext()).apply { textSize = 12f }
        val host = pairControlHost { titleStyle, bodyStyle -> FolderEditorPage(
            menu = m, draft = draft, savedFolder = existingRouteFolder, running = running,
            existingRoute = existingRoute, peer = peer, peerEntry = peerEntry,
            destinationStatus = destinationStatus, selectedDestinationId = selectedDestinationId,
            destinations = destinations, transportLocked = transportLocked,
            choosingReceivingFolder = choosingReceivingFolder, reusablePath = reusablePath,
            receivingSuggestion = receivingSuggestion, defaultSchedule = defaultSchedule, schedule = schedule,
            managedByPeer = managedByPeer, view = view, receivingCloudSwitch = receivingCloudSwitch,
            peerName = peerName, cloudName = cloudName,
            titleView = apiVersionView, subtitleView = permissionsView, route = folderRouteBefore,
            titleStyle = titleStyle, bodyStyle = bodyStyle
        ) }
        m.column.addView(host, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun folderEditorUpdateTrust(fragment: DeviceSyncFragment, peer: String?, trustedUpdate: SyncFolders.Folder, trusted: Boolean) =
        fragment.safely { DeviceSync.setFolderTrust(fragment.requireContext(), peer, trustedUpdate.id, trusted)
            // The stored state is re-read, so the draft shows the trust value that was actually
            // stored. A folder that can no longer be found reads as not trusted.
            val refreshed = SyncFolders.list(DeviceSync.store.readPeerUi(peer)).firstOrNull { it.id == trustedUpdate.id }
            fragment.folderDraft = fragment.folderDraft?.copy(trustedCloud = refreshed?.trustedCloud == true) }

    private fun folderEditorUpdateSchedule(fragment: DeviceSyncFragment, cfg: JSONObject, draft: SyncFolders.Folder, rerender: Boolean = true) {
        val before = fragment.folderDraft ?: return
        fragment.folderDraft = draft
        // When the effective schedule or instant setting changes in a way that needs review, a
        // confirmation is shown instead of a render. Passing rerender = false skips rendering in
        // the other case.
        if (SyncScheduleRules.reviewManualInstant(SyncSchedule.effective(cfg, before), SyncOptionsJson.effective(cfg, before).instant, SyncSchedule.effective(cfg, draft), SyncOptionsJson.effective(cfg, draft).instant)) fragment.confirmManualInstant(cfg) else if (rerender) fragment.render() }

}
