package app.iso.gk.ui.offcanvas

import android.app.Dialog
import android.widget.LinearLayout
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import app.iso.gk.R
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncCategories
import app.iso.gk.sync.SyncFolderRequests
import app.iso.gk.sync.SyncFolders
import app.iso.gk.sync.SyncPeers
import app.iso.gk.ui.InlineFolderReorder
import app.obvoto.shared.screens.SyncFoldersEmptyState
import app.obvoto.shared.screens.SyncPage
import app.obvoto.shared.screens.SyncPendingFolderRequestCard
import app.obvoto.shared.screens.SyncRequestReviewKey
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import org.json.JSONException

class DeviceSyncFragment : Fragment() {
    private var folderRequestDialog: Dialog? = null
    private var incomingFolder: String? = null
    private var incomingFolderName: String? = null
    private var incomingMode: String? = null
    private var incomingPeer: String? = null
    private var showPairActions = false
    private var shownFolderRequest: SyncRequestReviewKey? = null
    private var page = SyncPage.FOLDERS
    private val shownFolderRevisions = mutableSetOf<SyncRequestReviewKey>()

    private fun pendingFolderRequests(cfg: JSONObject) =
        SyncPeers.views(cfg).filter(::confirmed).flatMap(SyncFolderRequests::pending)

    private fun showFolderRequest(cfg: JSONObject) {
        // While a folder chosen from an accepted request is still being picked, no other request
        // dialog is opened or closed.
        if (incomingFolder != null) return
        val pending = pendingFolderRequests(cfg)
        // Forget review keys that are no longer pending, so the set never grows past the current
        // requests.
        shownFolderRevisions.retainAll(pending.map { it.folderReviewKey() }.toSet())
        val shown = shownFolderRequest
        if (folderRequestDialog?.isShowing == true && shown != null) {
            val current = shown.latestIn(pending, JSONObject::folderReviewKey)
            if (current != null) {
                // The open dialog is reopened only when its request has a newer revision; the same
                // revision leaves it untouched.
                if (current.folderReviewKey() != shown) openFolderRequest(cfg, current)
                return
            }
            // The shown request is no longer pending, so its dialog is closed before the next one
            // is considered.
            folderRequestDialog?.dismiss()
            folderRequestDialog = null
            shownFolderRequest = null
        }
        val request = pending.firstOrNull() ?: run { shownFolderRequest = null; return }
        // A request already shown once is not reopened on later refreshes until its key changes.
        if (request.folderReviewKey() !in shownFolderRevisions) openFolderRequest(cfg, request)
    }

    private fun openFolderRequest(cfg: JSONObject, request: JSONObject) {
        val pair = request.getString("pair")
        val key = request.folderReviewKey()
        // Record the key before showing, so a refresh during opening does not show the same
        // request again.
        shownFolderRevisions += key
        shownFolderRequest = key
        // Only one request dialog exists at a time.
        folderRequestDialog?.dismiss()
        folderRequestDialog = SyncFolderRequestDialog.show(
            requireContext(),
            SyncPeers.view(cfg, pair).getJSONObject("peer").optString("name", "Paired device"),
            request,
        ) { name ->
            incomingPeer = pair
            // This state is read after the picker returns, and while it is set, new request
            // dialogs are held back.
            incomingFolder = request.getString("id")
            incomingFolderName = name
            incomingMode = SyncFolderRequests.consentVersion(request)
            pickFolder()
        }
    }

    private fun folderSummary(cfg: JSONObject): String {
        val folders = SyncFolders.list(cfg)
        if (folders.isEmpty()) return "No folders added"
        val remote = cfg.optJSONArray("remoteFolders") ?: JSONArray()
        fun destination(folder: SyncFolders.Folder): CharSequence {
            val item = (0 until remote.length()).map { remote.getJSONObject(it) }
                .firstOrNull { it.optString("id") == folder.remoteId }
            // The item's path is preferred, then its name. The fallback text applies only when no
            // remote folder matches the id.
            val name = item?.optString("path")?.ifBlank { item.optString("name") }?.toString()
                ?: if (folder.remoteId.isBlank()) "Destination not selected"
                else "Waiting for the paired device to report its folder"
            // For example, "DCIM" with remote path "Photos" gives "DCIM\n↓ Photos".
            return "${folder.path}\n↓ $name"
        }
        return folders.joinToString("\n\n", transform = ::destination)
    }
    private var folderReorder: InlineFolderReorder? = null
    private val reorderHandles = mutableSetOf<String>()
    private val reorderState = InlineFolderReorder.State()

    @Throws(IOException::class, JSONException::class)
    private fun pairs(m: GroupedMenuUi, cfg: JSONObject) {
        val peers = SyncPeers.views(cfg).filter(::confirmed)
        lateinit var reorder: InlineFolderReorder
        if (peers.isNotEmpty()) {
            pendingFolderRequests(cfg).forEach { request ->
                val pair = request.getString("pair")
                val peerName = SyncPeers.view(cfg, pair).getJSONObject("peer").optString("name", "Paired device")
                val row = pairControlHost { style, _ ->
                    SyncPendingFolderRequestCard(
                        peerName,
                        request.optString("name", "Folder"),
                        request.optString("mode"),
                        SyncFolderRequests.isEdit(request),
                        {
                            // Re-read the config on tap because the captured request may be stale.
                            // Nothing opens if the request is no longer pending.
                            val latestCfg = DeviceSync.config(requireContext())
                            request.folderReviewKey()
                                .latestIn(pendingFolderRequests(latestCfg), JSONObject::folderReviewKey)
                                ?.let { openFolderRequest(latestCfg, it) }
                        },
                        {
                            Icon(
                                painterResource(R.drawable.ic_system_file_picker),
                                null,
                                Modifier.size(24.dp),
                                style.color,
                            )
                        },
                    )
                }
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
                m.column.addView(row, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = m.dp(8) })
            }
            // Reorder ids have the form "peerId/folderId".
            reorder = InlineFolderReorder(m.scroll, m.column,
                { ids -> gate { peers.forEach { peer ->
                    val peerId = SyncPeers.selected(peer)
                    // Each peer gets only its own ids, without the prefix: "p1/f3" is sent to p1
                    // as "f3".
                    DeviceSync.reorderFolders(requireContext(), peerId,
                        ids.filter { it.startsWith("$peerId/") }.map { it.substringAfter('/') })
                }; render() } },
                { render() }, reorderHandles, reorderState, "Pairs", { it.substringBefore('/') })
                .also { folderReorder = it }
        }
        // With no confirmed peer, the tap goes to the devices page with pairing actions shown.
        if (peers.isEmpty()) {
            m.column.addView(
                pairControlHost { style, _ ->
                    SyncFoldersEmptyState(
                        "Pair a device to add folders.",
                        style,
                        { page = SyncPage.DEVICES; showPairActions = true; render() },
                        Modifier.padding(bottom = 8.dp),
                        Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                        0.dp,
                        56.dp,
                        style.copy(fontSize = 16.sp),
                        true,
                    )
                },
                LinearLayout.LayoutParams(-1, -2),
            )
            return
        }
        // Reached only with peers present, so reorder has been assigned.
        peers.forEach { folders(m, it, reorder) }
    }

    private fun addPeerCategories(menu: GroupedMenuUi, peerId: String, configuration: JSONObject) {
        // Snapshot of each category's enabled flag at render time.
        val enabled = mutableStateOf(
            SyncCategories.categories.associate { it.key to SyncCategories.enabled(configuration, it.key) }
        )
        val expanded = mutableStateOf(false)
        val view = pairControlHost { style, _ ->
            PeerCategoryList(enabled, expanded, menu, peerId, style)
        }
        menu.column.addView(view, LinearLayout.LayoutParams(-1, -2))
    }

}
