/*
 * Keeps, per gallery profile, which navigation destinations appear in the bottom bar and in what
 * order, plus global forward-loop switches, all in the "Settings" shared preferences. Each
 * profile's arrangement is one JSON string holding comma-joined option keys under "order" and
 * "shown". save writes that string, and read turns the keys back into resource ids, filling gaps.
 * initial adds defaults and the Profiles shortcut on top of read without saving. profileCreated,
 * inherit, reset and forget copy or drop whole stored strings by profile id.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences
import app.iso.gk.R
import app.obvoto.shared.screens.addBottomBarDestination
import org.json.JSONObject

object NavigationCustomization {
    data class Option(val id: Int, val key: String, val title: String)
    /**
     * order lists destination ids front to back, and shown is the subset visible in the bar.
     */
    data class Arrangement(val order: List<Int>, val shown: Set<Int>)

    /**
     * Stored arrangements use key rather than id. Position in this list decides where read appends
     * options missing from a saved order.
     */
    val options = listOf(
        Option(R.id.albumsFragment, "albums", "Albums"),
        Option(R.id.libraryFragment, "library", "Library"),
        Option(R.id.musicAlbumsFragment, "music", "Music"),
        Option(R.id.filesFragment, "files", "Files"),
        Option(R.id.favoritesFragment, "favorites", "Favorites"),
        Option(R.id.duplicateActivityFragment, "duplicates", "Duplicates"),
        Option(R.id.recycleBinNavItem, "trash", "Recycle Bin"),
        Option(R.id.bottomSettings, "settings", "Settings"),
        Option(R.id.bottomProfiles, "profiles", "Profiles"),
        Option(R.id.deviceSyncFragment, "sync", "Sync"),
        Option(R.id.autoOrganizeFragment, "organizer", "Auto Organize"),
        Option(R.id.toolsAutomation, "automation", "Automations"),
        Option(R.id.toolsEmptyFolders, "emptyfolders", "Delete Empty Folders"),
        Option(R.id.toolsCacheCleaner, "cache", "Cache Cleaner"),
        Option(R.id.toolsNotes, "notes", "Notes"),
        Option(R.id.toolsRecorder, "recorder", "Voice Recorder"),
        Option(R.id.toolsTodos, "todos", "To-do lists"),
        Option(R.id.quickShareNav, "quickshare", "Quick Share"),
        Option(R.id.forYouFragment, "foryou", "For you"),
    )
    // Destinations that are optional tools rather than permanent bottom bar items.
    val optionalTools = setOf(
        R.id.toolsAutomation,
        R.id.toolsEmptyFolders,
        R.id.autoOrganizeFragment,
        R.id.toolsCacheCleaner,
        R.id.toolsNotes,
        R.id.toolsRecorder,
        R.id.toolsTodos,
        R.id.quickShareNav,
    )
    // Screens that can forward-loop, each with its own preference key (title to key).
    val loopScreens = listOf(
        "Albums" to "AlbumsForwardLoop",
        "Opened albums" to "OpenedAlbumsForwardLoop",
        "Library" to "LibraryForwardLoop",
        "Recycle Bin" to "RecycleForwardLoop",
        "Favorites" to "FavoritesForwardLoop",
        "Music" to "MusicForwardLoop",
        "Files" to "FilesForwardLoop",
    )

    private const val PREFS = "Settings"
    /**
     * The profile id goes straight into the key, so profile "all-media" is stored under
     * "BottomBar:all-media".
     */
    private fun key(id: String) = "BottomBar:$id"
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Any parse failure, including a missing "order" or "shown" field, is caught and gives null,
     * just as no saved value does, so callers fall back to defaults.
     */
    fun read(c: Context, id: String = GalleryProfiles.active(c).id): Arrangement? = try {
        prefs(c).getString(key(id), null)?.let { raw ->
            val o = JSONObject(raw)
            // Keys that match no option are dropped without error.
            fun ids(name: String) = o.getString(name).split(',').mapNotNull { k ->
                options.find { it.key == k }?.id
            }
            // Saved order first, then any options missing from it.
            val order = ids("order").distinct().let {
                // Example: a saved order of "music,albums" yields Music, Albums, then Library,
                // Files, Favorites and the rest in options order.
                it + options.map { option -> option.id }.filter { item -> item !in it }
            }
            // Settings is forced into shown even when the stored string lacks it.
            Arrangement(order, ids("shown").toSet() + R.id.bottomSettings)
        }
    } catch (_: Throwable) {
        null
    }

    fun getAlphabeticalOptions(): List<Option> = options.sortedBy { it.title.lowercase() }

    fun getDefaultArrangement(): Arrangement {
        val defaultNavigation = listOf(R.id.albumsFragment, R.id.favoritesFragment, R.id.musicAlbumsFragment, R.id.filesFragment, R.id.bottomSettings)
        // The five defaults come first, then the remaining options sorted by lowercase title, so
        // Auto Organize precedes Automations and Cache Cleaner.
        val order = defaultNavigation + getAlphabeticalOptions().map { it.id }.filter { it !in defaultNavigation }
        return Arrangement(order, defaultNavigation.toSet())
    }

    // Once a profile other than all-media exists, the Profiles shortcut is shown.
    fun initial(c: Context, id: String = GalleryProfiles.active(c).id): Arrangement {
        val arrangement = read(c, id) ?: getDefaultArrangement()
        // The shortcut is added to the returned value only; nothing is saved here.
        return if (GalleryProfiles.list(c).any { it.id != "all-media" } &&
            !arrangement.shown.contains(R.id.bottomProfiles)
        ) withProfileShortcut(arrangement) else arrangement
    }

    /**
     * Uses the stored arrangement directly, so with nothing saved this is false even though
     * initial would supply defaults.
     */
    fun recycleInBottom(c: Context) = recycleInBottom(read(c))

    fun recycleInBottom(value: Arrangement?) = value?.shown?.contains(R.id.recycleBinNavItem) == true

    fun profilesInBottom(c: Context) = initial(c).shown.contains(R.id.bottomProfiles)
    fun profilesInBottom(value: Arrangement?, custom: Boolean) =
        value?.shown?.contains(R.id.bottomProfiles) == true

    fun filesInBottom(c: Context) =
        initial(c).shown.contains(R.id.filesFragment)

    fun save(c: Context, arrangement: Arrangement, id: String = GalleryProfiles.active(c).id) {
        // Equal size plus equal set means order holds every option exactly once.
        require(arrangement.order.size == options.size && arrangement.order.toSet() == options.map { it.id }.toSet())
        require(R.id.bottomSettings in arrangement.shown)
        fun names(ids: Collection<Int>) = ids.mapNotNull { item -> options.find { it.id == item }?.key }.joinToString(",")
        prefs(c).edit()
            .putString(key(id), JSONObject().put("order", names(arrangement.order)).put("shown", names(arrangement.shown)).toString())
            .apply()
    }

    // One-time step: the all-media and source arrangements get Profiles placed in their order.
    private const val FLAG = "ProfileShortcutInitialized"
    fun withProfileShortcut(a: Arrangement) = Arrangement(addBottomBarDestination(a.order, a.shown, R.id.bottomProfiles, R.id.bottomSettings), a.shown + R.id.bottomProfiles + R.id.bottomSettings)
    fun profileCreated(c: Context, from: String, to: String) {
        if (!prefs(c).getBoolean(FLAG, false)) {
            // distinct keeps all-media from being processed twice when the new profile was created
            // from it.
            for (id in listOf("all-media", from).distinct()) {
                val a = read(c, id) ?: getDefaultArrangement()
                // Places Profiles in the saved order but keeps the old shown set, so the shortcut
                // gets a slot without becoming visible.
                save(c, withProfileShortcut(a).copy(shown = a.shown), id)
            }
            // The flag is set after the loop, so this placement runs only on the first profile
            // creation.
            prefs(c).edit().putBoolean(FLAG, true).apply()
        }
        inherit(c, from, to) // the new profile inherits the bottom bar of the profile it came from
    }

    fun reset(c: Context) = prefs(c).edit().remove(key(GalleryProfiles.active(c).id)).apply()

    /**
     * Copies the raw stored string. If the source profile has none, the target keeps whatever it
     * already had.
     */
    fun inherit(c: Context, from: String, to: String) =
        prefs(c).getString(key(from), null)?.let { prefs(c).edit().putString(key(to), it).apply() }

    /**
     * After removal, read returns null and initial falls back to the defaults.
     */
    fun forget(c: Context, id: String) = prefs(c).edit().remove(key(id)).apply()

    // Global across profiles and off by default; only keys listed in loopScreens may be set.
    fun loop(c: Context, key: String): Boolean = prefs(c).getBoolean(key, false)
    /**
     * Only setting is checked against loopScreens; the getter reads any key and returns false when
     * it is absent.
     */
    fun loop(c: Context, key: String, on: Boolean) {
        require(loopScreens.any { it.second == key })
        prefs(c).edit().putBoolean(key, on).apply()
    }

    fun albumsLoop(c: Context): Boolean = loop(c, "AlbumsForwardLoop")
    fun albumsLoop(c: Context, on: Boolean) = loop(c, "AlbumsForwardLoop", on)
}
