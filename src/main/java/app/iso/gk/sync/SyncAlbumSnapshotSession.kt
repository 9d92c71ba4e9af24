package app.iso.gk.sync

import org.json.JSONObject

/**
 * Builds the compare-and-set album snapshot: remembers the album revision
 * last observed for a directory and attaches it to drafts saved there.
 */
class SyncAlbumSnapshotSession {
    private var directory: String? = null
    private var revision: Long? = null

    /** Records the directory and album revision of the received marks. */
    fun observed(directory: String, marks: JSONObject) {
        val album = marks.optJSONObject("@album")
        val received = album?.getLong("revision")
        this.directory = directory
        revision = received
    }

    /** Attach the bound album revision to the draft saved to that folder. */
    fun bind(directory: String, marks: JSONObject): JSONObject {
        // Work on a copy so the caller's marks stay unchanged.
        val snapshot = JSONObject(marks.toString())
        // Marks without "@album" pass through unchecked, even with nothing observed.
        val album = snapshot.optJSONObject("@album")
            ?: return snapshot
        val observed = revision
        // Needs an earlier observed call for this same directory whose marks carried a revision.
        // Otherwise this throws IllegalStateException.
        check(this.directory == directory && observed != null) {
            "Refresh album settings before applying changes"
        }
        // A revision already in the draft must match; for example, observed 7 with draft 8 fails.
        check(!album.has("revision") || album.getLong("revision") == observed) {
            "Album snapshot changed; refresh and retry"
        }
        album.put("revision", observed)
        return snapshot
    }
}
