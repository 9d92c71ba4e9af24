/*
 * Ranks folders by whether they hold a JSON export whose data entity is collection.
 */
package app.iso.gk.notes

import java.io.File

import kotlin.Comparator

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

// Folders holding a "collection" export sort first (0), all others after (1).
class ToolSyncDataReconcileComparator(private val favorites: FavoritesSyncData?, private val scope: CoroutineScope) : Comparator<File> {
    override fun compare(o1: File, o2: File): Int {
        // Only .json files within the size cap whose canonical path equals their absolute path
        // count; read or parse failures give no match.
        val l = if (favorites != null && o1.listFiles().orEmpty().any { f -> f.extension == "json" && f.length() <= 16777216L && f.canonicalFile == f.absoluteFile && runCatching { JSONObject(f.readText()).getJSONObject("data").optString("entity") == "collection" }.getOrDefault(false) }) 0 else 1
        val r = if (favorites != null && o2.listFiles().orEmpty().any { f -> f.extension == "json" && f.length() <= 16777216L && f.canonicalFile == f.absoluteFile && runCatching { JSONObject(f.readText()).getJSONObject("data").optString("entity") == "collection" }.getOrDefault(false) }) 0 else 1
        // With favorites null both ranks are 1, so every pair compares equal.
        return compareValues(l, r)
    }
}
