package app.iso.gk.utils

import android.content.Context
import androidx.core.content.edit
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.iso.gk.model.MediaItemObj
import org.json.JSONObject

/**
 * Media that arrived since the library was first indexed and has not been viewed yet. The first
 * index is the baseline: what it finds counts as seen. changes gets a new value on every change.
 */
class MediaArrivals private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("media_arrivals", Context.MODE_PRIVATE)
    private val entries = HashMap<String, ArrivalState.Entry>()
    private var baselineComplete = prefs.getBoolean("baseline", false)
    private val changed = MutableLiveData(0L)
    val changes: LiveData<Long> = changed

    init {
        val saved = JSONObject(prefs.getString("entries", null) ?: "{}")
        saved.keys().forEach { key ->
            val value = saved.getJSONObject(key)
            entries[key] = ArrivalState.Entry(value.getString("folder"), value.getBoolean("unseen"))
        }
    }

    /**
     * Records the indexed media: items not seen before become new once the baseline is done, and
     * entries of media no longer indexed are dropped.
     */
    @Synchronized
    fun index(items: List<MediaItemObj>) {
        val next = HashMap<String, ArrivalState.Entry>(items.size)
        items.forEach { item ->
            val key = identity(item)
            next[key] = ArrivalState.next(entries[key], item.folderPath.orEmpty(), baselineComplete)
        }
        if (next == entries && baselineComplete) return
        entries.clear()
        entries.putAll(next)
        baselineComplete = true
        save()
    }

    @Synchronized
    fun isNew(item: MediaItemObj): Boolean = entries[identity(item)]?.unseen == true

    @Synchronized
    fun hasNew(path: String?): Boolean = entries.values.any { it.unseen && it.folder == path }

    @Synchronized
    fun viewed(item: MediaItemObj) {
        val key = identity(item)
        val entry = entries[key] ?: return
        if (!entry.unseen) return
        entries[key] = entry.copy(unseen = false)
        save()
    }

    /**
     * A copy is new media in its folder.
     */
    @Synchronized
    fun copied(item: MediaItemObj) {
        entries[identity(item)] = ArrivalState.Entry(item.folderPath.orEmpty(), true)
        save()
    }

    /**
     * A moved item keeps whether it was seen.
     */
    @Synchronized
    fun moved(original: MediaItemObj, destination: MediaItemObj) {
        val unseen = entries.remove(identity(original))?.unseen ?: false
        entries[identity(destination)] = ArrivalState.Entry(destination.folderPath.orEmpty(), unseen)
        save()
    }

    private fun save() {
        val json = JSONObject()
        entries.forEach { (key, entry) ->
            json.put(key, JSONObject().put("folder", entry.folder).put("unseen", entry.unseen))
        }
        prefs.edit { putBoolean("baseline", baselineComplete).putString("entries", json.toString()) }
        changed.postValue(System.currentTimeMillis())
    }

    companion object {
        @Volatile
        private var instance: MediaArrivals? = null

        fun get(context: Context): MediaArrivals =
            instance ?: synchronized(this) {
                instance ?: MediaArrivals(context.applicationContext).also { instance = it }
            }

        /**
         * The key of an item across pins, arrivals and recycle records: its URI, else its path.
         */
        fun identity(item: MediaItemObj): String =
            item.uri?.toString() ?: "${item.folderPath}/${item.nameRaw}"
    }
}
