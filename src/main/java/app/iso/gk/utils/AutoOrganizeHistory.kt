package app.iso.gk.utils

import android.content.Context
import app.iso.gk.model.MediaItemObj
import org.json.JSONArray
import org.json.JSONObject

/** The organizer's log of what each run did with a file: moved, skipped or failed. */
object AutoOrganizeHistory {
    private const val HistoryKey = "history"
    private const val Limit = 500

    @Synchronized
    fun file(
        context: Context,
        label: String,
        item: MediaItemObj,
        destination: MediaItemObj? = null,
        restorable: Boolean = false,
    ) {
        val prefs = context.getSharedPreferences("auto_organize", Context.MODE_PRIVATE)
        val old = runCatching { JSONArray(prefs.getString(HistoryKey, "[]")) }.getOrDefault(JSONArray())
        val entry = JSONObject()
            .put("time", System.currentTimeMillis())
            .put("label", label)
            .put("name", item.nameRaw ?: item.name)
            .put("source", item.folderPath.orEmpty())
            .put("destinationFolder", destination?.folderPath.orEmpty())
            // The moved file's record, which HistoryMoveUndo.bind needs to undo the move.
            .put("original", HistoryMoveUndo.media(item))
            .put("destination", destination?.let(HistoryMoveUndo::media))
            .put("restorable", restorable && destination != null)
        // Newest first; the oldest entries fall off past the limit.
        val next = JSONArray().put(entry)
        for (i in 0 until minOf(old.length(), Limit - 1)) next.put(old.get(i))
        prefs.edit().putString(HistoryKey, next.toString()).apply()
        AutoOrganizeActivity.changes.postValue(System.nanoTime())
    }

    /** The entries, newest first. */
    fun entries(context: Context): List<JSONObject> {
        val history = runCatching { JSONArray(context.getSharedPreferences("auto_organize", Context.MODE_PRIVATE).getString(HistoryKey, "[]")) }.getOrDefault(JSONArray())
        return (0 until history.length()).map(history::getJSONObject)
    }

    fun clear(context: Context) {
        context.getSharedPreferences("auto_organize", Context.MODE_PRIVATE).edit().remove(HistoryKey).apply()
        AutoOrganizeActivity.changes.postValue(System.nanoTime())
    }
}
