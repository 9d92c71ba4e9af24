/*
 * Decides which sync folders can run with the selected peer, and which message explains why none
 * can. Both functions stop early when SyncPeerControl reports sync off. ids also stops when
 * SyncUnpair blocks the selected pair, then maps each folder to a SyncRunEligibility.Mapping and
 * leaves the request filter and in-flight keys to SyncRunEligibility.ids.
 */
package app.iso.gk.sync

import java.io.File
import org.json.JSONObject

internal object SyncRunnableFolders {
    /**
     * Return the reason why a request has no runnable folder.
     */
    fun unavailableMessage(cfg: JSONObject, requested: List<String>? = null): String {
        if (!SyncPeerControl.enabled(cfg)) return "Sync with this device is off. Enable it on this device’s folder screen."
        // A null request covers every folder; otherwise only folders whose id was requested count.
        val wanted = requested?.toSet()
        val matchingFolders = SyncFolders.list(cfg).filter { wanted == null || it.id in wanted }
        // Sent folders keep their status in folderOffers under the local id, and received folders
        // keep it in folderRequests under the remote id.
        val pending = matchingFolders.any { folder ->
            val local = if (folder.received) cfg.optJSONObject("folderRequests")?.optJSONObject(folder.remoteId)
            else cfg.optJSONObject("folderOffers")?.optJSONObject(folder.id)
            local?.optString("status") == "pending"
        }
        if (pending) return "Changes are waiting for destination acceptance. Review the folder invitation on the receiving device."
        val enabledFolders = matchingFolders.filter { it.enabled }
        if (enabledFolders.isEmpty()) return "No active syncs for this device."
        // This is only reached when at least one enabled folder exists, so all() cannot pass on an
        // empty list.
        if (enabledFolders.all { !SyncCategories.folderEnabled(cfg, it.tool) }) return "Turn on a Sync category for this device before running this folder."
        return "No active syncs for this device."
    }

    fun ids(
        cfg: JSONObject,
        requested: List<String>? = null,
        inFlight: Set<SyncRunEligibility.Key> = emptySet(),
        checkPaths: Boolean = false,
    ): List<String> {
        if (!SyncPeerControl.enabled(cfg)) return emptyList()
        val pair = SyncPeers.selected(cfg)
        if (SyncUnpair.blocked(cfg, pair)) return emptyList()
        val selection = SyncCategories.selection(cfg)
        return SyncRunEligibility.ids(pair, SyncFolders.list(cfg).map { f ->
                val offerMatches = f.modeKnown && SyncRunEligibility.supportsMode(f.mode)
                // The status is empty when no record exists or the record names another pair. A
                // received folder's request must also name this folder as its destination.
                val offerStatus = if (!f.received) cfg.optJSONObject("folderOffers")?.optJSONObject(f.id)
                    ?.takeIf { it.optString("pair") == pair }?.optString("status").orEmpty()
                else cfg.optJSONObject("folderRequests")?.optJSONObject(f.remoteId)
                    ?.takeIf { it.optString("pair") == pair && it.optString("destination") == f.id }?.optString("status").orEmpty()
                // The file system is only touched when checkPaths is set, and any exception while
                // resolving the canonical path counts as unavailable.
                val available = offerMatches && !SyncFolderCloud.pending(cfg, f.id) && File(f.path).isAbsolute &&
                    (!checkPaths || runCatching { val root = File(f.path).canonicalFile; root.isDirectory && root.canRead() }.getOrDefault(false))
                SyncRunEligibility.Mapping(pair, f.id, f.remoteId, f.enabled, offerStatus, available, selection.folderEnabled(f.tool))
            }, requested, inFlight)
    }

}
