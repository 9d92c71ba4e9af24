/*
 * Builds a per-peer snapshot of which folders may sync, read from a sync state JSON root. For each
 * peer id, it keeps the peer's runnable folders keyed by folder id. It also keeps the subset that
 * runs automatically, which is filled only when the peer is enabled and set to sync when the app
 * opens. Alongside, it records the push expiry and the earliest future cloud-change expiry across
 * all peers. Peer.eligible picks between the two maps.
 */
package app.iso.gk.sync

import org.json.JSONObject

internal class AutoSchedule(
    val peers: Map<String, Peer>,
    val pushExpires: Long,
    val validUntil: Long,
) {
    class Peer(
        val onOpen: Boolean,
        val folders: Map<String, SyncFolders.Folder>,
        val automatic: Map<String, SyncFolders.Folder>,
    ) {
        /**
         * With open true, manual folders are left out, and the result is empty for a peer whose
         * onOpen is false.
         */
        fun eligible(open: Boolean): Map<String, SyncFolders.Folder> = if (open) automatic else folders
    }

    companion object {
        fun from(root: JSONObject): AutoSchedule {
            val now = System.currentTimeMillis()
            // Earliest pending cloud-change expiry across all peers.
            var until = Long.MAX_VALUE
            val peers = SyncPeers.ids(root).associateWith { id ->
                val view = SyncPeers.view(root, id)
                val cloud = view.optJSONObject("folderCloudChanges")
                val keys = cloud?.keys()
                if (keys != null) while (keys.hasNext()) {
                    val expires = cloud.optJSONObject(keys.next())?.optLong("expires") ?: 0L
                    // Missing or past expiries are ignored; for example, with now=1000 and
                    // expiries 900 and 1500, until becomes 1500.
                    if (expires > now) until = minOf(until, expires)
                }
                val enabled = SyncPeerControl.enabled(view) && SyncSchedule.whenAppOpens(view)
                val runnable = SyncRunnableFolders.ids(view)
                    .toSet()
                val pairs = SyncFolders.list(view)
                    .filter { it.id in runnable }
                    .associateBy { it.id }
                Peer(
                    onOpen = enabled,
                    folders = pairs,
                    automatic = if (enabled) pairs.filterValues { !SyncSchedule.manual(view, it) } else emptyMap(),
                )
            }
            return AutoSchedule(
                peers = peers,
                pushExpires = root.optLong("pushExpires"),
                validUntil = until,
            )
        }
    }
}
