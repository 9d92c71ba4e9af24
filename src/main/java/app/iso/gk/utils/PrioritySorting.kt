/*
 * Keeps two booleans per sorting scope in the "priority_sorting" preferences file, under keys
 * "<scope>:pins" and "<scope>:favorites". Every getter and setter first calls ensure, which writes
 * any missing key from scope-specific defaults. Per-folder scopes take their defaults from the
 * shared "opened_albums" scope. sort turns the two flags into arguments for orderBrowsePriorities.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences

import java.io.File
import java.io.IOException

object PrioritySorting {
    const val ALBUMS = "albums"
    const val LIBRARY = "library"
    const val OPENED = "opened_albums"
    const val RECYCLE = "recycle_bin"
    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("priority_sorting", Context.MODE_PRIVATE)

    /**
     * Builds a per-folder scope from the canonical path, so different spellings of one folder
     * share flags. For example, "/a/./b" becomes "opened_albums:/a/b". If resolution fails, the
     * absolute path is used.
     */
    fun opened(folder: String): String {
        val file = File(folder)
        val canonical = try { file.canonicalPath } catch (e: IOException) { file.absolutePath }
        return "$OPENED:$canonical"
    }

    private fun ensure(context: Context, scope: String) {
        val prefs = prefs(context)
        // Returns early when both keys already exist, so most calls do no write.
        if (prefs.contains("$scope:pins") && prefs.contains("$scope:favorites")) return
        val write = prefs.edit()
        if (!prefs.contains("$scope:pins")) {
            write.putBoolean("$scope:pins", when {
                // A folder scope inherits the value stored under "opened_albums:pins", and
                // defaults to true if that key is missing.
                scope.startsWith("$OPENED:") -> prefs.getBoolean("$OPENED:pins", true)
                else -> true
            })
        }
        if (!prefs.contains("$scope:favorites")) {
            write.putBoolean("$scope:favorites", when {
                // The library scope seeds its favourites flag from the "FavoritesFirst" key in the
                // "Settings" file.
                scope == LIBRARY -> context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("FavoritesFirst", false)
                scope.startsWith("$OPENED:") -> prefs.getBoolean("$OPENED:favorites", false)
                else -> false
            })
        }
        // apply updates the in-memory values at once, so the getBoolean right after ensure sees
        // the seeded value.
        write.apply()
    }

    fun pins(context: Context, scope: String): Boolean {
        ensure(context, scope); return prefs(context).getBoolean("$scope:pins", true)
    }

    fun favorites(context: Context, scope: String): Boolean {
        ensure(context, scope); return prefs(context).getBoolean("$scope:favorites", false)
    }

    fun setPins(context: Context, scope: String, value: Boolean) {
        ensure(context, scope); prefs(context).edit().putBoolean("$scope:pins", value).apply()
    }

    fun setFavorites(context: Context, scope: String, value: Boolean) {
        ensure(context, scope); prefs(context).edit().putBoolean("$scope:favorites", value).apply()
    }

    /** Orders items with pinned keys and then favourites first, as enabled. */
    fun <T> sort(
        items: List<T>,
        pinnedKeys: List<String>,
        favoriteKeys: Set<String>,
        pinFirst: Boolean,
        favoriteFirst: Boolean,
        key: (T) -> String
    ): List<T> = orderBrowsePriorities(
        items = items,
        pinnedKeys = if (pinFirst) pinnedKeys else emptyList(),
        isFavorite = favoriteKeys.takeIf { favoriteFirst && it.isNotEmpty() }?.let { ids -> { item: T -> key(item) in ids } },
        key = key
    )
}
