/*
 * Reads recorded recycle sources from two preference stores into a Snapshot. The Snapshot then
 * labels media and albums, lists which sources are present and filters items by a chosen source.
 */
package app.iso.gk.utils

import android.content.Context

import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.obvoto.shared.screens.matchesRecycleSource

import org.json.JSONObject

import java.io.File

object RecycleSources {
    const val SYNC = "sync"
    const val EMPTY_FOLDERS = "empty_folders"
    const val DUPLICATES = "duplicates"
    val labels = linkedMapOf(SYNC to "Sync", EMPTY_FOLDERS to "Delete Empty Folders", DUPLICATES to "Duplicate Scan")
    data class Snapshot(val media: Map<String, String>, val groups: Map<String, String>) {
        // The item's arrival identity is tried first; the fallback is the absolute path of folder
        // plus name, with nulls treated as empty.
        fun source(item: MediaItemObj): String? = media[MediaArrivals.identity(item)]
            ?: media[File(item.folderPath ?: "", item.nameRaw ?: "").absolutePath]
        // The result keeps the insertion order of labels: sync, empty folders, then duplicates.
        fun available(items: List<MediaItemObj>, albums: List<Album>): List<String> = labels.keys.filter { id ->
            items.any { source(it) == id } || albums.any { groups[it.folderPath] == id }
        }
        // A null selection returns the list unchanged.
        fun filter(items: List<MediaItemObj>, selected: String?): List<MediaItemObj> =
            if (selected == null) items else items.filter { matchesRecycleSource(source(it), selected) }
    }

    // Maps each stored key to its recorded source, keeping only known sources.
    private fun readSnapshot(context: Context, prefsName: String): Map<String, String> {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .all
            .mapNotNull { (key, value) ->
                val source = runCatching { JSONObject(value as String).optString("source") }.getOrNull()
                if (source != null && source in labels) key to source else null
            }
            .toMap()
    }

    /**
     * Media entries come from recycle_media_state; album entries come from recycled_albums and are
     * looked up by folder path.
     */
    fun snapshot(c: Context): Snapshot = Snapshot(
        readSnapshot(c, "recycle_media_state"),
        readSnapshot(c, "recycled_albums")
    )
}
