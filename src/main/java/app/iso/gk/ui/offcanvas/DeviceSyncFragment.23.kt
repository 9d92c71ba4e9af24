package app.iso.gk.ui.offcanvas

import android.content.Context
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.fragment.app.Fragment
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncControlEdits
import app.iso.gk.sync.SyncFolderCloud
import app.iso.gk.sync.SyncFolders
import app.iso.gk.sync.SyncOptionsJson
import app.iso.gk.sync.SyncPeers
import app.iso.gk.sync.SyncPlan
import app.iso.gk.sync.SyncRunQueue
import app.iso.gk.sync.SyncRunnableFolders
import app.iso.gk.ui.showSharedDialog
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.showMessage
import app.obvoto.shared.screens.SyncFolderEditorPolicy
import app.obvoto.shared.screens.SyncManualInstantDialog
import app.obvoto.shared.screens.SyncPage
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class DeviceSyncFragment : Fragment() {
    private var page = SyncPage.FOLDERS
    private var methodExpanded = false
    private var folderDraftPeer: String? = null
    private var folderDraftNew = false
    private var folderDraftCloud: Boolean? = null

    companion object

    // Runs inside the control edit: saves the folder and stores the follow-up message and whether it can run now.
    private fun saveFolderDraftSubmit(
        saveController: Boolean,
        appContext: Context,
        peerId: String,
        draft: SyncFolders.Folder,
        result: Ref.ObjectRef<Pair<String, Boolean>?>
    ) {
        // Read before anything is saved, so it reflects whether a run was already underway when
        // this edit started.
        val manualRunActive = DeviceSync.isTransferring() || SyncRunQueue.active
        val savedFingerprint = Ref.BooleanRef()
        val savedFolder = Ref.BooleanRef()
        val controllerChanged = Ref.BooleanRef()
        if (saveController) {
            DeviceSync.saveNewFolder(appContext, peerId, draft)
            savedFolder.element = true
        } else {
            DeviceSync.configureFolder(appContext, peerId, draft.id) { cfg ->
                val existing = SyncFolders.folder(cfg, peerId, draft.id)
                // A folder not yet in the config counts as an empty controller, so any non-empty
                // draft controller counts as a change.
                controllerChanged.element = existing?.controller.orEmpty() != draft.controller
                savedFingerprint.element = existing?.folderId.orEmpty() != draft.folderId
            }
        }
        // Only the configure branch can set this flag, so the enabled state is re-applied only
        // when an existing folder's folderId changed.
        if (savedFingerprint.element) {
            DeviceSync.setFolderEnabled(appContext, peerId, draft.id, draft.enabled)
        }
        // Read after the save so the runnable check sees the stored folder, not the old one.
        val view = SyncPeers.view(DeviceSync.config(appContext), peerId)
        val runnable = SyncRunnableFolders.ids(view, listOf(draft.id)).isNotEmpty()
        // Order matters: a changed controller always wins, even when the folder could run now.
        val message = when {
            controllerChanged.element -> "Receiving folder changed. Review and enable this pair when ready."
            runnable -> "Run sync for ${draft.name} now?"
            savedFolder.element && manualRunActive -> {
                // An offer marked "auto" means the other device still has to accept before the
                // queued run can start.
                val waitingForAccepted = view.optJSONObject("folderOffers")
                    ?.optJSONObject(draft.id)
                    ?.optBoolean("auto") == true
                if (waitingForAccepted) {
                    "Waiting for the other device to accept the changes. A queued run starts after the current sync finishes."
                } else {
                    SyncRunnableFolders.unavailableMessage(view, listOf(draft.id))
                }
            }

            else -> SyncRunnableFolders.unavailableMessage(view, listOf(draft.id))
        }
        // The second value tells the result step whether to offer running the folder now.
        result.element = message to runnable
    }

    private fun saveFolderDraftResult(
        saveController: Boolean,
        appContext: Context,
        peerId: String,
        draft: SyncFolders.Folder,
        result: Ref.ObjectRef<Pair<String, Boolean>?>,
        error: String?
    ) {
        // Cleared before any check so a failed or stale save never blocks the next one.
        savingFolderDraft = false
        // The editor may have closed or moved to another folder or peer while the edit ran; only
        // then is the UI left alone.
        if (
            view != null &&
            page == SyncPage.FOLDER_EDITOR &&
            folderDraft?.id == draft.id &&
            folderDraftPeer == peerId
        ) {
            if (error != null) {
                showMessage(requireContext(), error)
            } else {
                val value = result.element
                // Null means the submit block never stored a result, so the editor stays open.
                if (value != null) {
                    folderDraft = null
                    folderDraftNew = false
                    page = SyncPage.FOLDERS
                    render()
                    showFolderSaved(value.first, value.second, peerId, draft.id)
                    resumeFolderSetup()
                }
            }
        }
        // Runs even when the editor is gone; new folders pass null instead of their id.
        if (error == null) {
            refreshSavedFolder(appContext, peerId, draft.id.takeUnless { saveController })
        }
    }

    @Composable
    private fun folderEditorContent(
        fragment: DeviceSyncFragment,
        peer: String,
        folder: SyncFolders.Folder,
        cfg: JSONObject,
        heading: TextStyle,
        subtitle: TextView,
        metaColor: Color,
        meta: TextStyle,
        muted: TextView,
        density: Density,
        isNewFolder: Boolean
    ) {
        val draft = fragment.folderDraft ?: folder
        val effective = SyncOptionsJson.effective(cfg, draft)
        // valueOf throws IllegalArgumentException if the draft's mode is not a Mode name.
        val currentMode = SyncPlan.Mode.valueOf(draft.mode)
        val notice = if (isNewFolder) {
            "Managed by $peer. This device can enable or disable its folder pair."
        } else {
            null
        }
        SyncFolderEditorPolicy(
            mode = currentMode,
            policyNotice = notice,
            method = fragment.methodExpanded,
            options = effective,
            cloudEnabled = draft.useDefaults,
            titleStyle = heading,
            subtitleStyle = fragment.textStyleFor(density, subtitle, Color(subtitle.currentTextColor)),
            metadataStyle = fragment.textStyleFor(density, muted, metaColor),
            controlStyle = meta.copy(fontSize = with(density) { muted.textSize.toSp() }),
            onToggleMethod = { fragment.methodExpanded = !fragment.methodExpanded; fragment.render() },
            onModeSelected = { selected ->
                fragment.folderDraft = fragment.folderDraft?.copy(mode = selected)
                fragment.methodExpanded = false
                fragment.render()
            },
            onOptionsChanged = { updated ->
                val current = fragment.folderDraft
                if (current != null) {
                    fragment.folderEditorUpdateSchedule(fragment, cfg, current.copy(options = updated), false)
                }
            },
            onCloudEnabledChanged = { enabled ->
                val current = fragment.folderDraft
                if (current != null) {
                    // Copies the effective options into the draft so toggling defaults keeps the
                    // values the user currently sees.
                    fragment.folderEditorUpdateSchedule(
                        fragment,
                        cfg,
                        current.copy(options = effective, useDefaults = enabled)
                    )
                }
            },
            onOpenCloudSettings = {
                SettingsOffCanvas.showSync(fragment.parentFragmentManager)
            }
        )
    }

    @Composable
    private fun confirmManualInstantContent(
        fragment: DeviceSyncFragment,
        cfg: JSONObject,
        close: () -> Boolean
    ) {
        SyncManualInstantDialog(
            onDismiss = { if (close()) fragment.render() },
            onRunNow = {
                if (close()) {
                    val current = fragment.folderDraft
                    // Stores explicit options with instantOnSame off and defaults disabled; with
                    // no draft, the draft stays null.
                    fragment.folderDraft = current?.copy(
                        options = SyncOptionsJson.effective(cfg, current)
                            .copy(instantOnSame = false),
                        useDefaults = false
                    )
                    fragment.render()
                }
            }
        )
    }

    private fun textStyleFor(density: Density, view: TextView, color: Color): TextStyle =
        TextStyle(
            color = color,
            fontSize = with(density) { view.textSize.toSp() },
            fontFamily = FontFamily(view.typeface)
        )

    private fun confirmManualInstant(cfg: JSONObject) {
        showSharedDialog(requireActivity(), viewLifecycleOwner) { close ->
            confirmManualInstantContent(this, cfg, close)
        }
    }

    private fun saveFolderDraft() {
        // A pending Cloud change takes precedence and is sent as a proposal instead of a local
        // save.
        val draft = folderDraft;
        val peerId = folderDraftPeer;
        val cloud = folderDraftCloud
        if (draft != null && peerId != null && cloud != null) {
            SyncFolderCloud.propose(
                requireContext(),
                peerId,
                draft.id,
                cloud,
                draft
            ) { proposalError ->
                if (!isAdded) return@propose
                if (proposalError != null) {
                    showMessage(requireContext(), proposalError)
                } else {
                    folderDraftCloud = null
                    folderDraft = null
                    page = SyncPage.FOLDERS
                    render()
                    DuplicateScanCompletion.success(
                        "Waiting for the other device to accept the reviewed Cloud settings.",
                        "Cloud change requested"
                    )
                }
            }
            return
        }
        // The flag blocks a second submit while one is still running.
        if (draft != null && peerId != null && !savingFolderDraft) {
            savingFolderDraft = true
            // The application context is used because the callbacks can outlive this fragment.
            val appContext = requireContext().applicationContext
            // Captured now so later changes to folderDraftNew cannot affect this save.
            val saveController = folderDraftNew
            val result = Ref.ObjectRef<Pair<String, Boolean>?>()
            SyncControlEdits.submit(appContext, { error ->
                saveFolderDraftResult(saveController, appContext, peerId, draft, result, error)
            }, false) {
                saveFolderDraftSubmit(saveController, appContext, peerId, draft, result)
            }
        }
    }
}
