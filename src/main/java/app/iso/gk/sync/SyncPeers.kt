/*
 * Keeps several paired devices in one config object. A fixed set of sync-scoped keys sits at the
 * top level for the selected device, and each other device keeps its copy of those keys as a
 * record under "peers". view builds a detached per-device config. select, update, add and remove
 * call checkpoint before clearing or replacing the top-level scoped keys, so the selected device's
 * live values are saved into its record first.
 */
package app.iso.gk.sync

import org.json.JSONArray
import org.json.JSONObject

internal object SyncPeers {
    // Add future sync-scoped config keys here when they must be independent per paired device.
    private val scoped =
        setOf("viewOnlyFolders", "peerSyncEnabled", "syncWhenAppOpensOverride", "folderOrderRevision", "receivedFolderOrderRevision", "folderCloudChanges", "folderCloudEpochs", "contentCategories", "peer", "pairedHost", "host", "folders", "root", "mode", "deleteSync", "allowDelete", "folderOffers", "folderRequests", "remoteFolders", "baseline", "last", "lastCount", "history")

    /**
     * Keys starting with "folderBaseline:" are scoped too, so per-folder baselines move with their
     * device.
     */
    private fun scoped(key: String) = key in scoped || key.startsWith("folderBaseline:")

    /**
     * Returns null when unknown. Without a stored flag it returns true only when the invite id
     * equals the peer id and the pending pair is confirmed.
     */
    fun localCloud(cfg: JSONObject): Boolean? {
        val peer = cfg.optJSONObject("peer") ?: return null
        if (peer.has("localCloud")) return peer.getBoolean("localCloud")
        val invite = cfg.optJSONObject("pairInvite")
        if (invite?.optString("id") == peer.optString("id")) {
            val pending = cfg.optJSONObject("pairPending")
            if (pending?.optBoolean("confirmed") == true) return true
        }
        return null
    }

    /**
     * Sets the flag only once, to the opposite of the remote side's: remoteCloud true stores
     * localCloud false. A top-level "peer" must exist, or getJSONObject throws.
     */
    fun learnCloud(cfg: JSONObject, remoteCloud: Boolean): Boolean {
        if (localCloud(cfg) != null) return false
        cfg.getJSONObject("peer").put("localCloud", !remoteCloud)
        return true
    }

    fun selected(cfg: JSONObject) = cfg.optJSONObject("peer")?.optString("id").orEmpty()

    /**
     * The selected id is added because the selected device may have no record yet. distinct drops
     * the duplicate, then the saved peerOrder arranges the list.
     */
    fun ids(cfg: JSONObject): List<String> {
        val ids =
            (
                cfg.optJSONObject("peers")?.keys()?.asSequence()?.toList().orEmpty() +
                    listOfNotNull(selected(cfg).takeIf { it.isNotBlank() })
            ).distinct()
        val order = cfg.optJSONArray("peerOrder")
        return SyncSavedOrder.restore(ids, List(order?.length() ?: 0) { order!!.optString(it) })
    }

    fun reorder(cfg: JSONObject, ordered: List<String>) {
        SyncSavedOrder.requireSameEntries(ids(cfg), ordered, "Device")
        cfg.put("peerOrder", JSONArray(ordered))
    }

    fun views(cfg: JSONObject) = ids(cfg).map { view(cfg, it) }

    private fun snapshot(cfg: JSONObject) =
        JSONObject().also { out ->
            cfg.keys().asSequence().filter(::scoped).forEach { out.put(it, cfg.get(it)) }
        }

    private fun clear(cfg: JSONObject) {
        cfg.keys().asSequence().filter(::scoped).toList().forEach(cfg::remove)
    }

    fun checkpoint(cfg: JSONObject) {
        selected(cfg).takeIf { it.isNotBlank() }?.let { records(cfg).put(it, snapshot(cfg)) }
    }

    /**
     * Copies shared top-level keys, then the scoped keys from the live top level if id is
     * selected, otherwise from its record. The toString round trip gives a deep copy, so edits
     * never reach cfg.
     */
    fun view(cfg: JSONObject, id: String): JSONObject {
        require(id in ids(cfg)) { "Device is no longer paired" }
        return JSONObject().also { out ->
            cfg.keys().forEach {
                if (it != "peers" && !scoped(it)) out.put(it, cfg.get(it))
            }
            val source = if (selected(cfg) == id) snapshot(cfg) else cfg.getJSONObject("peers").getJSONObject(id)
            source.keys().forEach { if (scoped(it)) out.put(it, source.get(it)) }
        }.let { JSONObject(it.toString()) }
    }

    fun select(cfg: JSONObject, id: String) {
        // view must run before clear, which erases the live values it reads for the selected
        // device.
        val record = view(cfg, id)
        checkpoint(cfg)
        clear(cfg)
        snapshot(record).keys().forEach { cfg.put(it, record.get(it)) }
    }

    fun update(cfg: JSONObject, id: String, change: (JSONObject) -> Unit) {
        val before = view(cfg, id)
        val previous = SyncFolders.list(before).size
        change(before)
        // On the free tier, growth fails when the total folder count across all devices exceeds
        // one. For example, one folder elsewhere plus this device going from 0 to 1 gives 2.
        if (!DeviceSync.accessAllowed && SyncFolders.list(before).size > previous &&
            views(cfg).filter { selected(it) != id }
                .sumOf { SyncFolders.list(it).size } + SyncFolders.list(before).size > 1
        ) {
            error("Free sync supports one folder pair total. Upgrade to Pro to add more.")
        }
        require(selected(before) == id) { "Pair identity cannot change during a folder update" }
        // The live top level is rewritten only for the selected device. The record is always
        // written.
        if (selected(cfg) == id) {
            clear(cfg)
            snapshot(before).keys().forEach { cfg.put(it, before.get(it)) }
        }
        records(cfg).put(id, snapshot(before))
    }

    fun add(cfg: JSONObject, peer: JSONObject, host: JSONObject) {
        val id = peer.getString("id")
        require(host.getString("id") == id && host.getString("key") == peer.getString("key")) {
            "Pair confirmation does not match"
        }
        // Both the pairing id and any non-blank deviceId must be new.
        check(id !in ids(cfg)) { "This device relationship is already paired" }
        val deviceId = peer.optString("deviceId").takeIf { it.isNotBlank() }
        if (deviceId != null && views(cfg).any { it.optJSONObject("peer")?.optString("deviceId") == deviceId }) {
            error("This device is already paired")
        }
        SyncLimits.requireDevice(cfg)
        checkpoint(cfg)
        records(cfg).put(id, JSONObject().put("peer", peer).put("pairedHost", host).put("folders", JSONArray()))
        // A new device becomes selected only when none is.
        if (selected(cfg).isBlank()) select(cfg, id)
    }

    fun remove(cfg: JSONObject, id: String) {
        require(id in ids(cfg))
        checkpoint(cfg)
        records(cfg).remove(id)
        if (selected(cfg) == id) {
            // clear removes the top-level "peer", so ids no longer re-adds the removed id. The
            // first remaining device, if any, is selected.
            clear(cfg)
            ids(cfg).firstOrNull()?.let { select(cfg, it) }
        }
    }

    /**
     * Creates and attaches an empty "peers" object when it is missing.
     */
    private fun records(cfg: JSONObject) = cfg.optJSONObject("peers") ?: JSONObject().also { cfg.put("peers", it) }
}
