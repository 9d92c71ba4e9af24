/*
 * Restarts device sync and asks to push a paused setup run's folders to its peer.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncPush
import app.iso.gk.utils.showMessage
import app.obvoto.shared.screens.SyncFolderSetupRun

internal fun resumeFolderSetupPush(appContext: Context, paused: SyncFolderSetupRun, fragment: DeviceSyncFragment) {
    // Nothing happens when device sync is disabled.
    if (!DeviceSync.enabled(appContext)) return
    DeviceSync.start(appContext)
    // An error is shown only while the fragment is still attached.
    SyncPush.request(appContext, paused.peer, paused.folderIds) { error ->
        if (error != null && fragment.isAdded) fragment.requireContext().showMessage(error)
    }
}
