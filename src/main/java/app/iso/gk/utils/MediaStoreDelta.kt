/*
 * Detects which MediaStore rows changed since a stored checkpoint, a JSON string of each external
 * volume's generation and version. changes compares the stored checkpoint with a fresh capture.
 * When every volume kept its version and its generation did not go back, it queries only rows with
 * a newer generation_modified. Otherwise it rescans the library and compares each row with the
 * cached item. changes does not store the new checkpoint; it returns it in Result, and restore is
 * how it gets stored.
 */
package app.iso.gk.utils

import android.content.Context
import android.os.Build
import android.provider.MediaStore
import app.iso.gk.model.MediaItemObj
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object MediaStoreDelta {
    /**
     * Held in memory only, so after a process restart it stays empty until restore supplies a
     * value.
     */
    private val checkpoints = ConcurrentHashMap<String, String>()

    /**
     * The key is the snapshot file's absolute path, so contexts sharing one filesDir share one
     * checkpoint.
     */
    private fun key(context: Context) = java.io.File(context.filesDir, "media_items_snapshot.bin").absolutePath
    fun restore(context: Context, value: String) {
        // A blank value clears the entry, so checkpoint then returns an empty string.
        if (value.isBlank()) checkpoints.remove(key(context)) else checkpoints[key(context)] = value
    }
    fun checkpoint(context: Context) = checkpoints[key(context)].orEmpty()

    @Suppress("DEPRECATION")
    fun capture(context: Context): String {
        // Below Android 11 the empty result fails to parse, so changes always takes the full
        // rescan.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return ""
        return JSONObject().apply {
            for (volume in MediaStore.getExternalVolumeNames(context)) {
                put(volume, JSONObject()
                    .put("g", MediaStore.getGeneration(context, volume))
                    .put("v", MediaStore.getVersion(context, volume)))
            }
        }.toString()
    }

    data class VolumeCheckpoint(val version: String, val generation: Long)

    /**
     * Returns null for text that is not JSON. A missing "v" becomes blank and a missing "g"
     * becomes -1, and both later rule out the delta path.
     */
    private fun parseCheckpoint(value: String): Map<String, VolumeCheckpoint>? {
        val json = runCatching { JSONObject(value) }.getOrNull() ?: return null
        return json.keys().asSequence().associateWith {
            val volume = json.optJSONObject(it)
            VolumeCheckpoint(volume?.optString("v").orEmpty(), volume?.optLong("g", -1L) ?: -1L)
        }
    }

    internal fun unchangedCheckpoint(before: Map<String, VolumeCheckpoint>?, current: Map<String, VolumeCheckpoint>?): Boolean {
        // Two null maps compare equal, so the null-or-empty check is what rejects them.
        if (before.isNullOrEmpty() || before != current) return false
        return before.values.all { it.version.isNotBlank() && it.generation >= 0L }
    }

    fun changes(
        context: Context,
        known: List<MediaItemObj>,
        maySkipIdentityCheck: Boolean = false,
    ): Result {
        val beforeMap = parseCheckpoint(checkpoint(context))
        val afterCheckpoint = capture(context)
        val afterMap = parseCheckpoint(afterCheckpoint)
        // A generation delta is only usable when every volume keeps its version and its generation did not go back.
        var available = beforeMap != null && afterMap != null && beforeMap.keys == afterMap.keys
        if (available) for ((volume, after) in afterMap!!) {
            val before = beforeMap!!.getValue(volume)
            // A stored generation of 120 passes against a new one of 150. Against 100 it fails
            // because 120 is outside 0..100, and a stored -1 always fails.
            if (before.version.isBlank() || before.version != after.version ||
                before.generation !in 0..after.generation) { available = false; break }
        }
        // The skip returns an empty id set with bootstrap false before any query runs.
        if (maySkipIdentityCheck && unchangedCheckpoint(beforeMap, afterMap)) {
            LibraryDebugLog.mark(context, "library.delta.skip_unchanged")
            return Result(emptySet(), afterCheckpoint, false)
        }
        // Only positive ids from the MediaStore authority are tracked; other items are never
        // reported as changed.
        val items = known.filter { it.id > 0L && it.uri?.authority == MediaStore.AUTHORITY }
            .associateBy { it.id }
        val changed = mutableSetOf<Long>()
        val identities = hashSetOf<Long>()
        if (available) {
            for ((volume, after) in afterMap!!) {
                val before = beforeMap!!.getValue(volume)
                if (before.generation == after.generation) continue
                // The string form of the stored generation is the query argument. A null cursor
                // throws IllegalStateException, which the caller must handle.
                context.contentResolver.query(MediaStore.Files.getContentUri(volume), arrayOf(MediaStore.Files.FileColumns._ID),
                    "generation_modified > ?", arrayOf(before.generation.toString()), null).use {
                    it ?: error("Changed media rows could not be read")
                    while (it.moveToNext()) changed += it.getLong(0)
                }
            }
            // All current library ids are collected because the generation query alone yields only
            // modified rows.
            context.contentResolver.query(CursorUtils.CONTENT_URI,
                arrayOf(MediaStore.Files.FileColumns._ID), CursorUtils.LIBRARY_SELECTION, null, null).use {
                it ?: error("Media identities could not be read")
                while (it.moveToNext()) identities += it.getLong(0)
            }
        } else {
            // DATA is compared as a full path, so the cached path is rebuilt from the folder path
            // and the raw name (or name).
            val projection = arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA,
                MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.MediaColumns.MIME_TYPE)
            context.contentResolver.query(CursorUtils.CONTENT_URI, projection,
                CursorUtils.LIBRARY_SELECTION, null, null).use {
                it ?: error("Cached media could not be validated")
                while (it.moveToNext()) {
                    val id = it.getLong(0)
                    identities += id
                    val item = items[id]
                    // Any row whose id is not in the cache, or whose path, size, dates or MIME
                    // type differ, counts as changed.
                    val unchanged = item != null &&
                        java.io.File(item.folderPath ?: "", item.nameRaw ?: item.name).path == it.getString(1) &&
                        item.size == it.getLong(2) && item.dateModified == it.getLong(3) &&
                        item.dateAdded == it.getLong(4) && item.mimeType == it.getString(6)
                    if (!unchanged) changed += id
                }
            }
        }
        // The known ids and the current ids go to MediaVisibilityDelta, and its ids are added to
        // the changed set.
        changed += MediaVisibilityDelta.changed(items.keys, identities)
        LibraryDebugLog.mark(context, "library.delta.checked",
            "changed=${changed.size} identities=${identities.size} bootstrap=${!available}")
        // bootstrap is true whenever the full rescan ran.
        return Result(changed, afterCheckpoint, !available)
    }

    data class Result(val ids: Set<Long>, val checkpoint: String, val bootstrap: Boolean)
}
