/*
 * Runs one tool-sync pass for one profile and kind while holding lock. Tombstone files are applied
 * first, then the newest verified record in each note folder is imported, then local data is
 * exported through publish, and the state file is written last. The state JSON object is keyed by
 * note id. It is read once, changed in memory by every step and saved only at the end, so an
 * exception before that write leaves the state file unchanged.
 */
package app.iso.gk.notes

// The first tool-sync pass, moved out of ToolSyncData unchanged. Its favorites branch reads a media
// asset schema (MediaAsset, MediaCollection, MediaCollectionItem and their DAOs) that this app's
// GalleryDatabase does not have, so the file stays out of the build; ToolSyncUi runs
// reconcileSession (ToolSyncReconcile) instead.

import android.content.Context
import app.iso.gk.database.GalleryDatabase
import app.iso.gk.database.MediaAsset
import app.iso.gk.database.MediaCollection
import app.iso.gk.database.MediaCollectionItem
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

fun ToolSyncData.reconcile(c: Context, path: String, repository: NotesRepository = NotesRepository.get(c), favoritesDatabase: GalleryDatabase? = null) {
    // A null from identify ends the call before the lock is taken. The require below throws when
    // the repository serves a different profile.
    val (profile, kind) = identify(c, path) ?: return
    synchronized(lock) {
        runBlocking {
            require(profile == repository.profileId)
            val root = File(c.filesDir, "tool-sync/$profile/$kind")
            root.mkdirs()
            val stateFile = stateFile(c, profile, kind)
            // Only a missing file starts from an empty state. A file that exists but does not
            // parse throws instead, because an empty state would drop every known head.
            val state = runCatching { JSONObject(stateFile.readText()) }
                .getOrElse { if (stateFile.exists()) throw IllegalStateException("Invalid tool sync state") else JSONObject() }
            // Each tombstone name must begin with a UUID, or the pass throws. An unreadable
            // deleted_at falls back to the current time. A successful delete drops the id's state
            // entry, and an already missing note (NoSuchElementException) keeps it. Any other
            // failure aborts the pass.
            File(root, "tombstones").listFiles()?.forEach {
                val id = it.name.take(36)
                runCatching { UUID.fromString(id) }.getOrThrow()
                val deletedAt = runCatching { JSONObject(it.readText()).getLong("deleted_at") }.getOrDefault(System.currentTimeMillis())
                runCatching { repository.deleteSyncedNote(id, deletedAt).getOrThrow() }
                    .onSuccess { state.remove(id) }
                    .onFailure { if (it !is NoSuchElementException) throw it }
            }
            // For any other kind, tool is null and favorites is false, so only deletion records
            // are applied and nothing is exported.
            val tool = when (kind) { "note" -> "notes"; "todo" -> "todo"; "voice" -> "recorder"; else -> null }; val favorites = kind == "favorites"
            // The most recently modified record file of each note under records is read per
            // pass; a missing or empty folder gives zero iterations.
            for (recordFile in root.resolve("records").walkTopDown().filter { it.isFile }.groupBy { it.parentFile }.values.map { files -> files.maxBy { it.lastModified() } }) {
                val id = recordFile.parentFile!!.name
                require(runCatching { UUID.fromString(id) }.isSuccess)
                val version = recordFile.nameWithoutExtension
                val envelope = JSONObject(recordFile.readText())
                // Records are accepted only if the file text equals the canonical form of its
                // JSON, the file name equals the hash of that text, and schema is 1. Any mismatch
                // throws and aborts the whole pass.
                require(recordFile.readText() == canonical(envelope) && hash(recordFile.readText().toByteArray()) == version && envelope.optInt("schema") == 1)
                val data = envelope.opt("data")
                require(data == null || data is JSONObject)
                val remote = data as JSONObject?
                val heads = envelope.optJSONArray("parents") ?: JSONArray()
                // Known heads are read as strings from the entry's heads array. With no entry the
                // set is empty, so the record is applied.
                val known = state.optJSONObject(id)?.optJSONArray("heads")
                val knownHeads = if (known == null) emptySet() else (0 until known.length()).map { known.getString(it) }.toSet()
                // A record is applied only when its own version is absent from the known
                // heads, so a record with an empty parents array is applied too.
                if (version !in knownHeads) {
                    // A record without data is a deletion. Its state is recorded only if the
                    // delete succeeded or the note was already gone. Otherwise the entry stays
                    // unchanged and the record is seen as new on the next pass.
                    if (remote == null) {
                        val result = repository.deleteSyncedNote(id, envelope.getLong("deleted_at"))
                        if (result.isSuccess || result.exceptionOrNull() is NoSuchElementException) state.put(id, JSONObject().put("heads", JSONArray().put(version)).put("fingerprint", "tombstone").put("deleted", true))
                    } else if (tool != null && !state.optBoolean("stale", false)) {
                        val imported = local(c, root, remote)
                        // The id comes from profile, kind, note id and version through
                        // nameUUIDFromBytes, so importing the same record version twice yields the
                        // same conflict id.
                        val conflictId = UUID.nameUUIDFromBytes((profile + "/" + kind + "/" + id + "/" + version).toByteArray()).toString()
                        val conflict = conflict(imported, conflictId)
                        // The state moves to this version only when importToolSyncBackup returns
                        // true.
                        if (repository.importToolSyncBackup(profile, conflict)) state.put(id, JSONObject().put("heads", JSONArray().put(version)).put("fingerprint", hash(canonical(remote).toByteArray())).put("deleted", false))
                    } else if (favorites) {
                        val db = requireNotNull(favoritesDatabase)
                        if (remote.optString("entity") == "collection") {
                            val existing = db.mediaCollectionDao().getOrNull(id)
                            // The remote deleted_at serves as the record's clock. The local
                            // collection is overwritten only if its newest of createdAt,
                            // contentsUpdatedAt and deletedAt is not later. For example, a local
                            // contentsUpdatedAt of 500 against a remote 400 keeps the local copy.
                            if (existing == null || maxOf(existing.createdAt, existing.contentsUpdatedAt, existing.deletedAt ?: 0) <= remote.getLong("deleted_at")) {
                                db.mediaCollectionDao().upsert(MediaCollection(id, remote.getString("name").take(60), remote.optLong("created_at", remote.getLong("deleted_at")), remote.getLong("deleted_at")))
                                // Items keep their remote order through createdAt = created_at +
                                // index. A created_at of 1000 gives 1000, 1001, 1002, and an
                                // absent created_at starts at 0.
                                db.mediaCollectionItemDao().replaceForAlbum(id, remote.optJSONArray("items")?.let { items -> (0 until items.length()).map { items.getJSONObject(it) } }?.mapIndexed { index, item ->
                                    MediaCollectionItem(id, item.getString("asset_id"), remote.optLong("created_at", 0) + index)
                                }.orEmpty(), null)
                            }
                        } else {
                            // A known asset follows the same clock rule, taking its remote fields
                            // and sorted tags. An unknown asset is stored as a new row built from
                            // device_id and the remote timestamps, with the other fields empty or
                            // zero.
                            val existing = db.mediaAssetDao().getOrNull(id)
                            if (existing != null) {
                                val current = maxOf(existing.updatedAt, existing.deletedAt ?: 0)
                                if (current <= remote.getLong("deleted_at")) db.mediaAssetDao().upsert(existing.copy(updatedAt = remote.optLong("updated_at", remote.getLong("deleted_at")), deletedAt = remote.getLong("deleted_at"), deletionClock = remote.optLong("deletion_clock", existing.deletionClock), visibility = remote.getString("visibility"), deviceId = remote.getString("device_id"), tags = remote.optJSONArray("tags")?.let { tags -> (0 until tags.length()).map { tags.getJSONObject(it).getString("tag") } }.orEmpty().sorted()))
                            } else db.mediaAssetDao().upsert(MediaAsset(id, remote.getString("device_id"), remote.getString("device_id"), "", "", "", "", "deleted", "private", "", 0, 0, 0, "", "gallery-image", 0, 0, 0, remote.getLong("deleted_at"), remote.optLong("updated_at", remote.getLong("deleted_at")), remote.getLong("deleted_at"), remote.optLong("deletion_clock", remote.getLong("deleted_at")), 0, 0, "", 0))
                        }
                        // Favorites heads hold objects of id, entity and kind, not versions.
                        // Earlier entries of the same entity are kept, any for this id are
                        // removed, and one is appended, so this id appears once.
                        val heads = state.optJSONObject(id)?.optJSONArray("heads")?.let { entries -> (0 until entries.length()).mapNotNull { entries.optJSONObject(it) } }?.filterTo(mutableListOf<JSONObject>()) { it.optString("kind") == "favorites" && it.optString("entity") == remote.optString("entity") } ?: mutableListOf()
                        for (index in heads.indices.reversed()) if (heads[index].optString("id") == id) heads.removeAt(index)
                        heads += JSONObject().put("id", id).put("entity", remote.optString("entity")).put("kind", "favorites")
                        state.put(id, JSONObject().put("heads", JSONArray(heads)).put("fingerprint", hash(canonical(remote).toByteArray())).put("deleted", false))
                    }
                }
            }
            // stale stays true while the export runs, and the import branch above skips note-tool
            // records while it is true.
            if (tool != null) {
                state.put("stale", true)
                val current = repository.exportToolSyncBackup(profile, tool)
                val notes = current.getJSONArray("notes")
                for (index in 0 until notes.length()) {
                    val item = notes.getJSONObject(index)
                    val id = item.getString("id")
                    // Every exported note goes to publish in its portable form.
                    publish(root, state, id, portable(c, root, item))
                }
                state.put("stale", false)
            } else if (favorites) {
                val db = requireNotNull(favoritesDatabase)
                // The fingerprint hashes the lowercased sha256 of the variant with the lowest
                // kind, or an empty string when there is none. An asset is published only if it
                // already has a state entry whose fingerprint differs or that is marked deleted.
                // Assets without an entry are skipped.
                db.mediaAssetDao().getAll().forEach { asset -> val fingerprint = hash(db.mediaVariantDao().getForAsset(asset.id).minByOrNull { it.kind }?.sha256.orEmpty().lowercase().toByteArray()); state.optJSONObject(asset.id)?.takeUnless { it.optString("fingerprint") == fingerprint && !it.optBoolean("deleted") }?.let { publish(root, state, asset.id, JSONObject().put("entity", "asset").put("device_id", asset.deviceId).put("last_editor_id", asset.lastEditorId).put("sha256", fingerprint).put("extension", asset.extension).put("mime_type", asset.mimeType).put("kind", asset.kind).put("format", asset.format).put("width", asset.width).put("height", asset.height).put("taken_at", asset.takenAt).put("imported_at", asset.importedAt).put("updated_at", asset.updatedAt).put("deleted_at", asset.deletedAt ?: 0).put("deletion_clock", asset.deletionClock).put("byte_count", asset.byteCount).put("visibility", asset.visibility).put("tags", JSONArray(db.mediaAssetTagDao().getTagsForAsset(asset.id).map { JSONObject().put("device_id", it.deviceId).put("asset_id", it.assetId).put("tag", it.tag).put("created_at", it.createdAt) }))) } }
                // A collection is published only if it already has a state entry that is not
                // deleted and its newest local timestamp is later than the stored updated_at (0 when
                // the entry holds none). Items are sorted by asset_id so the canonical text stays
                // stable.
                db.mediaCollectionDao().getAll().forEach { collection -> state.optJSONObject(collection.id)?.takeUnless { it.optBoolean("deleted") }?.let { old -> if (maxOf(collection.createdAt, collection.contentsUpdatedAt) > old.optLong("updated_at")) publish(root, state, collection.id, JSONObject().put("entity", "collection").put("last_editor_id", collection.lastEditorId).put("name", collection.name).put("created_at", collection.createdAt).put("deleted_at", collection.deletedAt ?: 0).put("updated_at", maxOf(collection.createdAt, collection.contentsUpdatedAt)).put("items", JSONArray(db.mediaCollectionItemDao().getForAlbum(collection.id).map { JSONObject().put("asset_id", it.assetId) }.sortedBy { it.getString("asset_id") }))) } }
            }
            // This is the pass's only state write, so everything recorded above is saved together.
            write(stateFile, state.toString())
        }
    }
}
