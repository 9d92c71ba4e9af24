package app.iso.gk.widgets

import android.content.Context

/** The album folders each Albums widget shows, kept per widget id. */
object AlbumWidgetSelection {
    private fun prefs(c: Context) = c.getSharedPreferences("album_widgets", Context.MODE_PRIVATE)

    fun get(c: Context, id: Int): Set<String> = prefs(c).getStringSet("albums.$id", null).orEmpty()

    fun save(c: Context, id: Int, albums: Set<String>) = prefs(c).edit().putStringSet("albums.$id", albums).apply()

    fun remove(c: Context, id: Int) = prefs(c).edit().remove("albums.$id").apply()
}
