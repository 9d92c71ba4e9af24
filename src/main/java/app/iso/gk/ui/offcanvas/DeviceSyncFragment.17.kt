package app.iso.gk.ui.offcanvas

import android.content.res.ColorStateList
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.Fragment
import app.iso.gk.R
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncActivity
import app.iso.gk.sync.SyncDeviceRoles
import app.iso.gk.sync.SyncFolderCloud
import app.iso.gk.sync.SyncFolderEndpoints
import app.iso.gk.sync.SyncFolders
import app.iso.gk.sync.SyncPeerControl
import app.iso.gk.sync.SyncPeers
import app.iso.gk.sync.SyncProfileIdentity
import app.iso.gk.sync.SyncReceivingFolder
import app.iso.gk.sync.SyncRunnableFolders
import app.iso.gk.sync.SyncSchedule
import app.iso.gk.ui.InlineFolderReorder
import app.iso.gk.ui.SyncFileRow
import app.obvoto.shared.screens.SyncFolderActionRow
import app.obvoto.shared.screens.SyncFolderPairNotes
import app.obvoto.shared.screens.SyncPairCommandButton
import app.obvoto.shared.screens.SyncPairControls
import app.obvoto.shared.screens.SyncPairedFolderCard
import app.obvoto.shared.screens.SyncPeerPreference
import app.obvoto.shared.screens.syncFolderDeviceExpanded
import app.obvoto.shared.screens.syncFolderHasAcceptedDestination
import app.obvoto.shared.screens.syncFolderHasPendingEdit
import app.obvoto.shared.screens.syncFolderPairNotes
import app.obvoto.shared.screens.syncFolderResendCommand
import com.google.android.material.color.MaterialColors
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

class DeviceSyncFragment : Fragment() {
    private val fileRows: MutableList<FileRow> = ArrayList()
    private val expandedPairDevices: MutableSet<String> = mutableSetOf()

    companion object

    @Throws(IOException::class)
    private fun folders(m: GroupedMenuUi, cfg: JSONObject, reorder: InlineFolderReorder) {
        val peer = cfg.optJSONObject("peer")
        val selected = SyncPeers.selected(cfg)
        val current = SyncActivity.current
        // Whether the pair list is open depends on the toggled set and on the current sync
        // activity for this peer, so the heading can render open even when the user has not
        // toggled it.
        val expanded = syncFolderDeviceExpanded(selected, expandedPairDevices, current.peerId, current.active)
        val heading = object : FrameLayout(requireContext()) {}
        heading.tag = "sync.pairs.device:$selected"
        heading.setPadding(0, m.dp(16), 0, m.dp(8))
        heading.isFocusable = true
        heading.contentDescription = "${peer?.optString("name", "Paired device")} \u00b7 " +
            "${if (expanded) "Collapse" else "Expand"} folder pairs"
        heading.setOnClickListener {
            // remove() returns false when the id was absent, so one tap flips the state: open ids
            // close and closed ids open. The whole screen is then rebuilt.
            if (!expandedPairDevices.remove(selected)) {
                expandedPairDevices.add(selected)
            }
            render()
        }
        val icon = deviceIcon(m, peer?.optString("platform", "unknown") ?: "unknown")
        val folderCount = SyncFolders.list(cfg).size
        val title = getString(
            R.string.sync_device_profile_heading,
            (peer?.optString("name", "Paired device") ?: "") + SyncDeviceRoles.suffix(cfg, false),
            SyncProfileIdentity.label(false, peer?.optBoolean("workProfile") == true),
        )
        val count = resources.getQuantityString(R.plurals.sync_paired_folder_count, folderCount, folderCount)
        val identity = deviceIdentity(
            title,
            count,
            peer?.optBoolean("secureFolder") == true,
            peer?.optBoolean("devApp") == true,
        )
        val titleView = TextView(requireContext())
        val header = ComposeView(heading.context)
        // The composition is disposed when the header leaves the window or its pool, so a rebuilt
        // screen does not keep old headings composed.
        header.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
        header.setContent { FolderDeviceHeading(expanded, titleView, icon, identity) }
        heading.addView(header, FrameLayout.LayoutParams(-1, -2))
        m.column.addView(heading)
        // A collapsed device shows only its heading. No peer preferences, folder rows, file rows
        // or run-all button are added for it.
        if (!expanded) {
            return
        }
        val folderList = SyncFolders.list(cfg)
        // A missing array becomes empty, so every folder then gets a null remote and falls back to
        // the requested path or the waiting text.
        val remoteFolders = cfg.optJSONArray("remoteFolders") ?: JSONArray()
        val peerName = peer?.optString("name", "this device") ?: "this device"
        addPeerCategories(m, selected, cfg)
        addPeerPreference(m, SyncPeerPreference.ENABLED, peerName, SyncPeerControl.enabled(cfg)) { enabled, done ->
            DeviceSync.setPeerEnabled(requireContext(), selected, enabled, done)
        }
        addPeerPreference(
            m,
            SyncPeerPreference.WHEN_APP_OPENS,
            peerName,
            SyncSchedule.whenAppOpens(cfg),
        ) { enabled, done ->
            SyncSchedule.setPeerWhenAppOpens(requireContext(), selected, enabled, done)
        }
        if (folderList.isEmpty()) {
            info(m, "Add a folder to choose what to sync with this device.")
        } else {
            for (folder in folderList) {
                // The first reported remote folder whose id equals this folder's remoteId is used.
                // A blank remoteId matches only a remote entry with a blank or missing id.
                val remote = (0 until remoteFolders.length())
                    .asSequence()
                    .mapNotNull { remoteFolders.optJSONObject(it) }
                    .firstOrNull { it.optString("id") == folder.remoteId }
                val requests = cfg.optJSONObject("folderRequests")
                // A request matches when it targets this folder on this peer. With a blank
                // remoteId, any request id is accepted. getJSONObject throws JSONException if a
                // value under folderRequests is not an object.
                val order = if (requests != null) {
                    requests.keys()
                        .asSequence()
                        .map { requests.getJSONObject(it) }
                        .firstOrNull { request ->
                            request.optString("destination") == folder.id &&
                                request.optString("pair") == selected &&
                                (folder.remoteId.isBlank() || request.optString("id") == folder.remoteId)
                        }
                } else {
                    null
                }
                // Reported path first, then the requested source path, then the reported name.
                val source = remote?.optString("path")?.takeIf { it.isNotBlank() }
                    ?: order?.optString("sourcePath")?.takeIf { it.isNotBlank() }
                    ?: remote?.optString("name")?.takeIf { it.isNotBlank() }
                    ?: "Waiting for the paired device to report its folder"
                val row = FrameLayout(m.context)
                row.tag = "sync.folder.pair:$selected/${folder.id}"
                row.isFocusable = true
                m.column.addView(
                    row,
                    LinearLayout.LayoutParams(-1, -2).apply {
                        topMargin = m.dp(8)
                        bottomMargin = m.dp(8)
                    },
                )
                val endpoints = SyncFolderEndpoints.savedFolder(folder.mode, folder.received, folder.modeKnown)
                // This key identifies the folder row for reordering and for the options toggle. It
                // matches the suffix of the row tag.
                val key = "$selected/${folder.id}"
                val more = ImageButton(requireContext())
                more.setImageResource(R.drawable.ic_more)
                more.contentDescription = "Options for ${folder.name}"
                more.background = null
                more.imageTintList = ColorStateList.valueOf(
                    MaterialColors.getColor(m.column, android.R.attr.textColorPrimary),
                )
                more.setOnClickListener {
                    // Only one folder's options can be open at a time. Tapping the open one closes
                    // it, and tapping another moves the open state there.
                    expandedFolderActions = if (expandedFolderActions == key) null else key
                }
                val sourceFiles = SyncFileRow(this, true)
                val destinationFiles = SyncFileRow(this, true)
                val sourceView = folderEndpoint(peer, folder, source, m, selected, more, endpoints.source, sourceFiles)
                // Both endpoints get the same source text. Which side shows it is decided inside
                // folderEndpoint from the endpoint passed in.
                val destinationView =
                    folderEndpoint(peer, folder, source, m, selected, more, endpoints.destination, destinationFiles)
                reorder.add(row, key, reorderHandle(m))
                // Each folder adds two file rows, one per endpoint, keyed by peer, folder id and
                // whether that endpoint is local.
                fileRows.add(FileRow(selected, folder.id, endpoints.source.local, sourceFiles))
                fileRows.add(FileRow(selected, folder.id, endpoints.destination.local, destinationFiles))
                val offer = cfg.optJSONObject("folderOffers")?.optJSONObject(folder.id)
                val runControl = folderRunControl(
                    selected,
                    folder.id,
                    folder.name,
                    SyncRunnableFolders.ids(cfg).contains(folder.id),
                ) { runFolder(selected, folder) }
                // The resend action is built from the received flag and the offer status. The
                // resend itself runs through gate.
                val resend = syncFolderResendCommand(folder.received, offer?.optString("status")) {
                    gate { resendFolder(selected, folder) }
                }
                val controls: @Composable (TextStyle, TextStyle) -> Unit = { modeStyle, commandStyle ->
                    SyncPairControls(
                        endpoints.modeLabel,
                        folder.name,
                        folder.enabled,
                        true,
                        runControl.command.value,
                        { enabled -> gate { setFolderEnabled(selected, folder, enabled) } },
                        modeStyle,
                        commandStyle,
                        resend,
                    ) {}
                }
                // An offer without an acceptance notice version passes an empty string here.
                val acceptedDestination = syncFolderHasAcceptedDestination(
                    folder.remoteId,
                    offer?.optString("acceptanceNoticeVersion") ?: "",
                )
                // With no matching request there is no pending edit, and the helper is not called.
                val pendingEdit = order != null && syncFolderHasPendingEdit(
                    folder.id,
                    folder.remoteId,
                    order.optString("id"),
                    order.optString("destination"),
                    order.optString("status"),
                )
                val cloudName = peer?.optString("name", "Cloud") ?: "Cloud"
                val pairNotes = syncFolderPairNotes(
                    offer?.optString("status"),
                    folder.received,
                    acceptedDestination,
                    pendingEdit,
                    cloudName,
                    SyncFolderCloud.pending(cfg, folder.id),
                )
                val suggestion = SyncReceivingFolder.suggestion(folder)
                // The repeated-name hint always comes after the pair notes and is added only when
                // a suggestion exists.
                val notes = pairNotes + listOfNotNull(
                    if (suggestion != null) {
                        "Repeated receiving-folder name. Open Edit to review ${suggestion.path}."
                    } else {
                        null
                    },
                )
                val progress = createFolderProgress(selected, folder.id)
                val notesText = TextView(m.context)
                // The notes are drawn in Compose but take their color, typeface and size from this
                // TextView. textSize reads back in pixels and is converted to sp: 12sp at density
                // 2.0 and font scale 1.0 reads as 24px and converts back to 12.sp.
                notesText.textSize = 12f
                val sourceFilesHost = pairVisibilityHost(sourceFiles)
                val destinationFilesHost = pairVisibilityHost(destinationFiles)
                val progressHost = pairVisibilityHost(progress)
                row.addView(
                    pairControlHost { modeStyle, commandStyle ->
                        SyncPairedFolderCard(
                            { PairedFolderView(sourceView) },
                            { PairedFolderView(destinationView) },
                            { controls(modeStyle, commandStyle) },
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                            sourceFiles = { PairedFolderView(sourceFilesHost) },
                            destinationFiles = { PairedFolderView(destinationFilesHost) },
                            notes = {
                                val color = Color(notesText.currentTextColor)
                                val family = FontFamily(notesText.typeface)
                                val density = LocalDensity.current
                                val fontSize = with(density) { notesText.textSize.toSp() }
                                SyncFolderPairNotes(
                                    notes,
                                    TextStyle(color = color, fontSize = fontSize, fontFamily = family),
                                    6.dp,
                                )
                            },
                            progress = { PairedFolderView(progressHost) },
                            actions = { FolderPairActions(key, commandStyle, selected, folder) },
                        )
                    },
                    FrameLayout.LayoutParams(-1, -2),
                )
            }
        }
        // This runs after every folder's progress view exists, so each one starts with the current
        // activity rather than empty.
        updateFolderProgress(SyncActivity.current)
        // Run-all appears only for a confirmed peer with at least one folder. Its command is
        // enabled only when some folder is runnable.
        val runAll = if (confirmed(cfg) && folderList.isNotEmpty()) {
            folderRunControl(
                selected,
                null,
                peer?.optString("name", "this device") ?: "",
                SyncRunnableFolders.ids(cfg).isNotEmpty(),
            ) { runFolders(selected, folderList) }
        } else {
            null
        }
        val addFolder = m.shortcutButton("+ " + getString(R.string.sync_add_folder_title)) {
            gate { showAddFolderChoices(selected) }
        }
        m.column.addView(
            pairControlHost { _, style ->
                val runButton: (@Composable () -> Unit)? = if (runAll == null) {
                    null
                } else {
                    { SyncPairCommandButton(runAll.command.value, style) }
                }
                SyncFolderActionRow(
                    Modifier.padding(top = 12.dp, bottom = 8.dp),
                    12.dp,
                    runButton,
                ) {
                    // The factory returns the button built above, so the same View is hosted
                    // inside the Compose row.
                    AndroidView(factory = { addFolder })
                }
            },
            LinearLayout.LayoutParams(-1, -2),
        )
        updateFolderProgress(SyncActivity.current)
        info(
            m,
            "Add as many separate folders as needed. Each maps to a folder chosen on the other phone. Overlapping parent/subfolders are kept out to avoid processing the same files twice.",
        )
    }
}
