/*
 * Writes album favorites and ordered pins into a preferences backup JSON object and reads them
 * back, handling each part only when its flag is set. Export takes one snapshot from
 * AlbumMetadataOwner, storing favorites as a set-typed array and pins as a JSON array serialized
 * into a string entry. Restore checks the same shape strictly and throws on wrong types. It passes
 * null for any part that was not requested, so AlbumMetadataOwner.restore can tell a skipped part
 * from an empty one.
 */
package app.iso.gk.utils

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object AlbumMetadataBackup {
    fun export(c: Context, preferences: JSONObject,
               favorites: Boolean, pins: Boolean) {
        // With neither flag set, no snapshot is taken and the object is left untouched.
        if (!favorites && !pins) return
        val snapshot = AlbumMetadataOwner.snapshot(c)
        if (favorites) {
            // An existing section is reused, so any other keys in it are kept.
            val section = preferences.optJSONObject("album_favorites")
                ?: JSONObject().also { preferences.put("album_favorites", it) }
            section.put("keys", JSONObject().put("type", "set")
                .put("value", JSONArray(snapshot.favorites.toList())))
        }
        if (pins) {
            val section = preferences.optJSONObject("ordered_pins")
                ?: JSONObject().also { preferences.put("ordered_pins", it) }
            // The pin list is nested as text, keeping its order; for example, pins a and b become
            // the string ["a","b"].
            section.put("albums", JSONObject().put("type", "string")
                .put("value", JSONArray(snapshot.pins).toString()))
        }
    }

    fun restore(c: Context, preferences: JSONObject,
                favorites: Boolean, pins: Boolean, replace: Boolean) {
        // Rejects any element that isn't a string, including JSON null.
        fun strings(array: JSONArray) = buildList<String> {
            for (index in 0 until array.length()) {
                val value = array.get(index)
                require(value is String) { "Backup contains invalid album paths" }
                add(value)
            }
        }

        // A missing key means no data, while a present value that is null or not an object is an
        // error; entry below applies the same rule.
        fun JSONObject.section(name: String): JSONObject? = when {
            !has(name) -> null
            isNull(name) || get(name) !is JSONObject -> throw IllegalArgumentException(
                "Invalid album backup section: $name")
            else -> getJSONObject(name)
        }

        fun JSONObject.entry(name: String): JSONObject? = when {
            !has(name) -> null
            isNull(name) || get(name) !is JSONObject -> throw IllegalArgumentException(
                "Invalid album backup entry: $name")
            else -> getJSONObject(name)
        }

        // A requested section or entry that is absent restores as an empty set, not null.
        var favoriteKeys = null as Set<String>?
        if (favorites) favoriteKeys = preferences.section("album_favorites")?.let { section ->
            section.entry("keys")?.let {
                require(it.getString("type") == "set") { "Invalid album favorite backup type" }
                strings(it.getJSONArray("value")).toSet()
            } ?: emptySet()
        }
        var orderedPins = null as List<String>?
        if (pins) orderedPins = preferences.section("ordered_pins")?.let { section ->
            section.entry("albums")?.let {
                require(it.getString("type") == "string") { "Invalid album pin backup type" }
                // The stored string is parsed again as a JSON array, mirroring export.
                strings(JSONArray(it.getString("value")))
            } ?: emptyList()
        }
        // The owner is only called when at least one part was requested.
        if (favoriteKeys != null || orderedPins != null)
            AlbumMetadataOwner.restore(c, favoriteKeys, orderedPins, replace)
    }
}
