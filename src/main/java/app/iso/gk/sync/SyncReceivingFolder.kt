/*
 * Checks and applies a change of local destination for a received media folder, and offers a
 * suggested destination. relocate reads the folder list from cfg and validates the chosen
 * directory and the folder's accepted invitation. It then stores a copy of the pair under a new id
 * and repoints the invitation to that id. Every check throws before cfg is changed, so a refused
 * move leaves the configuration as it was.
 */
package app.iso.gk.sync

import android.os.Process
import app.iso.gk.utils.RecyclePathPolicy
import java.io.File
import java.util.UUID
import org.json.JSONObject

object SyncReceivingFolder {
    fun suggestion(folder: SyncFolders.Folder): File? {
        // Only received folders with a blank tool get a suggestion, and only when the folder path
        // has a grandparent directory.
        if (!folder.received || folder.tool.isNotBlank()) return null
        val destination = File(folder.path)
        return destination.parentFile?.parentFile?.let {
            SyncDestination.duplicatedReceivingRoot(destination, it)
        }
    }

    fun relocate(cfg: JSONObject, id: String, selected: String): SyncFolders.Folder {
        val folders = SyncFolders.list(cfg)
        val current = folders.firstOrNull { it.id == id }
            ?: throw IllegalStateException("This folder pair was removed")
        if (!current.received || current.tool.isNotBlank())
            throw IllegalArgumentException("Only a received media folder can change its local destination")
        // The canonical form resolves links and ".." so the comparisons below work on real paths.
        val next = File(selected).canonicalFile
        if (!next.isDirectory || !next.canRead() || !next.canWrite())
            throw IllegalArgumentException("Choose an accessible receiving folder")
        if (RecyclePathPolicy.contains(next.path))
            throw IllegalArgumentException("Choose a normal folder, not Recycle Bin")
        // The per-user emulated storage root is derived from the app's uid.
        if (next.parentFile == null || next.path == "/storage/emulated/${Process.myUid() / 100_000}" || next.parent == "/storage")
            throw IllegalArgumentException("Choose a dedicated subfolder, not the storage root")
        // Picking the same real path returns the folder unchanged, with no new id and no write.
        if (next.path == File(current.path).canonicalPath)
            return current
        folders.filter { it.id != id }.forEach {
            val other = File(it.path).canonicalPath
            // The trailing slash keeps /a/photos2 from counting as inside /a/photos. Nesting in
            // either direction is refused.
            if (next.path == other || next.path.startsWith("$other/") || other.startsWith("${next.path}/"))
                throw IllegalArgumentException("This destination overlaps another folder pair")
        }
        // Invitations are keyed by the remote id, not the local one.
        val request = cfg.optJSONObject("folderRequests")?.optJSONObject(current.remoteId)
            ?: throw IllegalStateException("Review this folder's invitation before changing its destination")
        // The invitation must belong to the selected peer, point at this folder's id and be
        // accepted.
        if (request.optString("pair") != SyncPeers.selected(cfg)
            || request.optString("destination") != id || request.optString("status") != "accepted")
            throw IllegalStateException("Review the pending folder invitation first")
        // New id and path; the eighth and the last field are reset to false, the rest is kept.
        val replacement = current.copy(
            UUID.randomUUID().toString(), next.path, current.component3(), current.component4(),
            current.component5(), current.component6(), current.component7(), false,
            current.component9(), current.component10(), current.component11(), current.component12(),
            current.component13(), current.component14(), false
        )
        SyncFolders.write(cfg, folders.map { if (it.id == id) replacement else it })
        // Pointing the invitation at the new id keeps the check above true for the replacement on
        // a later move.
        request.put("destination", replacement.id).put("localName", next.name)
        // Any offer under the old id is dropped, since that id no longer exists.
        cfg.optJSONObject("folderOffers")?.remove(id)
        return replacement
    }
}
