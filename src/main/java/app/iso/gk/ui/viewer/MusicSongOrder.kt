/*
 * Remembers a saved song order in SharedPreferences and reapplies it to the same set of songs, in
 * whatever order they arrive.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import app.iso.gk.model.MediaItemObj
import org.json.JSONArray
import java.security.MessageDigest

object MusicSongOrder {
  // Order is stored per set of songs, keyed by a hash of their sorted, distinct URIs.
  private fun key(items: List<MediaItemObj>) = MessageDigest.getInstance("SHA-256")
    .digest(items.mapNotNull { it.uri?.toString() }.distinct().sorted().joinToString("\n").toByteArray())
    .joinToString("") { "%02x".format(it) }

  /**
   * Stores URIs in the list's current order, and songs without a URI are left out.
   */
  fun save(c: Context, items: List<MediaItemObj>) = c.getSharedPreferences("music_song_order", Context.MODE_PRIVATE).edit()
    .putString(key(items), JSONArray(items.mapNotNull { it.uri?.toString() }).toString())
    .apply()

  fun apply(c: Context, items: List<MediaItemObj>): List<MediaItemObj> {
    val json = c.getSharedPreferences("music_song_order", Context.MODE_PRIVATE).getString(key(items), null) ?: return items
    val rank = runCatching {
      val a = JSONArray(json)
      (0 until a.length()).associate { a.getString(it) to it }
    }.getOrDefault(emptyMap())
    // Songs with a missing, unknown or null URI rank last, and ties keep their input order, so
    // unreadable JSON leaves the list unchanged. For example, a saved [b,a,c] reorders [a,c,b] to
    // [b,a,c].
    return items.withIndex()
      .sortedWith(compareBy({ rank[it.value.uri?.toString()] ?: Int.MAX_VALUE }, { it.index }))
      .map { it.value }
  }
}
