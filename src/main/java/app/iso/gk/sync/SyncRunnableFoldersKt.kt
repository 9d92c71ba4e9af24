/*
 * Extension helpers that turn a SyncFolders.Folder into a run request target or a queued transfer
 * policy. currentSendPolicy re-checks peer, unpair and cloud state before it rebuilds a policy for
 * an outgoing folder.
 */
@file:JvmName("SyncRunnableFoldersKt")

package app.iso.gk.sync

import android.content.Context
import org.json.JSONObject

internal fun SyncFolders.Folder.runRequestTarget() =
    SyncRunRequest.Folder(id, remoteId, received, enabled)

internal fun SyncFolders.Folder.transferPolicy(context: Context, config: JSONObject) =
    SyncQueuedRun.Policy(
        path,
        "",
        remoteId,
        mode,
        SyncOptionsJson.effective(config, this),
        SyncTransport.folderRoute(context, config.getJSONObject("peer"), this),
        config.optJSONObject("folderOffers")?.optJSONObject(id)?.optString("revision").orEmpty(),
        config.optJSONObject("folderCloudEpochs")?.optString(id).orEmpty(),
        SyncCategories.transferSignature(config, tool),
        tool,
    )

/** Rebuild a send transfer policy only while the folder's offer is absent or accepted. */
internal fun JSONObject.currentSendPolicy(context: Context, folderId: String): SyncQueuedRun.Policy? {
    if (!SyncPeerControl.enabled(this) || SyncUnpair.blocked(this, SyncPeers.selected(this)) ||
        SyncFolderCloud.pending(this, folderId)) return null
    // Received folders, disabled folders and unknown ids all yield null.
    val folder = SyncFolders.list(this).firstOrNull {
        it.id == folderId && it.enabled && !it.received
    } ?: return null
    val offer = optJSONObject("folderOffers")?.optJSONObject(folderId)
    if (offer != null && offer.optString("status") != "accepted") return null
    return folder.transferPolicy(context, this)
}
