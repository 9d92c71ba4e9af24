package app.iso.gk.ui.offcanvas

import android.widget.LinearLayout
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncFolders
import app.iso.gk.sync.SyncRunQueue
import app.iso.gk.ui.showSharedDialog
import app.iso.gk.utils.FileAccessPrompt
import app.iso.gk.utils.ObvoToStorage
import app.iso.gk.utils.showMessage
import app.obvoto.shared.screens.SyncAddFolderPrompt
import app.obvoto.shared.screens.SyncFolderSetupRun
import app.obvoto.shared.screens.SyncPage
import app.obvoto.shared.screens.awaitSyncFolderSetupIdle
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeviceSyncFragment : Fragment() {
    private var page: SyncPage = SyncPage.FOLDERS
    private var folderSetupRun: SyncFolderSetupRun? = null
    private var pickingSourcePeer: String? = null

    private fun resumeFolderSetup() {
        val paused = folderSetupRun ?: return
        val appContext = context?.applicationContext ?: return
        val scope = viewLifecycleOwnerLiveData.value?.lifecycleScope ?: return
        // Cleared before launching, so a second call while this one waits does not resume the same
        // run twice. If there is no context or view lifecycle, the run stays stored for a later
        // call.
        folderSetupRun = null
        scope.launch {
            try {
                // Wait until no transfer or queued sync run is active before resuming the paused setup.
                awaitSyncFolderSetupIdle { DeviceSync.isTransferring || SyncRunQueue.active }
                withContext(Dispatchers.IO) {
                    paused.resume(appContext)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // requireContext() throws once detached, so the message is shown only while the
                // fragment is still added.
                if (isAdded) showMessage(requireContext(), error.message ?: "Could not resume Sync")
            }
        }
    }

    internal fun closeFolderEditor() {
        // Closing is ignored while a draft save is in progress.
        if (savingFolderDraft) return
        setFolderDraft(null)
        page = SyncPage.FOLDERS
        render()
        resumeFolderSetup()
    }

    private fun showAddFolderChoices(peerId: String) {
        pauseForFolderSetup()
        val dialog = BottomSheetDialog(requireContext())
        val ui = GroupedMenuUi(requireContext(), true)
        // Set before dismiss() so the dismiss listener does not resume setup when a choice takes
        // over.
        var handled = false
        dialog.setOnDismissListener {
            if (!handled) resumeFolderSetup()
        }

        fun choose(action: () -> Unit) = gate {
            handled = true
            dialog.dismiss()
            try {
                action()
            } catch (error: Exception) {
                // A failed choice never reaches the editor, so setup resumes here before the error
                // propagates.
                resumeFolderSetup()
                throw error
            }
        }

        ui.column.addView(
            pairControlHost { labelStyle, commandStyle ->
                SyncAddFolderPrompt(
                    title = getString(R.string.sync_add_folder_title),
                    pickLabel = getString(R.string.sync_pick_folder),
                    defaultLabel = getString(R.string.sync_use_default_folder),
                    onKeepRunning = remember(dialog) { dialog::dismiss },
                    onPickFolder = {
                        choose {
                            // Stored before picking, so the picked folder can be tied to this
                            // peer.
                            pickingSourcePeer = peerId
                            pickFolder()
                        }
                    },
                    onUseDefault = {
                        choose { addDefaultFolder(peerId) }
                    },
                    titleStyle = labelStyle.copy(fontSize = 22.sp),
                    commandStyle = commandStyle.copy(fontSize = 16.sp),
                    closeIcon = {
                        Icon(
                            painter = painterResource(R.drawable.ic_close),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = labelStyle.color,
                        )
                    }
                )
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
        ui.showExpanded(dialog)
    }

    private fun addDefaultFolder(peerId: String) {
        if (!FileAccessPrompt.requireAccess(requireContext(), "creating the default sync folder")) {
            // No editor will open without file access, so the paused setup resumes now.
            resumeFolderSetup()
            return
        }
        val path = ObvoToStorage.syncFolder().path
        newFolderDraft(peerId, path)
    }

    private fun newFolderDraft(peerId: String, path: String) {
        val appContext = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            val outcome = withContext(Dispatchers.IO) {
                runCatching {
                    val device = SyncDevices.find(appContext, peerId)
                        ?: error("Sync device not found")
                    val folder = SyncFolders.draft(device, path)
                    val saved = device.folders.firstOrNull { it.id == folder.id }
                    (saved ?: folder) to (saved == null)
                }
            }
            // If the user left the folder list while the draft loaded, or loading failed, no
            // editor opens and setup resumes. A failure is then rethrown inside safely() by
            // getOrThrow().
            if (page != SyncPage.FOLDERS || outcome.isFailure) resumeFolderSetup()
            if (page != SyncPage.FOLDERS) return@launch
            safely(peerId) {
                val (folder, isNew) = outcome.getOrThrow()
                editFolder(peerId, folder, isNew)
            }
        }
    }

    private fun removeFolder(peerId: String, folderId: String) =
        showSharedDialog(requireActivity(), viewLifecycleOwner, "sync-folder-removal") {
            SyncFolderRemovalDialog(
                onRemove = {
                    gate {
                        try {
                            SyncFolders.remove(requireContext(), peerId, folderId)
                        } catch (error: Exception) {
                            if (view != null) showMessage(requireContext(), error.message ?: "Could not remove folder")
                            // Rethrown so finishFolderWork() is skipped and gate sees the failure.
                            throw error
                        }
                        finishFolderWork()
                    }
                },
                onKeepRunning = it,
            )
        }

}
