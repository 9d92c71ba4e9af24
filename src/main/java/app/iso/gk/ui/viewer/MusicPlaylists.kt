/*
 * Stores named playlists of track URI strings as one JSON array in private shared preferences.
 * Each change reads the full list, edits it and writes it back whole. Reading returns an empty
 * list if the stored text can't be parsed. choose finds the FragmentActivity behind a context and
 * shows a sheet for creating playlists or adding a track to one.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.showSharedDialog
import app.obvoto.shared.controls.PlaylistDestinationSheet
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object MusicPlaylists {
    private fun prefs(c: Context) = c.getSharedPreferences("music_playlists", Context.MODE_PRIVATE)
    data class Playlist(val id: String, val name: String, val uris: List<String>)
    fun read(c: Context): List<Playlist> = runCatching {
        // Each entry is an object with id, name and a uris array, the same shape that write
        // produces.
        val a = JSONArray(prefs(c).getString("lists", "[]")); (0 until a.length()).map { val o = a.getJSONObject(it); val u = o.getJSONArray("uris"); Playlist(o.getString("id"), o.getString("name"), (0 until u.length()).map(u::getString)) }
    }.getOrDefault(emptyList())
    fun save(c: Context, id: String?, name: String, tracks: List<MediaItemObj>): String {
        // A null id creates a new playlist; an existing id replaces that playlist and moves it to
        // the end of the list.
        val playlistId = id ?: UUID.randomUUID().toString()
        // Tracks without a URI are dropped, and each duplicate URI is kept only once.
        val playlist = Playlist(playlistId, name.trim(), tracks.mapNotNull { it.uri?.toString() }.distinct())
        write(c, read(c).filterNot { it.id == playlistId } + playlist)
        return playlistId
    }
    fun append(c: Context, id: String, item: MediaItemObj) {
        val uri = item.uri?.toString() ?: throw IllegalArgumentException("Song is unavailable")
        val all = read(c)
        if (all.none { it.id == id }) throw IllegalArgumentException("Playlist no longer exists")
        write(c, all.map { if (it.id == id) it.copy(uris = (it.uris + uri).distinct()) else it })
    }
    fun choose(c: Context, item: MediaItemObj) {
        // Unwraps ContextWrapper layers until a FragmentActivity appears; if there is none, no
        // sheet is shown.
        val activity = generateSequence(c) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<FragmentActivity>().firstOrNull() ?: return
        showSharedDialog(activity) { close ->
            var lists by remember { mutableStateOf(read(c)) }
            // After a playlist is created, lists is reloaded so the open sheet shows the new
            // entry.
            PlaylistDestinationSheet(lists.map { it.id to it.name }, { save(c, null, it, emptyList()).also { lists = read(c) } }, { append(c, it, item) }, { close() })
        }
    }
    fun remove(c: Context, ids: Set<String>) = write(c, read(c).filterNot { it.id in ids })
    private fun write(c: Context, lists: List<Playlist>) = prefs(c).edit { putString("lists", JSONArray().also { a -> lists.forEach { a.put(JSONObject().put("id", it.id).put("name", it.name).put("uris", JSONArray(it.uris))) } }.toString()) }
}
