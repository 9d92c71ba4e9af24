/*
 * Creates a folder draft at a path for one peer. Any thrown exception is captured in the Result
 * instead of being raised.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncFolderDrafts
import app.iso.gk.sync.SyncFolders
import app.iso.gk.sync.SyncPeers

internal suspend fun newFolderDraftOutcome(appContext: Context, peerId: String, path: String): Result<Pair<SyncFolders.Folder, Boolean>> = runCatching {
    val peer = SyncPeers.view(DeviceSync.config(appContext), peerId)
    val folder = SyncFolderDrafts.create(peer, path)
    // The Boolean is true when no folder in the peer's current list has the draft's id.
    folder to (SyncFolders.list(peer).none { it.id == folder.id })
}
