package app.iso.gk.ui.offcanvas

import android.widget.TextView
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncFolders
import app.iso.gk.sync.SyncPeers
import app.iso.gk.sync.SyncRunQueue
import app.iso.gk.ui.showSharedDialog
import app.obvoto.shared.screens.SyncDestinationChoice
import app.obvoto.shared.screens.SyncFolderConnectionField
import app.obvoto.shared.screens.SyncFolderEditorActions
import app.obvoto.shared.screens.SyncFolderEditorLayout
import app.obvoto.shared.screens.SyncFolderEditorNote
import app.obvoto.shared.screens.SyncFolderEditorTrust
import app.obvoto.shared.screens.SyncFolderEndpointsForm
import app.obvoto.shared.screens.SyncFolderScheduleForm
import app.obvoto.shared.screens.SyncFolderTrustConfirmation
import app.obvoto.shared.screens.SyncReceivingFolderForm
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors
import com.google.android.material.materialswitch.MaterialSwitch
import java.io.File
import org.json.JSONObject

/**
 * Hosts the device sync sheets. The fields below hold editor state that lasts across
 * recompositions of a sheet.
 */
class DeviceSyncFragment : Fragment() {

    /**
     * The overflow menu toggles this. Delete is only offered while it is true, and it is reset
     * before the delete confirmation opens.
     */
    private var editorActionsExpanded = false
    /**
     * Non-null while a Cloud change is proposed. That locks the name, the on/off switch, the
     * connection and the remote folder picker. True proposes this device as Cloud; false proposes
     * the peer.
     */
    private var folderDraftCloud: Boolean? = null
    /**
     * The peer the current draft belongs to. A late trust confirmation is only applied if this
     * still matches.
     */
    private var folderDraftPeer: String? = null
    private var pickingReceivingFolder = false
    /**
     * Remote folder dropdown. Selecting an entry collapses it.
     */
    private var remoteFoldersExpanded = false

    /** Folder pair editor: name, paths, schedule, connection and Cloud trust. */
    private fun folderEditor(
        folder: SyncFolders.Folder, saved: SyncFolders.Folder?, connected: Boolean, existing: Boolean,
        peerId: String, peer: JSONObject, role: String, routeLabel: String,
        remote: List<SyncDestinationChoice>, remoteFailure: Boolean, showReceivingFolder: Boolean,
        receivingFolder: String, suggestedFolder: File?, repeatHours: Int, selectedCycle: Int,
        deviceSchedule: Boolean, config: JSONObject, trustSwitch: MaterialSwitch?, fingerprint: String?,
        cloudPeerName: String, titleView: TextView, summaryView: TextView, route: String,
    ) = composeSheet("sync-folder-editor") { ui ->
        @Composable { style: TextStyle, commandStyle: TextStyle ->
            val density = LocalDensity.current
            // Resolved from the theme attribute on the sheet's column, so it follows the active
            // theme.
            val secondaryColor = Color(MaterialColors.getColor(ui.column, android.R.attr.textColorSecondary))
            // Falls back to the stored folder until a draft exists. Schedule and trust read from
            // this value.
            val current = folderDraft ?: folder
            // Keyed by folder id, so the text survives recomposition but resets when a different
            // folder opens. Edits are also copied into folderDraft.
            val nameState = remember(folder.id) { mutableStateOf(folder.name) }
            // These views are only measured for text size and colour to build Compose styles.
            // Remembering them per sheet avoids recreating them on every recomposition.
            val titleText = remember(ui) { TextView(ui.context).apply { textSize = 22f } }
            val actionButton = remember(ui) { MaterialButton(ui.context).apply { textSize = 13f } }
            val textColor = Color(titleText.currentTextColor)
            // Snapshot for this composition. The click handlers below read folderDraft live
            // instead.
            val draft = folderDraft
            // Running is only offered once the draft matches the stored folder.
            val matchesSaved = draft != null && (saved?.copy(name = saved.name) == draft || saved == draft)
            // A local val so the Boolean? smart-casts inside the notice text.
            val draftCloud = folderDraftCloud
            SyncFolderEditorLayout(
                actions = SyncFolderEditorActions(
                    onBack = this@DeviceSyncFragment::popSheet,
                    onSave = { gate { saveFolderDraft() } },
                    onMenu = { editorActionsExpanded = !editorActionsExpanded; render() },
                    onRun = if (existing) {{
                        gate {
                            // Reloads the folder from config when clicked, not from the `saved`
                            // value captured at composition. This catches a pair removed or
                            // changed since the sheet was drawn.
                            val stored = SyncFolders.list(SyncPeers.view(DeviceSync.config(requireContext()), peerId))
                                .firstOrNull { it.id == folder.id }
                                ?: error("This folder pair was removed")
                            // Compares against the live draft, so unsaved edits made after
                            // rendering still block the run.
                            if (stored.copy(name = stored.name) != folderDraft && stored != folderDraft) {
                                error("Save your changes before running sync")
                            }
                            // Runs only this folder pair, not every pair for the peer.
                            startFolders(peerId, listOf(folder.id))
                        }
                    }} else null,
                    onDelete = if (editorActionsExpanded && existing) {{
                        editorActionsExpanded = false
                        // Deletion happens only after the user confirms. Cancel leaves the folder
                        // untouched.
                        alertDialog().setMessage(
                            "Delete \"${folder.displayName()}\"? " +
                                "Affected file index entries will be removed and all keys scheduled for this folder will be wiped.",
                        ).setPositiveButton("Delete") { _, _ -> gate { removeFolder(peerId, folder.id) } }
                            .setNegativeButton("Cancel", null).show()
                    }} else null,
                    runEnabled = connected && matchesSaved,
                    saving = savingFolderDraft,
                ),
                headerStyle = textStyle(density, titleText, textColor),
                actionStyle = textStyle(density, actionButton, commandStyle.color),
                closeIcon = { Icon(painterResource(app.iso.gk.R.drawable.ic_close), null, Modifier.size(24.dp), tint = textColor) },
                overflowIcon = { Icon(painterResource(app.iso.gk.R.drawable.ic_more), null, Modifier.size(24.dp), tint = textColor) },
                endpoints = SyncFolderEndpointsForm(
                    name = nameState.value,
                    nameEditable = folderDraftCloud == null,
                    peerName = peer.optString("name", "Paired device"),
                    role = role,
                    localPath = folder.path,
                    routeLabel = routeLabel,
                    options = remote,
                    expanded = remoteFoldersExpanded,
                    onNameChange = {
                        nameState.value = it
                        folderDraft = folderDraft?.copy(name = it)
                    },
                    onSelect = { selected ->
                        folderDraft = folderDraft?.copy(remoteId = selected.id)
                        remoteFoldersExpanded = false
                        render()
                    },
                    onToggleExpanded = if (remoteFailure || folderDraftCloud != null) null else {{
                        // Opening the list with no remote folders reports an error instead of
                        // showing an empty dropdown.
                        gate {
                            if (remote.isEmpty()) error("Open Sync on the paired device so its folders become available")
                            remoteFoldersExpanded = !remoteFoldersExpanded
                            render()
                        }
                    }},
                    receivingFolder = if (!showReceivingFolder) null else SyncReceivingFolderForm(
                        onChoose = {
                            gate {
                                // The receiving folder cannot change while a transfer or queued
                                // run is active.
                                if (DeviceSync.isTransferring || SyncRunQueue.active) error("Stop sync before changing the receiving folder")
                                // Set before the picker launches.
                                pickingReceivingFolder = true
                                pickFolder()
                            }
                        },
                        value = receivingFolder,
                        suggestion = suggestedFolder?.path,
                        onUseSuggestion = {
                            if (suggestedFolder != null) {
                                // Only the draft changes here. The stored folder is untouched
                                // until the draft is saved.
                                folderDraft = folderDraft?.copy(path = suggestedFolder.path)
                                render()
                            }
                        },
                    ),
                ),
                schedule = SyncFolderScheduleForm(
                    enabled = current.enabled,
                    scheduleHours = current.scheduleHours,
                    repeatHours = repeatHours,
                    selectedCycle = selectedCycle,
                    inheritedScheduleLabel = "Use device schedule",
                    inheritedSchedule = true,
                    onEnabledChange = if (folderDraftCloud != null) null else ({ checked: Boolean ->
                        folderDraft = folderDraft?.copy(enabled = checked)
                    }),
                    onScheduleChange = if (deviceSchedule) null else ({ hours: Int? ->
                        folderDraft?.copy(scheduleHours = hours)?.let { updateSchedule(config, it) }
                    }),
                    helper = "The folder’s current on/off state is retained during the Cloud change.",
                    scheduleNote = if (deviceSchedule) "Schedule is controlled by the Cloud device." else null,
                ),
                bodyStyle = style,
                commandStyle = commandStyle,
                options = {
                    folderOptions(
                        folder, config, cloudPeerName, style, titleView, summaryView,
                        secondaryColor, commandStyle, density, remoteFailure,
                    )
                },
                connection = {
                    val shown = folderDraft ?: folder
                    SyncFolderConnectionField(
                        connection = shown.connection,
                        textValue = route,
                        textStyle = commandStyle,
                        labelStyle = style,
                        onTextChange = { route -> folderDraft = folderDraft?.copy(connection = route) },
                        editable = !remoteFailure && folderDraftCloud == null,
                        fallbackDestinationName = if (shown.received) peer.optString(
                            "name",
                            "the Cloud device",
                        ) else null,
                    )
                },
                isNew = !existing,
                horizontalPadding = 24.dp,
                sectionSpacing = 16.dp,
                notice = if (draftCloud == null) null else SyncFolderEditorNote(
                    message = "Proposed Cloud: ${if (draftCloud) DeviceSync.deviceName(requireContext()) else peer.optString("name", "Paired device")}. The current file direction is preserved below. Review the sync method and deletion options. Save requests the other device's acceptance; Cancel leaves the existing Cloud and settings unchanged.",
                    style = style,
                    padding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
                ),
                trust = if (trustSwitch == null) null else SyncFolderEditorTrust(
                    checked = current.trustedCloud,
                    labelStyle = textStyle(density, trustSwitch, Color(trustSwitch.currentTextColor)),
                    onCheckedChange = { enabled ->
                        if (!enabled) updateTrust(peerId, folder, false)
                        else requireActivity().showSharedDialog(viewLifecycleOwner, "sync-folder-trust") { close ->
                            SyncFolderTrustConfirmation(
                                fingerprint = fingerprint!!,
                                folderName = current.name,
                                cancel = { close() },
                                confirm = {
                                    if (close() && folderDraftPeer == peerId && folderDraft?.id == folder.id) {
                                        // Applied only if the dialog actually closed and the
                                        // editor still holds the same peer and folder. A
                                        // confirmation for a sheet that has since changed is
                                        // dropped.
                                        updateTrust(peerId, folder, true)
                                    }
                                },
                            )
                        }
                    },
                ),
                notices = listOf(SyncFolderEditorNote(
                    "Instant upload watches this folder while obvoTo is open. " +
                        "The selected deletion option controls whether removals go to Recycle Bin or are permanent.",
                    style,
                    PaddingValues(horizontal = 16.dp, vertical = 10.dp),
                )),
            )
        }
    }

}
