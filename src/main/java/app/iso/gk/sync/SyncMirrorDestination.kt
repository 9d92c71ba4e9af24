/*
 * Finds accepted mirror pairings whose mirrored root contains a destination directory and whose
 * effective options include the named entry there. Callers can use the results to warn that the
 * entry falls under mirroring. Each result carries a consent signature built from the peer, folder
 * ids, root, mode, options key and cloud epoch, and duplicate signatures are dropped.
 */
package app.iso.gk.sync

import java.io.File
import org.json.JSONObject

internal object SyncMirrorDestination {
    data class Risk(
        val signature: String,
        val device: String,
        val root: String,
        val permanent: Boolean,
    ) {
        val label: String
            get() = "$device → $root\n" + if (permanent) {
                "Permanent deletion is enabled for this pair."
            } else {
                "Mirror removals go to Recycle Bin."
            }
    }

    fun risks(cfg: JSONObject, destination: String, name: String): List<Risk> {
        // Canonical paths resolve symlinks and dot segments, so the containment test below
        // compares real locations.
        val root = File(destination).canonicalFile
        return SyncPeers.views(cfg).filter { !SyncUnpair.blocked(it) }.flatMap { peer ->
            SyncFolders.list(peer).mapNotNull { folder ->
                val expectedMode = if (folder.received) "MIRROR_UPLOAD" else "MIRROR_DOWNLOAD"
                if (!folder.modeKnown || folder.remoteId.isBlank() || folder.mode != expectedMode) return@mapNotNull null
                val offer = if (folder.received) {
                    peer.optJSONObject("folderRequests")?.optJSONObject(folder.remoteId)
                } else {
                    peer.optJSONObject("folderOffers")?.optJSONObject(folder.id)
                } ?: return@mapNotNull null
                if (offer.optString("status") != "accepted") return@mapNotNull null
                val mirrorRoot = File(folder.path).canonicalFile
                // Only destinations at or below the mirrored folder are at risk.
                if (root != mirrorRoot && !root.path.startsWith(mirrorRoot.path + "/")) return@mapNotNull null
                // Example: a mirror at /data/m and a destination of /data/m/a/b give a relative
                // path of a/b/name, while a destination equal to the root gives just name.
                val directory = root.relativeTo(mirrorRoot).path.takeUnless { it == "." }.orEmpty()
                val relative = if (directory.isEmpty()) name else "$directory/$name"
                val options = SyncOptionsJson.effective(peer, folder)
                if (!options.includes(relative)) return@mapNotNull null
                val epoch = peer.optJSONObject("folderCloudEpochs")?.optString(folder.id).orEmpty()
                // Joining with a NUL separator keeps adjacent fields from running together, so a
                // change to any field, including the epoch, gives a different signature.
                val consent = listOf(
                    SyncPeers.selected(peer),
                    folder.id,
                    folder.remoteId,
                    mirrorRoot.path,
                    folder.mode,
                    options.consentKey(),
                    epoch,
                ).joinToString("\u0000")
                Risk(
                    signature = consent,
                    device = peer.getJSONObject("peer").optString("name", "Paired device"),
                    root = mirrorRoot.path,
                    permanent = options.permanent,
                )
            }
        }.distinctBy { it.signature }
    }
}
