/*
 * Decides whether a pending request may apply to a folder that is received, trusted-cloud and not
 * active; any missing config object or mismatch yields false.
 */
package app.iso.gk.sync

import org.json.JSONObject

object SyncFolderTrust {
    fun allows(cfg: JSONObject, request: JSONObject, folder: SyncFolders.Folder?, active: Boolean): Boolean {
        if (folder == null || active || !folder.received || !folder.trustedCloud) return false
        val peer = cfg.optJSONObject("peer") ?: return false
        val paired = cfg.optJSONObject("pairedHost") ?: return false
        // The peer's id and key must both equal the paired host's, and SyncUnpair must not block
        // that id.
        if (paired.optString("id") != peer.optString("id") ||
            paired.optString("key") != peer.optString("key") ||
            SyncUnpair.blocked(cfg, peer.optString("id"))
        ) return false
        return request.optString("status") == "pending" &&
            request.optString("pair") == peer.optString("id") &&
            request.optString("destination") == folder.id &&
            request.optString("id") == folder.remoteId &&
            request.optString("requestedDestination").let {
                // A blank requested destination is accepted; otherwise it must name this folder.
                it.isBlank() || it == folder.id
            }
    }
}
