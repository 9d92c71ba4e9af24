/*
 * Keeps the ordered pinned-media keys in a private SharedPreferences store as JSON arrays, with
 * "media" holding the active pins and "media_with_recycled" an order that also keeps recycled
 * keys; album pins are delegated to AlbumMetadataOwner. Each write passes its touched keys through
 * stamp, which gives them a fresh random revision and an owner tag. requireRecovery and recover
 * compare those tags so that a prepared recycle recovery is refused if a pin changed since it was
 * prepared. Methods that write the lists hold this object's monitor, and updateMedia and
 * restoreMedia take FavoritePinPolicy.mediaLock before it.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import app.iso.gk.model.MediaItemObj
import app.iso.gk.sync.SyncInstantUpload
import java.io.File
import java.util.UUID
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

object PinStore {
    private fun prefs(context: Context) =
        context.getSharedPreferences("ordered_pins", Context.MODE_PRIVATE)

    /**
     * Album pins are not kept in this store; they are read from an AlbumMetadataOwner snapshot.
     */
    fun migrateAlbums(context: Context) = AlbumMetadataOwner.snapshot(context).pins

    /**
     * Reads as an empty list until recycleMedia, purgeMedia or restoreMedia first writes this key.
     */
    fun recycledOrder(context: Context) = read(context, "media_with_recycled")

    fun media(context: Context) = read(context, "media")

    @Synchronized
    internal fun revision(context: Context, key: String): String? {
        val store = prefs(context)
        // Lazily stamps an active key that has no revision yet, so any pinned key can be compared;
        // an unpinned, never-stamped key returns null, and a failed commit throws through check.
        if (!store.contains("revision:$key") && key in media(context)) {
            check(store.edit().apply { stamp(this, listOf(key)) }.commit())
        }
        return store.getString("revision:$key", null)
    }

    /**
     * distinct stamps a repeated key once; the default empty owner marks an ordinary edit, while
     * recover passes its operation id so a repeat of that operation can be recognised. The same
     * editor is returned for chaining.
     */
    private fun stamp(
        editor: SharedPreferences.Editor,
        keys: Collection<String>,
        owner: String = "",
    ) = keys.distinct().fold(editor) { target, key ->
        target.putString("revision:$key", UUID.randomUUID().toString())
            .putString("owner:$key", owner)
    }

    @Synchronized
    internal fun requireRecovery(
        context: Context,
        keys: List<String>,
        expected: JSONObject,
        operation: String,
    ) = keys.forEach {
        // A key passes if this operation already owns it or its current revision equals the
        // expected one; for example, an expected "r1" matches until updateMedia restamps the key
        // to a new UUID, and then this throws.
        check(prefs(context).getString("owner:$it", null) == operation ||
            revision(context, it) == expected.optString(it).takeIf {
                // A missing expected entry reads as "" and a JSON null as "null"; both are treated
                // as no expectation, which only a key without a revision meets.
                value -> value.isNotEmpty() && value != "null"
            }) {
            "Pin changed after recycle recovery was prepared; newer selection retained"
        }
    }

    @Synchronized
    internal fun recover(
        context: Context,
        keys: List<String>,
        expected: JSONObject,
        operation: String,
        change: (List<String>, List<String>) -> Pair<List<String>, List<String>>,
    ) {
        val store = prefs(context)
        // An empty group returns before any check or write.
        if (keys.isEmpty()) return
        // A key owned by another writer means the change has not been applied yet; once every key
        // carries this operation's owner tag, a repeated call rewrites the lists unchanged instead
        // of applying the change twice.
        val staged = keys.any { store.getString("owner:$it", null) != operation }
        // Check the whole group before writing.
        requireRecovery(context, keys, expected, operation)
        val active = media(context)
        val recycled = recycledOrder(context)
        val (nextActive, nextRecycled) = if (staged) change(active, recycled) else active to recycled
        val editor = store.edit()
            .putString("media", JSONArray(nextActive).toString())
            .putString("media_with_recycled", JSONArray(nextRecycled).toString())
        // Tagging the keys with the operation makes a later call with the same operation pass
        // requireRecovery and skip the change.
        check(stamp(editor, keys, operation).commit()) {
            "Pin recovery acknowledgement could not be saved"
        }
    }

    fun mediaPaths(context: Context) = mediaLocations(context).values.toList()

    /** Resolves pinned local files while preserving favorite keys and order. */
    internal fun mediaLocations(context: Context): Map<String, String> {
        // File URIs give their path directly, MediaStore URIs with a numeric last segment are
        // resolved by a batched query, and other URIs are resolved through their document id; keys
        // resolved by none of these are left out.
        val keys = media(context)
        if (keys.isEmpty()) return emptyMap()
        val locations = LinkedHashMap<String, String>()
        // Maps a MediaStore row id back to its pin key; if two keys share an id, the later one
        // wins.
        val mediaStore = LinkedHashMap<String, String>()
        keys.forEach { key ->
            val uri = Uri.parse(key)
            when {
                uri.scheme == "file" -> uri.path?.let { locations[key] = it }
                uri.authority == MediaStore.AUTHORITY ->
                    uri.lastPathSegment
                        ?.takeIf { it.toLongOrNull() != null }
                        ?.let { mediaStore[it] = key }
                else -> runCatching {
                    StorageTreePath.resolve(context, uri.authority, DocumentsContract.getDocumentId(uri))
                }.getOrNull()
                    ?.let { locations[key] = it }
            }
        }
        // Queries at most 500 ids per IN clause; a chunk whose query fails is swallowed, leaving
        // its keys unresolved.
        mediaStore.keys.chunked(500).forEach { ids ->
            runCatching {
                val placeholders = ids.joinToString(",") { "?" }
                context.contentResolver.query(
                    MediaStore.Files.getContentUri("external"),
                    arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.MediaColumns.DATA),
                    "${MediaStore.Files.FileColumns._ID} IN ($placeholders)",
                    ids.toTypedArray(), null,
                )?.use { cursor ->
                    while (cursor.moveToNext()) {
                        val key = mediaStore[cursor.getString(0)]
                        val path = cursor.getString(1)
                        if (key != null && path != null) locations[key] = path
                    }
                }
            }
        }
        // locations is filled in resolution order, with MediaStore paths last, so the result is
        // rebuilt in pin order.
        return keys.mapNotNull { key ->
            locations[key]?.let { key to it }
        }.toMap()
    }

    /**
     * A missing value reads as "[]", and malformed JSON gives an empty list rather than an
     * exception.
     */
    private fun read(context: Context, key: String): List<String> = runCatching {
        val array = JSONArray(prefs(context).getString(key, "[]"))
        (0 until array.length()).map { array.getString(it) }
    }.getOrDefault(emptyList())

    fun updateAlbums(context: Context, selected: Collection<String>, pin: Boolean) =
        AlbumMetadataOwner.pin(context, selected, pin)

    suspend fun updateMedia(
        context: Context,
        items: List<MediaItemObj>,
        pin: Boolean,
        notifyInstant: Boolean = true,
    ): Unit = FavoritePinPolicy.mediaLock.withLock {
        // When BackupReadOnly.allow is false, nothing is changed and no notification is sent.
        if (!BackupReadOnly.allow(context)) return
        // Pinning removes the selected items from the favorites database.
        if (pin) items.forEach { FavoritePinPolicy.dao(context).delete(it) }
        val selected = items.map { MediaArrivals.identity(it) }
        synchronized(this) {
            val editor = prefs(context).edit()
                .putString("media", JSONArray(if (pin) OrderedPins.add(media(context), selected) else OrderedPins.remove(media(context), selected)).toString())
            // The recycled order is updated only once it exists, so a store that never recycled
            // keeps a single list.
            if (prefs(context).contains("media_with_recycled")) {
                val recycled = read(context, "media_with_recycled")
                editor.putString("media_with_recycled", JSONArray(if (pin) OrderedPins.add(recycled, selected) else OrderedPins.remove(recycled, selected)).toString())
            }
            // New revisions for the selected keys make any prepared recovery that expects their
            // old revisions fail.
            check(stamp(editor, selected).commit())
        }
        // Report the touched files as a metadata-only change.
        if (notifyInstant) {
            // Items without a folderPath are skipped; the file name prefers nameRaw over name.
            SyncInstantUpload.metadataChanged(
                context,
                items.mapNotNull { item ->
                    item.folderPath?.let { File(it, item.nameRaw ?: item.name).path }
                },
            )
        }
    }

    @Synchronized
    fun recycleMedia(context: Context, item: MediaItemObj) {
        // The first recycle seeds the recycled order from the active pins.
        val savedRecycled = if (prefs(context).contains("media_with_recycled"))
            read(context, "media_with_recycled") else media(context)
        // Both lists, the new recovery generation and the item's stamp go into one commit, and
        // check throws if it is not saved.
        check(prefs(context).edit()
            .putString("media_with_recycled", JSONArray(OrderedPins.add(savedRecycled, media(context))).toString())
            .putString("media", JSONArray(OrderedPins.remove(media(context), listOf(MediaArrivals.identity(item)))).toString())
            .putString("recovery_generation", UUID.randomUUID().toString())
            .let { stamp(it, listOf(MediaArrivals.identity(item))) }
            .commit()) { "Recycled pin state needs recovery" }
    }

    suspend fun restoreMedia(
        context: Context,
        previous: String,
        item: MediaItemObj,
        durable: Boolean = false,
    ): Unit = FavoritePinPolicy.mediaLock.withLock {
        if (!BackupReadOnly.allow(context)) return
        // Take the item out of the favorites database and put its new key
        // back in place of the previous one.
        FavoritePinPolicy.dao(context).delete(item)
        val restored = MediaArrivals.identity(item)
        synchronized(this) {
            // Swaps the previous key for the restored one in the recycled order; distinct drops a
            // duplicate if the restored key was already present.
            val recycled = read(context, "media_with_recycled")
                .map { if (it == previous) restored else it }
                .distinct()
            val active = OrderedPins.add(media(context), listOf(restored)).toSet()
            // Active keys keep their recycled-order positions, followed by active keys absent from
            // it; for recycled [a, p, c] with previous p restored as r and active {c, r, x}, the
            // recycled order becomes [a, r, c] and the active list [r, c, x].
            writeRecovery(
                context,
                recycled.filter(active::contains) + active.filterNot(recycled::contains),
                recycled,
                listOf(previous, restored),
                durable,
            )
        }
    }

    @Synchronized
    fun purgeMedia(context: Context, keys: List<String>, durable: Boolean = false) =
        writeRecovery(
            context,
            OrderedPins.remove(media(context), keys),
            OrderedPins.remove(read(context, "media_with_recycled"), keys),
            keys,
            durable,
        )

    private fun writeRecovery(
        context: Context,
        active: List<String>,
        recycled: List<String>,
        keys: List<String>,
        durable: Boolean,
    ) {
        val editor = prefs(context).edit()
            .putString("media", JSONArray(active).toString())
            .putString("media_with_recycled", JSONArray(recycled).toString())
            .putString("recovery_generation", UUID.randomUUID().toString())
            .let { stamp(it, keys) }
        // Durable writes commit synchronously; others are applied in the background.
        if (durable) {
            // check throws if the synchronous commit fails.
            check(editor.commit()) { "Media pin recovery is pending" }
        } else {
            editor.apply()
        }
    }

    fun sortMedia(context: Context, items: List<MediaItemObj>) =
        OrderedPins.sort(items, media(context)) { MediaArrivals.identity(it) }

    fun rebaseAlbums(context: Context, old: String, new: String) =
        AlbumMetadataOwner.rebase(context, old, new)

    @Synchronized
    fun remapMedia(context: Context, original: MediaItemObj, destination: MediaItemObj) {
        val before = MediaArrivals.identity(original)
        val after = MediaArrivals.identity(destination)
        val active = media(context)
        val editor = prefs(context).edit()
        // The active list is rewritten only when the old key is pinned under a different new key;
        // distinct collapses the pair if the new key was already pinned.
        if (before in active && before != after) {
            editor.putString(
                "media",
                JSONArray(active.map { if (it == before) after else it }.distinct()).toString(),
            )
        }
        if (prefs(context).contains("media_with_recycled")) {
            val recycled = read(context, "media_with_recycled")
            editor.putString(
                "media_with_recycled",
                JSONArray(recycled.map { if (it == before) after else it }.distinct()).toString(),
            )
        }
        // Both keys are restamped even when neither list changed.
        check(stamp(editor, listOf(before, after)).commit())
    }
}
