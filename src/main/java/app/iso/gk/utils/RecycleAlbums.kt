/*
 * Tracks recycled albums in one SharedPreferences file. Each album gets a "recycled-album:<uuid>"
 * entry holding JSON metadata, and each recycled item maps its keys to that id through "member:"
 * entries. group and albums read the mappings back, while finish and removed drop memberships and
 * flags. prune deletes an album entry once no member points at it and it is not marked empty.
 * Membership changes and prune write a fresh recovery_generation UUID.
 */
package app.iso.gk.utils

import android.content.Context
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.util.UUID

object RecycleAlbums {
    private fun prefs(c: Context) = c.getSharedPreferences("recycled_albums", 0)

    fun create(c: Context, album: Album, source: String? = null): String {
        // Favorite and pinned state at recycle time is stored so restoreFlags can bring it back;
        // commit is synchronous, and a failed write throws.
        val id = "recycled-album:${UUID.randomUUID()}"
        check(prefs(c).edit().putString(id, JSONObject()
            .put("name", album.name).put("path", album.folderPath)
            .put("favorite", MediaSortUtil.getAlbumKey(album) in AlbumFavorites.keys(c))
            .put("pinned", MediaSortUtil.getAlbumKey(album) in SettingsSharedPrefs.getPinnedAlbumKeys(c))
            .put("empty", false).put("source", source.orEmpty()).toString()).commit())
        return id
    }
    fun record(c: Context, key: String, id: String) = RecycleRecordRevision.run {
        check(prefs(c).edit().putString("member:$key", id).written("member:$key").putString("recovery_generation", UUID.randomUUID().toString()).commit())
    }
    /**
     * An item is keyed both by its URI string and by the absolute path of its name inside its
     * folder, so a membership can be found through either.
     */
    private fun keys(item: MediaItemObj): List<String> =
        listOfNotNull(item.uri?.toString(), item.folderPath?.let { File(it, item.nameRaw.orEmpty()).absolutePath })
    fun group(c: Context, item: MediaItemObj): String? = keys(item).firstNotNullOfOrNull {
        prefs(c).getString("member:$it", null)
    }

    // Groups items by their recorded recycle group, then builds one album per stored recycled-album entry.
    fun albums(c: Context, items: List<MediaItemObj>): List<Album> {
        val all = prefs(c).all
        // A single preference snapshot is used; items with no recorded membership fall under a
        // null key and join no album.
        val groups = items.groupBy { item -> keys(item).firstNotNullOfOrNull {
            all["member:$it"] as? String
        } }
        return all.filterKeys { it.startsWith("recycled-album:") }.mapNotNull { (id, raw) ->
            runCatching {
                val meta = JSONObject(raw as String)
                val itemsInGroup = groups[id].orEmpty()
                // Groups with no items are dropped unless marked empty, and a malformed entry is
                // skipped by runCatching rather than failing the whole list.
                if (itemsInGroup.isEmpty() && !meta.optBoolean("empty")) null
                else Album(
                    meta.getString("name"), id.hashCode().toLong(), itemsInGroup,
                    id
                )
            }.getOrNull()
        }
    }
    /**
     * Unparsable entries count as not flagged.
     */
    fun flagged(c: Context, flag: String): Set<String> =
        prefs(c).all.filterKeys { it.startsWith("recycled-album:") }
            .filterValues { runCatching { JSONObject(it as String).optBoolean(flag) }.getOrDefault(false) }.keys

    fun finish(
        c: Context, id: String, original: Album, allSucceeded: Boolean,
        removeEmpty: (() -> Boolean)? = null,
    ) = synchronized(this) {
        if (allSucceeded) {
            if (original.mediaItems.isEmpty()) {
                // An empty album with no folder path returns without pruning.
                val dir = original.folderPath?.let(::File) ?: return@synchronized
                // When recycle returns false, recover runs and the entry is pruned; otherwise the
                // entry stays.
                if (!EmptyRecycleRecovery.recycle(c, id, dir.path) {
                    removeEmpty?.invoke() ?: dir.delete()
                }) { EmptyRecycleRecovery.recover(c); prune(c, id) }
                return@synchronized
            }
            val folder = original.folderPath?.let(::File)
            if (original.mediaItems.isNotEmpty() && folder != null) {
                CreatedAlbums.withDirectoryCleanup(c, listOf(folder.path)) {
                    // Works depth-first and skips symlinked directories; delete only removes empty
                    // directories, so folders that still hold files remain.
                    fun pruneDirectories(dir: File) {
                        dir.listFiles()?.filter { it.isDirectory && !Files.isSymbolicLink(it.toPath()) }
                            ?.forEach(::pruneDirectories)
                        dir.delete()
                    }
                    pruneDirectories(folder)
                }
            }
            // After full success, the original album key is unfavorited and unpinned.
            AlbumFavorites.set(c, listOf(MediaSortUtil.getAlbumKey(original)), false)
            SettingsSharedPrefs.unpinAlbumKeys(setOf(MediaSortUtil.getAlbumKey(original)), c)
        }
        prune(c, id)
    }
    private fun prune(c: Context, id: String) {
        // Returns when the entry is missing or marked empty, because a null or true result is not
        // false.
        if (prefs(c).getString(id, null)?.let {
            JSONObject(it).optBoolean("empty")
        } != false) return
        // The entry stays while any member still references the id.
        if (prefs(c).all.any { it.key.startsWith("member:") && it.value == id }) return
        check(prefs(c).edit().remove(id)
            .putString("recovery_generation", UUID.randomUUID().toString()).commit()) { "Recycle group cleanup needs recovery" }
    }
    /**
     * Pairs the item's album id with its raw JSON, letting removed work from a copy taken before
     * the entry changes.
     */
    internal fun savedGroup(c: Context, item: MediaItemObj): Pair<String, String?>? =
        group(c, item)?.let { it to prefs(c).getString(it, null) }
    @Synchronized fun removed(
        c: Context, item: MediaItemObj, restored: Boolean,
        snapshot: Pair<String, String?>? = savedGroup(c, item),
    ) {
        val id = snapshot?.first ?: return
        // Flags come from the snapshot JSON when present, and otherwise from the current entry.
        if (restored) restoreFlags(c, id, snapshot.second)
        prefs(c).edit().apply {
            // Both key forms are removed in one commit together with a new generation.
            keys(item).forEach { remove("member:$it"); RecycleRecordRevision.removed(this, "member:$it") }
            check(putString("recovery_generation", UUID.randomUUID().toString()).commit()) { "Recycle membership cleanup needs recovery" }
        }
        prune(c, id)
    }
    private fun restoreFlags(c: Context, id: String, snapshot: String? = null) {
        val raw = snapshot ?: prefs(c).getString(id, null) ?: return
        val meta = JSONObject(raw); val path = meta.optString("path")
        // A favorite is restored on its own; the pin is restored only when favorite was not set.
        if (meta.optBoolean("favorite")) AlbumFavorites.set(c, listOf(path), true)
        if (!meta.optBoolean("favorite") && meta.optBoolean("pinned")) SettingsSharedPrefs.pinAlbumKeys(setOf(path), c)
    }

    fun recoveryHistory(c: Context, source: String): List<Pair<String, JSONObject>> =
        prefs(c).all.mapNotNull { (id, raw) ->
            if (!id.startsWith("recycled-album:")) return@mapNotNull null
            // Unparsable entries and entries from other sources are skipped.
            val meta = runCatching { JSONObject(raw as String) }.getOrNull()
                ?.takeIf { it.optString("source") == source }
            id to (meta ?: return@mapNotNull null)
        }

    fun recoveryMembers(c: Context, id: String): List<String> = prefs(c).all
        .filterKeys { it.startsWith("member:") }.filterValues { it == id }.keys
        .map { it.removePrefix("member:") }

    fun removeEmpty(c: Context, id: String, restore: Boolean): Boolean {
        // When BackupReadOnly.allow refuses, nothing is purged or restored and false is returned.
        if (!BackupReadOnly.allow(c)) return false
        return if (!restore) EmptyRecycleRecovery.purge(c, id)
        else EmptyFolderRestoreRecovery.restore(c, id)
    }
}
