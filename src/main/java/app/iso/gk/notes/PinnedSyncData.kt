/*
 * Keeps a per-profile JSON map from sync item IDs to pinned folders and files, so pins can be
 * exported, received and unpinned by ID. snapshot turns the current pins into "pinned" records,
 * reusing or minting an ID for each pin key, and then saves the map. apply copies a received item
 * into a profile-private import area, records it and pins the copy. remove and wasRemoved look an
 * ID up in the map. snapshot, remove and apply first call writable, and the companion reads the
 * same state file to list imported items that are still pinned.
 */
package app.iso.gk.notes

import android.content.Context
import android.net.Uri
import android.util.AtomicFile
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.FileBrowser
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.PinStore
import app.iso.gk.utils.ProfileSecurity
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The state is read once at construction, and every save writes this whole in-memory object over
 * the file.
 */
class PinnedSyncData(private val context: Context, private val profile: String) {
    private val file = stateFile(context, profile)
    private val state = readState(context, profile)

    /**
     * The check throws IllegalStateException unless this instance's profile is the active one and
     * is authorized.
     */
    private fun writable() {
        BackupReadOnly.requireWritable()
        check(GalleryProfiles.active(context).id == profile && ProfileSecurity.authorized(context, profile)) {
            "Open the Pinned profile to sync it"
        }
    }

    /**
     * AtomicFile commits only in finishWrite; on any error failWrite drops the partial output and
     * the error is rethrown. The mkdirs covers a first save before the state directory exists.
     */
    private fun save() {
        file.baseFile.parentFile!!.mkdirs()
        val output = file.startWrite()
        try {
            output.write(state.toString().toByteArray())
            file.finishWrite(output)
        } catch (error: Throwable) {
            file.failWrite(output)
            throw error
        }
    }

    /**
     * Scans linearly for a record with the same key and folder flag, so a folder and a file
     * sharing a key get different IDs. The matched record is overwritten with the current name and
     * path. Nothing is saved here.
     */
    private fun identity(key: String, folder: Boolean, name: String, path: String): String {
        val id = state.keys().asSequence().firstOrNull {
            val value = state.getJSONObject(it)
            value.optString("key") == key && value.optBoolean("folder") == folder
        } ?: UUID.randomUUID().toString()
        state.put(id, JSONObject().put("key", key).put("folder", folder).put("name", name).put("path", path))
        return id
    }

    fun snapshot(): JSONArray {
        writable()
        val result = JSONArray()
        val grants = GalleryProfiles.scope(context)
        fun add(key: String, path: String, folder: Boolean) {
            // A pin is exported only if the grant scope allows its folder, or a file's parent
            // folder, or if it lies in this profile's import area.
            if (!GalleryProfiles.allows(grants, if (folder) path else File(path).parent) &&
                !isImportedFor(context, profile, path)) return
            val source = File(path)
            // The canonical and absolute forms differ when the path runs through a symbolic link
            // or has "." or ".." segments; such a pin aborts the whole snapshot rather than being
            // skipped.
            check(source.exists() && source.canonicalFile == source.absoluteFile) {
                "Pinned item unavailable: ${source.name}"
            }
            check(if (folder) source.isDirectory else source.isFile)
            val name = source.name
            val id = identity(key, folder, name, path)
            result.put(JSONObject().put("id", id).put("kind", "pinned")
                .put("entity", if (folder) "folder" else "file").put("name", name)
                .put("attachments", JSONArray().put(JSONObject().put("id", id).put("kind", if (folder) "folder" else "file")
                    .put("name", name).apply { if (folder) put("path", path) else put("uri", Uri.fromFile(source).toString())})))
        }
        // An album's key is also its path. A file whose location is missing aborts the snapshot.
        PinStore.migrateAlbums(context).forEach { add(it, it, true) }
        val locations = PinStore.mediaLocations(context)
        PinStore.media(context).forEach { add(it, locations[it] ?: error("Pinned file location is unavailable"), false) }
        // Persists IDs minted during this run, so the next snapshot reuses them for the same pins.
        save()
        return result
    }

    /**
     * An unknown ID returns false. A known ID is true only when its key is no longer among the
     * current pins.
     */
    fun wasRemoved(id: String): Boolean {
        val record = state.optJSONObject(id) ?: return false
        return record.getString("key") !in if (record.getBoolean("folder")) PinStore.migrateAlbums(context) else PinStore.media(context)
    }

    /**
     * Only unpins. The ID record stays in state, and unknown IDs are ignored.
     */
    fun remove(id: String) {
        writable()
        val record = state.optJSONObject(id) ?: return
        if (record.getBoolean("folder")) PinStore.updateAlbums(context, listOf(record.getString("key")), false)
        else PinStore.purgeMedia(context, listOf(record.getString("key")), true)
    }

    suspend fun apply(record: JSONObject) {
        writable()
        val id = record.getString("id")
        require(runCatching { UUID.fromString(id) }.isSuccess)
        val folder = when (record.getString("entity")) { "folder" -> true; "file" -> false; else -> error("Invalid pinned item") }
        val attachments = record.getJSONArray("attachments"); require(attachments.length() == 1)
        val source = File(attachments.getJSONObject(0).getString("path"))
        require(if (folder) source.isDirectory else source.isFile)
        val name = record.getString("name")
        require(name.isNotBlank() && name != "." && name != ".." &&
            name.none { it == '/' || it == '\\' || Character.isISOControl(it) })
        // The attachment's file name must be exactly 64 lowercase hex characters, because it
        // becomes a directory level under the import root.
        require(source.name.matches(Regex("[0-9a-f]{64}")))
        // Example: for ID u, source s and name n, the target is importRoot/u/s/n.
        val directory = File(importRoot(context, profile), "$id/${source.name}")
        val target = File(directory, name)
        // Rejects a target that resolves elsewhere through a link.
        require(target.canonicalFile == target.absoluteFile)
        // An existing target is kept as is, so re-applying the same record copies nothing.
        if (!target.exists()) {
            check(directory.isDirectory || directory.mkdirs())
            // The copy goes to a hidden temp entry and is then renamed, so the target only ever
            // appears complete. After a successful rename, finally has nothing left to delete.
            val temp = File(directory, ".import-${UUID.randomUUID()}")
            try {
                if (folder) check(source.copyRecursively(temp))
                else source.copyTo(temp)
                check(temp.renameTo(target)) { "Could not retain received pinned item" }
            } finally {
                temp.deleteRecursively()
            }
        }
        val existing = state.optJSONObject(id)
        // Uses the same key format as snapshot: a path for folders, a file URI for files.
        val key = if (folder) target.path else Uri.fromFile(target).toString()
        // Pins are keyed by file URI or folder path, not by sync item ID; when a
        // known ID arrives with a different key, retire the old pin first.
        if (existing != null && existing.optString("key") != key) remove(id)
        // State is saved before pinning, so a failed pin still leaves the ID recorded.
        state.put(id, JSONObject().put("key", key).put("folder", folder)
            .put("name", name).put("path", target.path))
        save()
        if (folder) PinStore.updateAlbums(context, listOf(target.path), true)
        else PinStore.updateMedia(context, listOf(FileBrowser.rawMedia(target)), true)
    }

    companion object {
        /**
         * The profile name is limited to 1–100 letters, digits, "_" or "-", so it cannot add path
         * segments.
         */
        private fun stateFile(c: Context, p: String): AtomicFile {
            require(p.matches(Regex("[A-Za-z0-9_-]{1,100}")))
            return AtomicFile(File(c.filesDir, "tool-sync-state/$p-pinned-identities.json"))
        }
        /**
         * A missing file yields an empty map; malformed JSON throws.
         */
        private fun readState(c: Context, p: String) = stateFile(c, p).let {
            if (it.baseFile.exists()) JSONObject(it.openRead().use { stream -> stream.readBytes().toString(Charsets.UTF_8) }) else JSONObject()
        }
        private fun importRoot(c: Context, p: String): File {
            require(p.matches(Regex("[A-Za-z0-9_-]{1,100}")))
            return File(c.filesDir.canonicalFile, "pinned-sync-files/$p")
        }
        /**
         * The trailing slash means a sibling such as ".../pinned-sync-files/ab/x" does not match
         * profile "a". The root itself does not match either.
         */
        fun isImportedFor(c: Context, p: String, path: String?) = path != null &&
            path.startsWith("${importRoot(c, p).path}/")
        /**
         * Returns null unless the path is inside this profile's import area and is a pinned album.
         * The walk does not enter, or list, entries whose canonical path differs.
         */
        fun albumItems(c: Context, p: String, path: String?) =
            if (isImportedFor(c, p, path) && path in PinStore.migrateAlbums(c)) {
                File(requireNotNull(path)).walkTopDown().onEnter { it.canonicalFile == it.absoluteFile }
                    .filter { it.isFile && it.canonicalFile == it.absoluteFile }
                    .map(FileBrowser::rawMedia).toList()
            } else null
        /**
         * Works from the saved state file, not from a live instance. It skips records outside the
         * import area or whose files are gone, and lists only items that are still pinned.
         */
        fun imported(c: Context, p: String): Pair<List<MediaItemObj>, List<Album>> {
            val pinnedFiles = PinStore.media(c).toSet()
            val pinnedAlbums = PinStore.migrateAlbums(c).toSet()
            val media = ArrayList<MediaItemObj>()
            val folders = ArrayList<Album>()
            val state = readState(c, p)
            for (id in state.keys()) {
                val record = state.getJSONObject(id)
                val path = record.getString("path")
                val source = File(path)
                if (!isImportedFor(c, p, path) || !source.exists()) continue
                if (record.getBoolean("folder") && path in pinnedAlbums) {
                    val members = source.walkTopDown().onEnter { it.canonicalFile == it.absoluteFile }
                        .filter { it.isFile && it.canonicalFile == it.absoluteFile }
                        .map(FileBrowser::rawMedia).toList()
                    folders.add(Album(
                        record.getString("name"),
                        FileBrowser.stableId(path),
                        members,
                        path))
                }
                else if (!record.getBoolean("folder") && record.getString("key") in pinnedFiles)
                    media.add(FileBrowser.rawMedia(source))
            }
            return media to folders
        }
    }
}
