/*
 * Builds the bottom sheets that set up two-way sync of a tool's data for the active profile with a
 * paired device, and the sheet that accepts or declines an incoming tool-sync request. show checks
 * profile authorization and sync access, then lists paired peers that are not pending unpair. A
 * tap on a peer launches a coroutine that, for each chosen tool, either reuses a folder connection
 * matching the tool's root or reconciles the tool's data into that folder and saves a new folder.
 * It then starts sync and opens the device sync page. reconcile runs the same reconcileSession on
 * demand for any folder path that identifies as a tool's.
 */
package app.iso.gk.notes

import dagger.hilt.android.EntryPointAccessors
import android.content.Context
import android.content.Intent
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.billing.ProSheet
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncFolderDrafts
import app.iso.gk.sync.SyncFolderRequests
import app.iso.gk.sync.SyncFolders
import app.iso.gk.sync.SyncPairing
import app.iso.gk.sync.SyncPeers
import app.iso.gk.sync.SyncPush
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.offcanvas.GroupedMenuUi
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.ProfileSecurity
import app.iso.gk.utils.showMessage
import app.obvoto.shared.screens.BookmarkSyncChoice
import app.obvoto.shared.screens.ToolSyncConsentContent
import app.obvoto.shared.screens.ToolSyncSetupContent
import app.obvoto.shared.screens.ToolSyncTarget
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ToolSyncUi {
    /**
     * Adds an always-visible Sync action to the toolbar; tapping it opens show for the same kind
     * and consumes the click.
     */
    fun header(host: FragmentActivity, toolbar: MaterialToolbar, kind: String) {
        toolbar.menu.add("Sync").apply {
            setIcon(R.drawable.ic_device_sync)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            setOnMenuItemClickListener { show(host, kind); true }
        }
    }

    /**
     * Returns with no UI if the active profile is not authorized; accessAllowed is read only after
     * DeviceSync.init, and without access the pro sheet is shown instead.
     */
    fun show(host: FragmentActivity, kind: String) {
        val profile = GalleryProfiles.active(host)
        if (!ProfileSecurity.authorized(host, profile.id)) return
        DeviceSync.init(host)
        if (!DeviceSync.accessAllowed) {
            ProSheet().show(
                host.supportFragmentManager,
                "obvoto-pro"
            ); return
        }
        val sheet = BottomSheetDialog(host)
        val ui = GroupedMenuUi(host)
        // Favorites and pinned share one sheet with a selection that starts with every
        // BookmarkSyncChoice; any other kind syncs just itself and has an empty selection.
        val bookmarks = kind in setOf("favorites", "pinned")
        val selected = mutableStateOf(
            if (bookmarks) BookmarkSyncChoice.entries.toSet() else emptySet()
        )
        // status and submitting are Compose state read inside the content lambda, so setting them
        // from the coroutine updates the sheet.
        val status = mutableStateOf<String?>(null)
        val submitting = mutableStateOf(false)
        ui.header(if (bookmarks) "Sync Favorites & Pinned" else "Sync ${ToolSyncData.label(kind)}") { sheet.dismiss() }
        val intro = if (bookmarks) {
            "Choose what to sync, then a paired device. Favorites includes files and collections. " +
                    "Pinned includes individual files and entire pinned albums or folders. " +
                    "Unfavoriting or unpinning does not delete files. New pairs require acceptance."
        } else {
            "Two-way sync for this profile, including attachments and recordings. " +
                    "Choose a paired device. The other phone must accept into its own profile."
        }
        // Only peer views with a pairedHost entry and no pending unpair become targets; a nameless
        // peer is shown as "Device".
        val targets = SyncPeers.views(DeviceSync.config(host)).filter {
            it.has("pairedHost") && !it.getJSONObject("peer").optBoolean("unpairPending")
        }.map {
            val peer = it.getJSONObject("peer")
            ToolSyncTarget(
                peer.getString("id"),
                "${peer.optString("name", "Device")}" +
                    if (bookmarks) " · Sync selected" else " · Set up or manage sync"
            )
        }
        ui.addSharedContent { ToolSyncSetupContent(
            intro,
            targets,
            onTarget = { peer ->
                if (submitting.value) return@ToolSyncSetupContent
                if (GalleryProfiles.active(host).id != profile.id || !ProfileSecurity.authorized(host, profile.id)) return@ToolSyncSetupContent
                val selectedKinds = if (bookmarks) selected.value.map { it.tool } else listOf(kind)
                if (selectedKinds.isEmpty()) {
                    host.showMessage("Select Favorites or Pinned to sync"); return@ToolSyncSetupContent
                }
                submitting.value = true
                status.value = host.getString(R.string.tool_sync_preparing)
                host.lifecycleScope.launch {
                    runCatching {
                        val push = mutableListOf<String>()
                        for (tool in selectedKinds) {
                            val root = ToolSyncData.root(host, profile.id, tool)
                            // Peer state is read fresh for each tool in the loop instead of once
                            // before it.
                            val current = DeviceSync.store.readPeer(peer)
                            val connection = SyncFolders.list(current).firstOrNull {
                                // Paths are compared canonically, so two spellings of the same
                                // directory still match.
                                it.tool == tool && File(it.path).canonicalFile == root.canonicalFile
                            }
                            if (connection != null) {
                                // An existing single-tool connection is managed on the device sync page.
                                if (!bookmarks) {
                                    // Returns from the whole launch, skipping start, push and the
                                    // submitting reset.
                                    sheet.dismiss(); open(host, peer); return@launch
                                }
                                if (connection.remoteId.isNotBlank()) {
                                    // A connection with no folderOffers entry counts as accepted;
                                    // one whose status is, say, "pending" is not pushed.
                                    val offerStatus = current.optJSONObject("folderOffers")?.optJSONObject(connection.id)?.optString("status") ?: "accepted"
                                    if (offerStatus == "accepted") push.add(connection.id)
                                }
                                continue
                            }
                            // Only an explicit false from localCloud stops setup; a null passes.
                            // The thrown message ends up in status and a toast.
                            if (SyncPeers.localCloud(current) == false) throw IllegalStateException("Set up ${ToolSyncData.label(tool)} from the Cloud device, then accept it here.")
                            // Reconciles the tool's data into its folder on the IO dispatcher
                            // before the folder is registered with the peer.
                            withContext(Dispatchers.IO) { reconcileSession(NotesRepository.get(host), profile.id to tool, host.applicationContext, EntryPointAccessors.fromApplication(host, FavoritesSyncData.Access::class.java).galleryDatabase(), this) }
                            // Checked again after the IO work, since the profile could change
                            // while it ran.
                            if (GalleryProfiles.active(host).id != profile.id || !ProfileSecurity.authorized(host, profile.id)) throw IllegalStateException("Check failed.")
                            // The draft is built from freshly read peer state and the root path,
                            // then forced to an enabled two-way folder tagged with the tool.
                            DeviceSync.saveNewFolder(
                                host,
                                peer,
                                SyncFolderDrafts.create(DeviceSync.store.readPeer(peer), root.path)
                                    .copy(mode = "TWO_WAY", displayName = ToolSyncData.label(tool), enabled = true, tool = tool),
                            )
                        }
                        DeviceSync.start(host); SyncPairing.refresh(host, force = true)
                        // Push is requested only for existing bookmark connections with a remote
                        // id and an accepted offer; any message from the callback is shown.
                        if (push.isNotEmpty()) SyncPush.request(host, peer, push) { it?.let { m -> host.showMessage(m) } }
                        sheet.dismiss()
                        open(host, peer)
                    }.onFailure { cause ->
                        if (cause is CancellationException) throw cause
                        val message = cause.message ?: "Could not set up tool sync"
                        status.value = message
                        host.showMessage(message)
                    }
                    // Reached after success or a handled failure, re-enabling taps.
                    submitting.value = false
                }
            },
            onPairDevice = { sheet.dismiss(); open(host) },
            bookmarkSelection = if (bookmarks) selected.value else null,
            onBookmarkChange = { choice, checked ->
                selected.value = if (checked) selected.value + choice else selected.value - choice
            },
            status = status.value,
            busy = submitting.value,
        ) }
        ui.showExpanded(sheet)
    }

    /**
     * Runs [reconcileSession] for the tool folder at [path] (a tool's folder pair), around each run
     * of it: the tool's changes go into the folder, and what the run brought goes into the tool.
     * Any other folder is left alone.
     */
    fun reconcile(c: Context, path: String) {
        // Paths that don't identify as a tool folder are left untouched.
        val owner = ToolSyncData.identify(c, path) ?: return
        // Blocks the calling thread until the reconcile on the IO dispatcher finishes.
        runBlocking(Dispatchers.IO) { reconcileSession(NotesRepository.get(c), owner, c.applicationContext, EntryPointAccessors.fromApplication(c, FavoritesSyncData.Access::class.java).galleryDatabase(), this) }
    }

    /**
     * With the default empty peer it opens the sync page without a specific device, as used by
     * onPairDevice.
     */
    private fun open(context: Context, peer: String = "") = context.startActivity(
        Intent(context, MainActivity::class.java)
            .putExtra("showDeviceSync", true)
            .putExtra("sync.page", "Sync")
            .putExtra("sync.peer", peer),
    )

    fun acceptSheet(c: Context, device: String, request: JSONObject): BottomSheetDialog {
        val tool = request.getString("tool")
        // An unknown tool throws IllegalArgumentException before any UI is built.
        require(tool in ToolSyncData.kinds)
        val sheet = BottomSheetDialog(c)
        val ui = GroupedMenuUi(c)
        ui.header("Sync ${ToolSyncData.label(tool)}") { sheet.dismiss() }
        val explain = c.getString(
            R.string.tool_sync_accept_explanation,
            device,
            ToolSyncData.label(tool),
            if (tool == "todo") c.getString(R.string.tool_sync_reminders_explanation) else "",
        )
        ui.addSharedContent {
            ToolSyncConsentContent(
                explain,
                onAccept = {
                    runCatching {
                        // Uses the request's pair as the peer id and its consent version as the
                        // expected mode; on failure the sheet stays open with a message.
                        SyncFolderRequests.accept(
                            c,
                            request.getString("id"),
                            "",
                            peerId = request.getString("pair"),
                            expectedMode = SyncFolderRequests.consentVersion(request),
                        )
                    }.onSuccess {
                        sheet.dismiss()
                    }.onFailure {
                        c.showMessage(it.message ?: "Could not accept")
                    }
                },
                onLater = { sheet.dismiss() },
                onDecline = {
                    runCatching {
                        // Same inputs as accept; a failure also leaves the sheet open.
                        SyncFolderRequests.decline(
                            c,
                            request.getString("id"),
                            request.getString("pair"),
                            SyncFolderRequests.consentVersion(request),
                        )
                    }.onSuccess {
                        sheet.dismiss()
                    }.onFailure {
                        c.showMessage(it.message ?: "Could not decline")
                    }
                })
        }
        // The sheet is returned so the caller can keep a reference to it.
        ui.showExpanded(sheet); return sheet
    }

    /**
     * Appends a full-width, content-height ComposeView to the menu's column, themed against that
     * column.
     */
    private fun GroupedMenuUi.addSharedContent(content: @Composable () -> Unit) {
        column.addView(
            ComposeView(context).apply {
                // Disposes the composition once the view leaves the window, for example when the
                // sheet is dismissed.
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
                setContent { SharedAndroidTheme(this@addSharedContent.column, content) }
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )
    }
}
