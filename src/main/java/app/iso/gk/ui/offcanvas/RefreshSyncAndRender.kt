/*
 * Starts a pairing refresh and renders the fragment twice, once at once and once after the refresh
 * ends. Failures are shown as a message.
 */
package app.iso.gk.ui.offcanvas

import app.iso.gk.sync.SyncPairing
import app.iso.gk.utils.showMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun refreshSyncAndRender(fragment: DeviceSyncFragment, group: GroupedMenuUi) {
    // While a folder reorder drag is active, nothing is refreshed or rendered.
    if (fragment.folderReorder?.isDragging == true) return
    val context = group.context.applicationContext
    try {
        SyncPairing.refresh(context, true)
        fragment.render()
        // Polls every 150 ms until the refresh is no longer running.
        while (SyncPairing.refreshInProgress()) delay(150)
        // The fragment may have been detached or lost its menu during the wait, so the second
        // render is skipped in that case.
        if (fragment.isAdded && fragment.menu != null) fragment.render()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        context.showMessage(error.message ?: "Could not refresh Sync")
    }
}
