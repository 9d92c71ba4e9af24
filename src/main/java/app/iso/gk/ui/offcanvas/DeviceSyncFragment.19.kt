package app.iso.gk.ui.offcanvas

import android.content.res.ColorStateList
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.Fragment
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncActivity
import app.iso.gk.sync.SyncFolderRequests
import app.iso.gk.sync.SyncFolders
import app.iso.gk.sync.SyncProfileIdentity
import app.iso.gk.sync.SyncRunQueue
import app.iso.gk.ui.SyncFileRow
import app.iso.gk.ui.custom.SyncDirectionView
import app.iso.gk.utils.DuplicateScanCompletion
import app.obvoto.shared.screens.SyncFolderPairActions
import app.obvoto.shared.screens.SyncFolderSetupRun
import app.obvoto.shared.screens.SyncRunTarget
import com.google.android.material.color.MaterialColors

class DeviceSyncFragment : Fragment() {

    private var folderSetupRun: SyncFolderSetupRun? = null

    @Composable
    private fun folderEndpointArtwork(endpoint: SyncDirectionView, rail: SyncFileRow, endpointIcon: ImageView, ui: GroupedMenuUi) {
        Box(modifier = Modifier.padding(end = 12.dp), contentAlignment = Alignment.TopStart) {
            // factory hands back the caller's existing ImageView, so it must not already have a
            // parent.
            rail.EndpointArtwork { modifier, compact ->
                AndroidView(
                    factory = { endpointIcon },
                    modifier = modifier.size(if (compact) 19.dp else 40.dp, if (compact) 19.dp else 44.dp),
                    update = { icon -> folderEndpointPad(ui, compact, icon) },
                )
            }
        }
        AndroidView(factory = { endpoint }, modifier = Modifier.size(width = 28.dp, height = 32.dp))
    }

    private fun folderEndpointPad(ui: GroupedMenuUi, button: Boolean, icon: ImageView) {
        // Compact icons get 3dp padding and a surface-colored tint; full-size icons get 8dp and no
        // tint.
        val padding = ui.dp(if (button) 3 else 8)
        icon.setPadding(padding, padding, padding, padding)
        // update runs again whenever compact changes on the same ImageView, so the full-size
        // branch clears the tint rather than keeping the compact one.
        icon.backgroundTintList = if (button) {
            ColorStateList.valueOf(
                MaterialColors.getColor(ui.column, app.iso.gk.R.attr.colorSurface),
            )
        } else {
            null
        }
    }

    @Composable
    private fun folderEndpointSubtitle(view: Boolean, paddingView: TextView, density: Density) {
        if (view) {
            BasicText(text = SyncProfileIdentity.label(false, true).trim(), style = folderEndpointStyle(density, paddingView))
        }
    }

    private fun folderStart(peerId: String, folder: SyncFolders.Folder) {
        startFolders(peerId, listOf(folder.id))
    }

    private fun folderResendQueued(peerId: String, folder: SyncFolders.Folder) {
        SyncFolderRequests.resend(requireContext(), peerId, folder.id)
        DuplicateScanCompletion.success(
            "Request queued again. It will be delivered when the other device is available.",
            "Folder request",
        )
    }

    private fun folderSetEnabled(peerId: String, folder: SyncFolders.Folder, enabled: Boolean) {
        DeviceSync.setFolderEnabled(requireContext(), peerId, folder.id, enabled)
        render()
    }

    @Composable
    private fun folderActionsRow(activeId: String, paddingView: TextStyle, peerId: String, folder: SyncFolders.Folder) {
        // Only the folder whose id matches expandedFolderActions shows its actions.
        val expanded = expandedFolderActions == activeId
        if (expanded) {
            SyncFolderPairActions(
                paddingView,
                { gate { editFolder(peerId, folder) } },
                { folderRemove(peerId, folder) },
            )
        }
    }

    private fun folderRemove(peerId: String, folder: SyncFolders.Folder) {
        removeFolder(peerId, folder.id)
    }

    private fun startEnabledFolders(peerId: String, folders: List<SyncFolders.Folder>) {
        // Disabled folders are skipped; if none are enabled, an empty list is passed.
        startFolders(peerId, folders.filter { it.enabled }.map { it.id })
    }

    private fun pauseForFolderSetup() {
        // A run is captured only once; a repeat call would otherwise overwrite the saved targets
        // with whatever is left after DeviceSync.stop().
        if (folderSetupRun != null) return
        val activity = SyncActivity.current
        // Nothing is paused while a Quick Share transfer is running.
        if (activity.active && activity.quickShare) return
        val active = SyncRunTarget.active(activity.active, activity.peerId, activity.folderId)
        // Queue keys carry mappingId, which becomes the folder half of each SyncRunTarget.
        val queued = SyncRunQueue.inFlight().map { key ->
            SyncRunTarget(key.peerId, key.mappingId)
        }
        // When capture finds nothing to resume it returns null, and sync is left running
        // untouched.
        val run = SyncFolderSetupRun.capture(active, queued) ?: return
        // The run is stored before stopping, so the active folder and queued folders are already
        // recorded when stop() runs.
        folderSetupRun = run
        DeviceSync.stop()
    }

}
