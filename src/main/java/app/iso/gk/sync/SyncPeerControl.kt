package app.iso.gk.sync

import org.json.JSONException
import org.json.JSONObject

/** Reads and writes the per-peer sync switch stored under [KEY]; it defaults to on. */
object SyncPeerControl {
    const val KEY = "peerSyncEnabled"

    fun enabled(cfg: JSONObject): Boolean =
        SyncPeerPermission.allowed(cfg.optBoolean(KEY, true))

    fun set(cfg: JSONObject, value: Boolean) { cfg.put(KEY, value) }

    /** Moves a disabled global sync switch onto every peer and turns the global switch back on; runs once. */
    @Throws(JSONException::class)
    fun migrate(cfg: JSONObject): Boolean {
        // After the first run this returns false and changes nothing.
        if (cfg.optInt("peerSyncControlVersion") >= 1) return false
        if (!cfg.optBoolean("syncEnabled", true)) {
            for (id in SyncPeers.ids(cfg)) SyncPeers.update(cfg, id) { set(it, false) }
            cfg.put("syncEnabled", true)
        }
        // Marked done even when nothing moved, so a later global off is never migrated.
        cfg.put("peerSyncControlVersion", 1)
        return true
    }
}
