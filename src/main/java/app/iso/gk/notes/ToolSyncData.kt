package app.iso.gk.notes

import android.content.Context
import android.net.Uri
import app.iso.gk.database.GalleryDatabase
import app.iso.gk.database.MediaAsset
import app.iso.gk.database.MediaCollection
import app.iso.gk.database.MediaCollectionItem
import app.iso.gk.sync.SyncPlan
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object ToolSyncData {
    val kinds = setOf("note", "todo", "voice", "favorites", "pinned")
    private val lock = Any()
    private val editors = ConcurrentHashMap<String, Int>()

    // Counts open editors per profile/id; the entry is dropped once the count reaches zero.
    fun editing(profile: String, id: String, open: Boolean) {
        // Closing without a matching open gives -1, which maps to null, so no entry is stored.
        editors.compute("$profile/$id") { _, count ->
            ((count ?: 0) + if (open) 1 else -1).takeIf { it > 0 }
        }
    }

    val hasOpenEditors: Boolean
        get() = editors.isNotEmpty()

    fun label(kind: String) = when (kind) {
        "note" -> "Notes"
        "todo" -> "To-do lists"
        "voice" -> "Voice recorder"
        "favorites" -> "Favorites"
        "pinned" -> "Pinned"
        else -> error("Unknown tool")
    }

    fun root(c: Context, profile: String, kind: String): File {
        // The profile is limited to letters, digits, underscore and hyphen, so it cannot contain a
        // separator or "..".
        require(kind in kinds && profile.matches(Regex("[A-Za-z0-9_-]{1,100}")))
        return File(c.filesDir.canonicalFile, "tool-sync/$profile/$kind")
    }

    fun identify(c: Context, path: String): Pair<String, String>? {
        val base = File(c.filesDir, "tool-sync").canonicalFile
        val target = File(path).canonicalFile
        // The trailing separator excludes the base folder itself and siblings such as
        // "tool-syncX".
        if (!target.path.startsWith("${base.path}/")) return null
        val parts = target.relativeTo(base).path.split('/')
        require(parts.size == 2 && parts[1] in kinds) { "Invalid tool sync mapping" }
        // Going back through root applies root's profile rules; a mismatch throws instead of
        // returning null.
        require(root(c, parts[0], parts[1]).canonicalFile == target)
        return parts[0] to parts[1]
    }

    fun reconcile(c: Context, path: String, repository: NotesRepository = NotesRepository.get(c), favoritesDatabase: GalleryDatabase? = null) {
        // Paths outside tool-sync are ignored.
        val (profile, kind) = identify(c, path) ?: return
        // One lock serialises reconciles for every profile and kind; runBlocking keeps the whole
        // pass inside the monitor.
        synchronized(lock) {
            runBlocking {
                require(profile == repository.profileId)
                val root = File(c.filesDir, "tool-sync/$profile/$kind")
                root.mkdirs()
                val stateFile = stateFile(c, profile, kind)
                // A missing state file starts an empty state. A state file that exists but cannot
                // be parsed throws instead, so it is never replaced with an empty state.
                val state = runCatching { JSONObject(stateFile.readText()) }
                    .getOrElse { if (stateFile.exists()) throw IllegalStateException("Invalid tool sync state") else JSONObject() }
                // Tombstone names start with the 36-character UUID of the note. A bad name aborts
                // the pass, and an unreadable deleted_at falls back to now. A note that is already
                // missing is tolerated, but its state entry is kept.
                File(root, "tombstones").listFiles()?.forEach {
                    val id = it.name.take(36)
                    runCatching { UUID.fromString(id) }.getOrThrow()
                    val deletedAt = runCatching { JSONObject(it.readText()).getLong("deleted_at") }.getOrDefault(System.currentTimeMillis())
                    runCatching { repository.deleteSyncedNote(id, deletedAt) }
                        .onSuccess { state.remove(id) }
                        .onFailure { if (it !is NoSuchElementException) throw it }
                }
                // Favorites and pinned have no repository tool, and pinned is neither imported nor
                // exported here.
                val tool = when (kind) { "note" -> "notes"; "todo" -> "todo"; "voice" -> "recorder"; else -> null }; val favorites = kind == "favorites"
                // Only the single most recently modified record file under records is read per
                // pass; listOfNotNull turns a missing or empty folder into zero iterations.
                for (recordFile in listOfNotNull(root.resolve("records").walkTopDown().filter { it.isFile }.maxByOrNull { it.lastModified() })) {
                    val id = recordFile.parentFile!!.name
                    require(runCatching { UUID.fromString(id) }.isSuccess)
                    val version = recordFile.nameWithoutExtension
                    val envelope = JSONObject(recordFile.readText())
                    // A record is accepted only if its text is exactly its canonical form and its
                    // file name is the SHA-256 of that text, which is the same rule publish uses
                    // when writing.
                    require(recordFile.readText() == canonical(envelope) && hash(recordFile.readText().toByteArray()) == version && envelope.optInt("schema") == 1)
                    val data = envelope.opt("data")
                    require(data == null || data is JSONObject)
                    val remote = data as JSONObject?
                    val heads = envelope.optJSONArray("parents") ?: JSONArray()
                    val known = state.optJSONObject(id)?.optJSONArray("heads")
                    val knownHeads = if (known == null) emptySet() else (0 until known.length()).map { known.getString(it) }.toSet()
                    // A record is applied only when some parent is absent from the known heads. A
                    // record with an empty parents array is therefore always skipped, because
                    // every set contains the empty set.
                    if (!knownHeads.containsAll((0 until heads.length()).map { heads.getString(it) })) {
                        if (remote == null) {
                            val result = repository.deleteSyncedNote(id, envelope.getLong("deleted_at"))
                            if (result.isSuccess || result.exceptionOrNull() is NoSuchElementException) state.put(id, JSONObject().put("heads", JSONArray().put(version)).put("fingerprint", "tombstone").put("deleted", true))
                        } else if (tool != null && !state.optBoolean("stale", false)) {
                            val imported = local(c, root, remote)
                            // The conflict id is derived from profile, kind, id and version, so
                            // re-running the same record gives the same conflict id and does not
                            // create a second copy.
                            val conflictId = UUID.nameUUIDFromBytes((profile + "/" + kind + "/" + id + "/" + version).toByteArray()).toString()
                            val conflict = conflict(imported, conflictId)
                            if (repository.importToolSyncBackup(profile, conflict) || !favorites) state.put(conflictId, JSONObject().put("heads", JSONArray().put(version)).put("fingerprint", hash(canonical(remote).toByteArray())).put("deleted", false))
                        } else if (favorites) {
                            val db = requireNotNull(favoritesDatabase)
                            if (remote.optString("entity") == "collection") {
                                val existing = db.mediaCollectionDao().getOrNull(id)
                                // Last writer wins on deleted_at. For example, with createdAt 100,
                                // contentsUpdatedAt 250 and no deletedAt, a remote deleted_at of
                                // 250 applies but 249 does not.
                                if (existing == null || maxOf(existing.createdAt, existing.contentsUpdatedAt, existing.deletedAt ?: 0) <= remote.getLong("deleted_at")) {
                                    db.mediaCollectionDao().upsert(MediaCollection(id, remote.getString("name").take(60), remote.optLong("created_at", remote.getLong("deleted_at")), remote.getLong("deleted_at")))
                                    // Item order is kept through created_at plus index: with
                                    // created_at 1000, the items get 1000, 1001, 1002.
                                    db.mediaCollectionItemDao().replaceForAlbum(id, remote.optJSONArray("items")?.let { items -> (0 until items.length()).map { items.getJSONObject(it) } }?.mapIndexed { index, item ->
                                        MediaCollectionItem(id, item.getString("asset_id"), remote.optLong("created_at", 0) + index)
                                    }.orEmpty(), null)
                                }
                            } else {
                                val existing = db.mediaAssetDao().getOrNull(id)
                                if (existing != null) {
                                    val current = maxOf(existing.updatedAt, existing.deletedAt ?: 0)
                                    if (current <= remote.getLong("deleted_at")) db.mediaAssetDao().upsert(existing.copy(updatedAt = remote.optLong("updated_at", remote.getLong("deleted_at")), deletedAt = remote.getLong("deleted_at"), deletionClock = remote.optLong("deletion_clock", existing.deletionClock), visibility = remote.getString("visibility"), deviceId = remote.getString("device_id"), tags = remote.optJSONArray("tags")?.let { tags -> (0 until tags.length()).map { tags.getJSONObject(it).getString("tag") } }.orEmpty().sorted()))
                                } else db.mediaAssetDao().upsert(MediaAsset(id, remote.getString("device_id"), remote.getString("device_id"), "", "", "", "", "deleted", "private", "", 0, 0, 0, "", "gallery-image", 0, 0, 0, remote.getLong("deleted_at"), remote.optLong("updated_at", remote.getLong("deleted_at")), remote.getLong("deleted_at"), remote.optLong("deletion_clock", remote.getLong("deleted_at")), 0, 0, "", 0))
                            }
                            // For favorites, heads hold objects with id, entity and kind rather
                            // than version strings. Only entries of the same entity are kept, then
                            // this id's entry is replaced.
                            val heads = state.optJSONObject(id)?.optJSONArray("heads")?.let { entries -> (0 until entries.length()).mapNotNull { entries.optJSONObject(it) } }?.filterTo(mutableListOf<JSONObject>()) { it.optString("kind") == "favorites" && it.optString("entity") == remote.optString("entity") } ?: mutableListOf()
                            // Removing in reverse order keeps the indices that have not been
                            // visited yet valid.
                            for (index in heads.indices.reversed()) if (heads[index].optString("id") == id) heads.removeAt(index)
                            heads += JSONObject().put("id", id).put("entity", remote.optString("entity")).put("kind", "favorites")
                            state.put(id, JSONObject().put("heads", JSONArray(heads)).put("fingerprint", hash(canonical(remote).toByteArray())).put("deleted", false))
                        }
                    }
                }
                if (tool != null) {
                    state.put("stale", true)
                    val current = repository.exportToolSyncBackup(profile, tool)
                    val notes = current.getJSONArray("notes")
                    for (index in 0 until notes.length()) {
                        val item = notes.getJSONObject(index)
                        val id = item.getString("id")
                        publish(root, state, id, portable(c, root, item))
                    }
                    state.put("stale", false)
                } else if (favorites) {
                    val db = requireNotNull(favoritesDatabase)
                    // The fingerprint hashes the lowercase sha256 of the variant with the smallest
                    // kind, or the empty string if there are no variants. Only assets that already
                    // have a state entry are published, and only when the fingerprint changed or
                    // the entry is marked deleted.
                    db.mediaAssetDao().getAll().forEach { asset -> val fingerprint = hash(db.mediaVariantDao().getForAsset(asset.id).minByOrNull { it.kind }?.sha256.orEmpty().lowercase().toByteArray()); state.optJSONObject(asset.id)?.takeUnless { it.optString("fingerprint") == fingerprint && !it.optBoolean("deleted") }?.let { publish(root, state, asset.id, JSONObject().put("entity", "asset").put("device_id", asset.deviceId).put("last_editor_id", asset.lastEditorId).put("sha256", fingerprint).put("extension", asset.extension).put("mime_type", asset.mimeType).put("kind", asset.kind).put("format", asset.format).put("width", asset.width).put("height", asset.height).put("taken_at", asset.takenAt).put("imported_at", asset.importedAt).put("updated_at", asset.updatedAt).put("deleted_at", asset.deletedAt ?: 0).put("deletion_clock", asset.deletionClock).put("byte_count", asset.byteCount).put("visibility", asset.visibility).put("tags", JSONArray(db.mediaAssetTagDao().getTagsForAsset(asset.id).map { JSONObject().put("device_id", it.deviceId).put("asset_id", it.assetId).put("tag", it.tag).put("created_at", it.createdAt) }))) } }
                    // A collection is published only if it already has a state entry that is not
                    // deleted and its newest local timestamp is later than the stored updated_at.
                    // Items are sorted by asset_id so the canonical text stays stable.
                    db.mediaCollectionDao().getAll().forEach { collection -> state.optJSONObject(collection.id)?.takeUnless { it.optBoolean("deleted") }?.let { old -> if (maxOf(collection.createdAt, collection.contentsUpdatedAt) > old.getLong("updated_at")) publish(root, state, collection.id, JSONObject().put("entity", "collection").put("last_editor_id", collection.lastEditorId).put("name", collection.name).put("created_at", collection.createdAt).put("deleted_at", collection.deletedAt ?: 0).put("updated_at", maxOf(collection.createdAt, collection.contentsUpdatedAt)).put("items", JSONArray(db.mediaCollectionItemDao().getForAlbum(collection.id).map { JSONObject().put("asset_id", it.assetId) }.sortedBy { it.getString("asset_id") }))) } }
                }
                // State is saved only at the end, so any exception earlier in the pass leaves the
                // previous state file unchanged.
                write(stateFile, state.toString())
            }
        }
    }

    /**
     * Lowercase hex, 64 characters.
     */
    private fun hash(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Keys are sorted and no whitespace is added, so equal content gives equal text and hash. For
     * example, {"b":1,"a":"x"} becomes {"a":"x","b":1}.
     */
    private fun canonical(value: Any?): String = when (value) {
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canonical(value.get(it)) }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
        is String -> JSONObject.quote(value)
        else -> value.toString()
    }

    /**
     * The temporary file sits in the same folder, so the rename stays on one filesystem. A failed
     * rename throws.
     */
    private fun write(file: File, text: String) {
        file.parentFile.mkdirs()
        val temporary = File(file.parentFile, ".${file.name}.tmp")
        temporary.writeText(text)
        check(temporary.renameTo(file)) { "Could not save tool sync state" }
    }

    private fun stateFile(c: Context, profile: String, kind: String) =
        File(c.filesDir, "tool-sync-state/$profile-$kind.json")

    // Stores a new content-addressed record version when the data's fingerprint changed.
    private fun publish(root: File, state: JSONObject, id: String, data: JSONObject) {
        val text = canonical(data).toByteArray()
        val fingerprint = hash(text)
        val previous = state.optJSONObject(id)
        // Unchanged data creates no new version. The new envelope lists the previous heads as
        // parents, so versions form a chain.
        if (previous?.optString("fingerprint") == fingerprint) return
        val envelope = JSONObject().put("schema", 1)
            .put("parents", previous?.optJSONArray("heads") ?: JSONArray())
            .put("data", data)
        val recordText = canonical(envelope)
        // The version hashes the whole envelope, parents included, which matches the check applied
        // when reading.
        val version = hash(recordText.toByteArray())
        write(File(root, "records/$id/$version.json"), recordText)
        state.put(id, JSONObject().put("heads", JSONArray().put(version)).put("fingerprint", fingerprint).put("deleted", data.optBoolean("deleted")))
    }

    // Copies the source into a content-addressed asset and returns its path relative to root.
    private fun blob(
        c: Context,
        root: File,
        uri: String,
        maxBytes: Long = Long.MAX_VALUE,
        beforeWrite: (Int) -> Unit = {}
    ): String {
        // A random temporary name keeps concurrent copies apart. The finally block removes it,
        // which does nothing once it has been renamed.
        val temporary = File(root, ".asset-${UUID.randomUUID()}")
        val digest = MessageDigest.getInstance("SHA-256")
        try {
            val parsed = Uri.parse(uri)
            (if (parsed.scheme == "file") FileInputStream(File(requireNotNull(parsed.path)))
            else c.contentResolver.openInputStream(parsed) ?: error("Attachment unavailable")).use { input ->
                temporary.outputStream().use { output ->
                    val buffer = ByteArray(512 * 1024)
                    while (true) {
                        // beforeWrite is called with 0 before each read and then with the number
                        // of bytes read.
                        beforeWrite(0)
                        // A zero-length read is treated as an error rather than looping again.
                        val read = input.read(buffer); if (read < 0) break; if (read == 0) error("Attachment input returned no data"); beforeWrite(read)
                        // At least 1 MiB plus the current chunk must stay free.
                        check(root.usableSpace > 1024 * 1024 + read) { "Not enough space for attachments" }
                        check(temporary.length() + read <= maxBytes) { "Attachment exceeds backup size limit" }
                        digest.update(buffer, 0, read); output.write(buffer, 0, read)
                    }
                }
            }
            val value = digest.digest().joinToString("") { "%02x".format(it) }
            val destination = File(root, "assets/$value")
            destination.parentFile.mkdirs()
            // Identical content reuses the existing asset, and the new copy is discarded.
            if (!destination.exists()) check(temporary.renameTo(destination))
            return "assets/$value"
        } finally {
            temporary.delete()
        }
    }

    internal fun portable(
        c: Context,
        root: File,
        source: JSONObject,
        maxAssetBytes: Long = Long.MAX_VALUE,
        beforeWrite: (Int) -> Unit = {}
    ): JSONObject {
        // Round-tripping through text gives a deep copy, so the caller's object is not changed.
        val payload = JSONObject(source.toString())
        val attachments = payload.optJSONArray("attachments") ?: JSONArray()
        for (index in 0 until attachments.length()) {
            val attachment = attachments.getJSONObject(index)
            if (attachment.getString("kind") in setOf("album", "folder")) {
                val folder = File(attachment.getString("path")).canonicalFile
                check(folder.isDirectory) { "Attached folder unavailable: ${attachment.getString("name")}" }
                val files = JSONArray()
                if (payload.optString("kind") == "pinned") {
                    val subdirectories = JSONArray()
                    // onEnter and the filter skip entries whose canonical path differs from their
                    // absolute path, which excludes symbolic links. Sorting by relative path keeps
                    // the output, and so the fingerprint, stable.
                    folder.walkTopDown().onEnter { it.canonicalPath == it.absolutePath }
                        .filter { it != folder && it.isDirectory && it.canonicalPath == it.absolutePath }
                        .sortedBy { it.relativeTo(folder).path }
                        .forEach { subdirectory ->
                            require(subdirectories.length() < 50_000) { "Pinned folder has too many subfolders" }
                            subdirectories.put(subdirectory.relativeTo(folder).path)
                        }
                    attachment.put("directories", subdirectories)
                }
                folder.walkTopDown().onEnter { it.canonicalPath == it.absolutePath }
                    .filter { it.isFile && it.canonicalPath == it.absolutePath }
                    .sortedBy { it.relativeTo(folder).path }
                    .forEach { file ->
                        require(files.length() < 50_000) { "Attached folder has too many files" }
                        files.put(JSONObject().put("name", file.relativeTo(folder).path)
                            .put("blob", blob(c, root, Uri.fromFile(file).toString(), maxAssetBytes, beforeWrite)))
                    }
                // Local paths and URIs are cleared from the record.
                attachment.put("files", files).put("path", JSONObject.NULL).put("uri", "")
            } else {
                attachment.put("blob", blob(c, root, attachment.getString("uri"), maxAssetBytes, beforeWrite)).put("path", JSONObject.NULL).put("uri", "")
            }
        }
        val recordings = payload.optJSONArray("recordings") ?: JSONArray()
        for (index in 0 until recordings.length()) {
            val recording = recordings.getJSONObject(index)
            recording.put("blob", blob(c, root, Uri.fromFile(File(recording.getString("path"))).toString(), maxAssetBytes, beforeWrite)).put("path", "")
        }
        return payload
    }

    private fun asset(root: File, path: String): File {
        // Only "assets/" followed by 64 lowercase hex digits is accepted. The canonical check
        // rejects links.
        require(path.matches(Regex("assets/[0-9a-f]{64}")))
        val file = File(root, path)
        require(file.isFile && file.canonicalFile == file.absoluteFile)
        return file
    }

    private fun local(c: Context, root: File, source: JSONObject): JSONObject {
        val payload = JSONObject(source.toString())
        val attachments = payload.optJSONArray("attachments") ?: JSONArray()
        for (index in 0 until attachments.length()) {
            val attachment = attachments.getJSONObject(index)
            val target: File
            if (attachment.has("files")) {
                // The folder name is a hash of the canonical attachment, so the same attachment
                // always lands in the same folder.
                target = File(c.filesDir, "tool-sync-imports/${hash(canonical(attachment).toByteArray())}")
                target.mkdirs()
                val subdirectories = attachment.optJSONArray("directories") ?: JSONArray()
                require(subdirectories.length() <= 50_000)
                for (directoryIndex in 0 until subdirectories.length()) {
                    val relative = subdirectories.getString(directoryIndex)
                    require(SyncPlan.validPath(relative))
                    val file = File(target, relative)
                    // validPath and the containment check together keep every entry inside target.
                    require(file.canonicalPath.startsWith("${target.canonicalPath}/"))
                    if (!file.isDirectory) check(file.mkdirs())
                }
                attachment.remove("directories")
                val files = attachment.getJSONArray("files")
                require(files.length() <= 50_000)
                for (fileIndex in 0 until files.length()) {
                    val imported = files.getJSONObject(fileIndex)
                    val name = imported.getString("name")
                    require(SyncPlan.validPath(name))
                    val file = File(target, name)
                    require(file.canonicalPath.startsWith("${target.canonicalPath}/"))
                    file.parentFile.mkdirs()
                    // Existing files are not overwritten.
                    if (!file.exists()) asset(root, imported.getString("blob")).copyTo(file)
                }
                attachment.remove("files")
            } else {
                target = asset(root, attachment.getString("blob"))
            }
            attachment.remove("blob")
            attachment.put("path", target.path).put("uri", Uri.fromFile(target).toString())
        }
        val recordings = payload.optJSONArray("recordings") ?: JSONArray()
        for (index in 0 until recordings.length()) {
            val recording = recordings.getJSONObject(index)
            val id = recording.getString("id")
            require(runCatching { UUID.fromString(id) }.isSuccess)
            val target = File(c.filesDir, "notes-recordings/$id.m4a")
            target.parentFile.mkdirs()
            // The recording id names the file, and an existing file is overwritten.
            asset(root, recording.getString("blob")).copyTo(target, true)
            recording.remove("blob"); recording.put("path", target.path)
        }
        return payload
    }

    private fun conflict(source: JSONObject, id: String): JSONObject {
        val payload = JSONObject(source.toString())
        // The top-level id maps to the new id. Nested note ids map to UUIDs derived from the new
        // id and the old id, so the result is repeatable.
        val replacements = mutableMapOf(payload.getString("id") to id)
        (payload.optJSONArray("notes") ?: JSONArray()).let { notes -> for (index in 0 until notes.length()) {
            val oldId = notes.getJSONObject(index).getString("id")
            // getOrPut keeps the top-level mapping if that id also appears in notes.
            replacements.getOrPut(oldId) { UUID.nameUUIDFromBytes((id + oldId).toByteArray()).toString() }
        } }
        payload.put("id", id)
        if (payload.optString("kind") == "favorites" && payload.optString("entity") == "collection") {
            // Truncating to 55 characters plus the 16-character suffix gives at most 71
            // characters.
            payload.put("name", payload.getString("name").take(55) + " (Sync conflict)")
        }
        for (key in listOf("notes", "todo_items", "todo_reminders", "attachments", "recordings")) {
            val rows = payload.optJSONArray(key) ?: continue
            for (index in 0 until rows.length()) {
                val row = rows.getJSONObject(index)
                for (idKey in listOf("id", "note", "attachment_note")) {
                    replacements[row.optString(idKey)]?.let { row.put(idKey, it) }
                }
                // Only the note that carried the top-level id gets the title suffix.
                if (key == "notes" && row.getString("id") == id) row.put("title", row.getString("title") + " (Sync conflict)")
                if (key == "recordings") row.put("name", row.getString("name") + " (Sync conflict)")
            }
        }
        return payload
    }
}
