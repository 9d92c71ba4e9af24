/*
 * Renames a peer device, then re-renders the fragment if it is still attached.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import app.iso.gk.sync.SyncDeviceNames
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun DeviceSyncFragment.renameDeviceTo(context: Context, peer: String, name: String) {
    // If the callback gets an error message, this throws IllegalStateException and render is
    // skipped.
    suspendCancellableCoroutine<Unit> { continuation ->
        SyncDeviceNames.rename(context, peer, name, renameResultCallback(continuation))
    }
    if (isAdded) render()
}
