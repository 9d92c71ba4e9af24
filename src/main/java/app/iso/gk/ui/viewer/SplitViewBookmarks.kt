/*
 * Keeps saved split-view pairings as one JSON array string in a private preferences file. save and
 * remove each reload the whole list, filter it and rewrite it through write, so every change
 * rewrites the full list. Media items convert through DuplicateScanCheckpoint.media.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.DuplicateScanCheckpoint
import org.json.JSONArray
import org.json.JSONObject

object SplitViewBookmarks {
    data class Entry(
        val left: MediaItemObj,
        val right: MediaItemObj,
        val fraction: Float,
        val stacked: Boolean
    )

    /**
     * Any malformed element or missing key makes the whole list come back empty, not just that
     * entry. Fractions are clamped, so a stored 0.9 loads as 0.75.
     */
    fun load(context: Context): List<Entry> = runCatching {
        val array = JSONArray(context.getSharedPreferences("viewer_saved_splits", Context.MODE_PRIVATE)
            .getString("entries", "[]"))
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            Entry(
                DuplicateScanCheckpoint.media(item.getJSONObject("left")),
                DuplicateScanCheckpoint.media(item.getJSONObject("right")),
                item.getDouble("fraction").toFloat().coerceIn(0.25f, 0.75f),
                item.getBoolean("stacked")
            )
        }
    }.getOrDefault(emptyList())

    fun save(context: Context, entry: Entry) {
        // Entries match on both URIs and stacked, not fraction. Re-saving a pair with a new
        // fraction replaces it and moves it to the front. If load failed, only the new entry is
        // written.
        val existing = load(context).filterNot {
            it.left.uri == entry.left.uri &&
                it.right.uri == entry.right.uri &&
                it.stacked == entry.stacked
        }
        write(context, listOf(entry) + existing)
    }

    fun remove(context: Context, entry: Entry) {
        // Uses the same match as save; when nothing matches, the list is still rewritten.
        val retained = load(context).filterNot {
            it.left.uri == entry.left.uri && it.right.uri == entry.right.uri && it.stacked == entry.stacked
        }
        write(context, retained)
    }

    private fun write(context: Context, entries: List<Entry>) {
        val array = JSONArray(entries.map { entry ->
            JSONObject()
                .put("left", DuplicateScanCheckpoint.media(entry.left))
                .put("right", DuplicateScanCheckpoint.media(entry.right))
                .put("fraction", entry.fraction.toDouble())
                .put("stacked", entry.stacked)
        })
        context.getSharedPreferences("viewer_saved_splits", Context.MODE_PRIVATE)
            .edit().putString("entries", array.toString()).apply()
    }
}
