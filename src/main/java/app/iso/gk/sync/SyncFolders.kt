/*
 * Keeps the sync folders as a "folders" array inside the config JSON and mirrors the first
 * folder's path into "root". list turns rows into Folder values, overlaying any matching request
 * from the selected peer, and falls back to a single "primary" folder built from "root" when no
 * array exists. add canonicalizes a path, returns the existing id for a duplicate, rejects nesting
 * with Overlap, checks limits and appends through write. reorder, exported and history work on the
 * same config object.
 */
package app.iso.gk.sync

import java.io.File
import java.io.IOException
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Reads and writes the configured sync folders kept in the config JSON. */
object SyncFolders {
    data class Folder(
        val id: String,
        val path: String,
        val remoteId: String = "",
        val mode: String = "TWO_WAY",
        val received: Boolean = false,
        val modeKnown: Boolean = true,
        val connection: String = "",
        val enabled: Boolean = true,
        val displayName: String = "",
        val options: SyncOptions = SyncOptions(),
        val useDefaults: Boolean = true,
        val tool: String = "",
        val scheduleHours: Int? = null,
        val nextScheduledAt: Long = 0L,
        val trustedCloud: Boolean = false
    ) { val name get() = displayName.ifBlank { File(path).name } }

    /**
     * Carries the already configured folder that conflicts, so callers can point at it.
     */
    class Overlap(val folder: Folder, message: String) : IllegalArgumentException(message)

    // A request from the selected peer supplies mode, connection and options; until it is accepted,
    // its "previous" values are used when present.
    fun list(cfg: JSONObject): List<Folder> = cfg.optJSONArray("folders")?.let { array ->
        val proposalsByPeer = cfg.optJSONObject("folderRequests")
        List(array.length()) { index ->
            val o = array.getJSONObject(index)
            // A request matches when its pair is the selected peer and its destination is this
            // row's id; a request without an id is treated as having this row's remoteId. The
            // first match in key order wins.
            val proposal = proposalsByPeer?.let { proposals -> proposals.keys().asSequence().map(proposals::getJSONObject).firstOrNull { request ->
                request.optString("pair") == SyncPeers.selected(cfg) && request.optString("destination") == o.getString("id") &&
                        request.optString("id", o.optString("remoteId")) == o.optString("remoteId")
            } }
            // For example, a pending request whose "previous" holds mode ONE_WAY yields ONE_WAY;
            // once accepted, the request's own values apply.
            val effective = when { proposal == null -> null; proposal.optString("status") == "accepted" -> proposal; else -> proposal.optJSONObject("previous") ?: proposal }
            // A matched request forces received to true and useDefaults to false, and modeKnown
            // then only says whether the request has a mode. A missing or JSON-null scheduleHours
            // gives null; 30 is clamped to 24.
            Folder(o.getString("id"), o.getString("path"), o.optString("remoteId"),
                effective?.optString("mode")?.takeIf { it.isNotBlank() } ?: o.optString("mode", "TWO_WAY"),
                proposal != null || o.optBoolean("received"), if (proposal != null) proposal.has("mode") else o.optBoolean("modeKnown", true),
                effective?.optString("connection")?.takeIf { it.isNotBlank() } ?: o.optString("connection"), o.optBoolean("enabled", true),
                o.optString("displayName"), SyncOptionsJson.read(effective?.optJSONObject("options") ?: o.optJSONObject("options")),
                if (proposal != null) false else o.optBoolean("useDefaults", true), o.optString("tool"),
                o.takeIf { it.has("scheduleHours") && !it.isNull("scheduleHours") }?.optInt("scheduleHours")?.coerceIn(0, 24), o.optLong("nextScheduledAt"),
                o.optBoolean("trustedCloud", false))
        }
    } ?: cfg.optString("root").takeIf { it.isNotBlank() }?.let { listOf(Folder("primary", it)) }.orEmpty()

    @Throws(IOException::class)
    fun add(cfg: JSONObject, path: String): String {
        // Canonical paths let differently spelled paths to the same folder compare equal;
        // resolving them can throw IOException.
        val absolute = File(path).canonicalPath
        val folders = list(cfg)
        // Adding the same folder again is not an error and returns its id.
        folders.firstOrNull { File(it.path).canonicalPath == absolute }?.let { return it.id }
        // The trailing "/" keeps "/data/photos2" from counting as inside "/data/photos".
        folders.firstOrNull { it -> val existing = File(it.path).canonicalPath
            absolute.startsWith("$existing/") || existing.startsWith("$absolute/") }?.let {
            val insideExisting = absolute.startsWith("${File(it.path).canonicalPath}/")
            val reason = if (insideExisting) "This folder is already included inside the configured sync folder:\n${it.path}\n\nManage that folder from Sync → paired device. Subfolders are included automatically."
                else "This folder contains an existing sync folder:\n${it.path}\n\nRemove that folder from sync first if you want to share its parent instead. Removing it from sync keeps your files."
            throw Overlap(it, reason)
        }
        // Runs only after the duplicate and overlap checks, so re-adding a known folder still
        // returns its id.
        SyncLimits.requireFolder(cfg, DeviceSync.accessAllowed)
        val id = UUID.randomUUID().toString(); write(cfg, folders + Folder(id, absolute))
        return id
    }
    fun write(cfg: JSONObject, rows: List<Folder>) {
        // Every field is written; a null scheduleHours becomes JSON null, which list reads back as
        // null.
        cfg.put("folders", JSONArray(rows.map {
            JSONObject().put("id", it.id).put("path", it.path).put("remoteId", it.remoteId).put("mode", it.mode)
                .put("received", it.received).put("modeKnown", it.modeKnown).put("connection", it.connection)
                .put("enabled", it.enabled).put("displayName", it.displayName).put("options", json(it.options))
                .put("useDefaults", it.useDefaults).put("tool", it.tool).put("scheduleHours", it.scheduleHours ?: JSONObject.NULL)
                .put("nextScheduledAt", it.nextScheduledAt).put("trustedCloud", it.trustedCloud)
        }))
        // With no rows the array stays empty, so list returns nothing instead of rebuilding a
        // "primary" folder from "root".
        if (rows.isNotEmpty()) cfg.put("root", rows.first().path) else cfg.remove("root")
    }
    @Throws(JSONException::class)
    fun reorder(cfg: JSONObject, rows: List<Folder>) {
        // Without a folders array nothing changes, "root" included.
        val source = cfg.optJSONArray("folders") ?: return
        // Reuses the stored JSON objects so only their order changes; a row id absent from storage
        // makes getValue throw.
        val byId = (0 until source.length()).map(source::getJSONObject).associateBy { it.getString("id") }
        cfg.put("folders", JSONArray(rows.map { byId.getValue(it.id) }))
        // Unlike write, empty rows leave "root" as it was.
        rows.firstOrNull()?.let { cfg.put("root", it.path) }
    }
    /**
     * Builds each exported entry from the folder's effective schedule and its display name.
     */
    fun exported(cfg: JSONObject): JSONArray {
        return JSONArray(list(cfg).mapIndexed { index, folder ->
            JSONObject(SyncFolderWire.destination(folder.id, folder.name, SyncSchedule.effective(cfg, folder), folder.path)).apply {
                // Order fields are added only to folders not received from a peer, with no pending
                // cloud state, whose offer was accepted.
                if (!folder.received && !SyncFolderCloud.pending(cfg, folder.id) &&
                    cfg.optJSONObject("folderOffers")?.optJSONObject(folder.id)?.optString("status") == "accepted") {
                    // The position is the index in list order, so the third folder gets 2.
                    put("folderOrderPosition", index)
                    put("folderOrderRevision", cfg.optLong("folderOrderRevision"))
                }
            }
        })
    }
    fun history(cfg: JSONObject, status: String, folder: String, device: String, count: Int, detail: String) {
        // With 250 old entries, the new one plus the first 199 old ones makes 200.
        val old = cfg.optJSONArray("history") ?: JSONArray()
        // Newest entry first, keeping at most 200 entries.
        cfg.put("history", JSONArray().put(JSONObject().put("time", System.currentTimeMillis()).put("status", status)
            .put("folder", folder).put("device", device).put("count", count).put("detail", detail))
            .also { updated -> repeat(minOf(old.length(), 199)) { index -> updated.put(old.getJSONObject(index)) } })
    }
}
