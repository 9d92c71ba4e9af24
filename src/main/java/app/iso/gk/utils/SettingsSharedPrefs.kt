/*
 * Reads and writes app settings kept in the private "Settings" SharedPreferences file, and passes
 * theme, pinned albums and favorites-first through to AppAppearance, ProfilePersistence, PinStore
 * and PrioritySorting. Most getters check what they read: they clamp counts, match stored names
 * against enum entries and fall back to defaults, so bad or old values do not reach callers. Grid
 * column counts and view types are found through chains of fallback keys, from a per-target key
 * down to shared legacy keys and a device default. Sort-mode and view-type reads first run a
 * migration that rewrites old path sorts. Hidden and excluded media id sets combine into one
 * suppressed set.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.SparseIntArray
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.edit
import androidx.core.net.toUri

/**
 * Holds no mutable state of its own; every value lives in preferences and is read again on each
 * call, so a write is seen by the next read.
 */
object SettingsSharedPrefs {
    /**
     * These strings are the names already stored on devices, so changing one orphans the saved
     * value and the getter falls back to its default.
     */
    private const val RECYCLE_BIN_POSITION_KEY = "RecycleBinPosition"
    private const val SD_CARD_TREE_URI_KEY = "SdCardTreeUri"
    private const val EXTERNAL_MEDIA_TREE_URIS_KEY = "ExternalMediaTreeUris"
    private const val THEME_KEY = "Theme"
    private const val SPAN_COUNT_KEY = "SpanCount"
    private const val PORTRAIT_SPAN_COUNT_KEY = "PortraitSpanCount"
    private const val LANDSCAPE_SPAN_COUNT_KEY = "LandscapeSpanCount"
    private const val PORTRAIT_ALBUM_PREVIEW_COUNT_KEY = "PortraitAlbumPreviewCount"
    private const val LANDSCAPE_ALBUM_PREVIEW_COUNT_KEY = "LandscapeAlbumPreviewCount"
    private const val FAVORITES_FIRST_KEY = "FavoritesFirst"
    private const val LIBRARY_VIEW_TYPE_KEY = "LibraryViewType"
    private const val LIBRARY_SORT_MODE_KEY = "LibrarySortMode"
    private const val ALBUMS_SORT_MODE_KEY = "AlbumsSortMode"
    private const val FAVORITES_SORT_MODE_KEY = "FavoritesSortMode"
    private const val OPENED_ALBUM_SORT_MODE_KEY = "OpenedAlbumSortMode"
    private const val SKIP_DELETE_CONFIRMATION_KEY = "SkipDeleteConfirmation"
    private const val MEDIA_VIEWER_THUMBNAIL_STRIP_PINNED_KEY = "MediaViewerThumbnailStripPinned"
    /**
     * Joined with a media id to form one key per video, so each video keeps its own loop.
     */
    private const val VIDEO_AB_LOOP_PREFIX = "VideoAbLoop_"
    private const val BRUSH_SIZE_KEY = "BrushSize"
    private const val BRUSH_OPACITY_KEY = "BrushOpacity"

    /**
     * Maps setting indexes 0, 1 and 2 to AppCompatDelegate night modes; valueAt(0) is the value
     * for the smallest key, MODE_NIGHT_FOLLOW_SYSTEM, which getTheme uses as its default.
     */
    val THEME_TYPE = SparseIntArray().apply {
        append(0, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        append(1, AppCompatDelegate.MODE_NIGHT_NO)
        append(2, AppCompatDelegate.MODE_NIGHT_YES)
    }

    /**
     * Returns null until a folder has been set.
     */
    fun getEditsSaveFolder(context: Context): String? {
        return getSharedPreferencesSettings(context).getString("edits_save_folder", null)
    }

    /**
     * Writing null clears the entry, since SharedPreferences treats putString with null as a
     * remove, and getEditsSaveFolder then returns null again.
     */
    fun setEditsSaveFolder(context: Context, folderPath: String?) {
        getSharedPreferencesSettings(context).edit()
            .putString("edits_save_folder", folderPath)
            .apply()
    }

    /**
     * Opens the file by name on every call; Android hands back the same SharedPreferences instance
     * for the same name within a process, so repeated calls share one in-memory copy.
     */
    private fun getSharedPreferencesSettings(context: Context): SharedPreferences {
        return context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
    }

    fun setBrushSize(size: Float, context: Context) {
        getSharedPreferencesSettings(context).edit {
            putFloat(BRUSH_SIZE_KEY, size)
        }
    }

    fun getBrushSize(context: Context): Float {
        // Defaults to 20 when nothing is stored; no range is enforced on read or write.
        return getSharedPreferencesSettings(context).getFloat(BRUSH_SIZE_KEY, 20f)
    }

    fun setBrushOpacity(opacity: Int, context: Context) {
        getSharedPreferencesSettings(context).edit {
            putInt(BRUSH_OPACITY_KEY, opacity)
        }
    }

    fun getBrushOpacity(context: Context): Int {
        // Defaults to 100 and, like brush size, is neither clamped when saved nor when read.
        return getSharedPreferencesSettings(context).getInt(BRUSH_OPACITY_KEY, 100)
    }

    /**
     * themeKey is an AppCompatDelegate night mode, not a THEME_TYPE index. It is saved with the
     * current seed kept unchanged, then applied at once so the UI switches without a restart.
     */
    fun setTheme(themeKey: Int, context: Context) {
        AppAppearance.save(context, themeKey, AppAppearance.seed(context))
        AppCompatDelegate.setDefaultNightMode(themeKey)
    }

    /**
     * The stored theme comes from ProfilePersistence, not from THEME_KEY in this file.
     */
    fun getTheme(context: Context): Int {
        return ProfilePersistence.theme(context, THEME_TYPE.valueAt(0))
    }

    fun getSpanCount(context: Context): Int {
        // Legacy single column count: 3 when unset, and values outside 1..8 are pulled in, so a
        // stored 12 reads as 8.
        return getSharedPreferencesSettings(context).getInt(SPAN_COUNT_KEY, 3).coerceIn(1, 8)
    }

    /**
     * Builds a per-target key from the enum name, for example "PortraitSpanCount_LIBRARY".
     */
    fun portraitSpanCountPrefKey(target: SettingsSortTarget): String {
        return "${PORTRAIT_SPAN_COUNT_KEY}_${target.name}"
    }

    fun landscapeSpanCountPrefKey(target: SettingsSortTarget): String {
        return "${LANDSCAPE_SPAN_COUNT_KEY}_${target.name}"
    }

    private fun viewTypePrefKey(target: SettingsSortTarget): String {
        return "${LIBRARY_VIEW_TYPE_KEY}_${target.name}"
    }

    /**
     * Adds ".cover" to the key when the target has wide media columns and FoldCoverColumns.isCover
     * reports true, so that state keeps its own column count apart from the base key.
     */
    private fun displayColumnKey(base: String, target: SettingsSortTarget, context: Context): String {
        return if (GridColumnTransition.hasWideMediaColumns(target) &&
            FoldCoverColumns.isCover(context)
        ) "$base.cover" else base
    }

    /**
     * Writes only to the key that is active now, so saving while in the cover state leaves the
     * base count unchanged, and the reverse.
     */
    fun setPortraitSpanCount(target: SettingsSortTarget, spanCount: Int, context: Context) {
        getSharedPreferencesSettings(context).edit {
            putInt(displayColumnKey(portraitSpanCountPrefKey(target), target, context), spanCount)
        }
    }

    fun getPortraitSpanCount(target: SettingsSortTarget, context: Context): Int {
        val prefs = getSharedPreferencesSettings(context)
        // FILES uses only its own base key, with no cover variant and no shared legacy keys, and
        // is clamped to 1..8 rather than to a per-target maximum.
        if (target == SettingsSortTarget.FILES) {
            return prefs.getInt(
                portraitSpanCountPrefKey(target),
                FoldCoverColumns.defaultColumns(context, landscape = false, fallback = 3)
            ).coerceIn(1, 8)
        }
        // MUSIC on screens whose smallest width is under 600dp falls back to 2 columns; every
        // other case falls back to 3.
        val fallback = if (target == SettingsSortTarget.MUSIC &&
            context.resources.configuration.smallestScreenWidthDp < 600
        ) 2 else 3
        // Fallback chain: per-target key, then the shared portrait key, then the legacy SpanCount
        // key, then the device default. If only SpanCount=4 is stored, inherited is 4.
        val inherited = prefs.getInt(
            portraitSpanCountPrefKey(target),
            prefs.getInt(
                PORTRAIT_SPAN_COUNT_KEY,
                prefs.getInt(
                    SPAN_COUNT_KEY,
                    FoldCoverColumns.defaultColumns(context, landscape = false, fallback = fallback)
                )
            )
        )
        // When the active key is the base key this reads the same value again; when it is the
        // cover key and that key is unset, the base value carries over. The result is clamped to
        // 1..displayMaximum, so a stored 6 with a maximum of 4 reads as 4.
        return prefs.getInt(displayColumnKey(portraitSpanCountPrefKey(target), target, context), inherited)
            .coerceIn(
                1,
                GridColumnTransition.displayMaximum(
                    target,
                    context,
                    GridColumnTransition.storedMaximum(target),
                    landscape = false
                )
            )
    }

    /**
     * Same key rule as the portrait setter: only the key active for the current display is
     * written.
     */
    fun setLandscapeSpanCount(target: SettingsSortTarget, spanCount: Int, context: Context) {
        getSharedPreferencesSettings(context).edit {
            putInt(displayColumnKey(landscapeSpanCountPrefKey(target), target, context), spanCount)
        }
    }

    /**
     * Mirrors getPortraitSpanCount, except that every target falls back to 5 and MUSIC gets no
     * small-screen case.
     */
    fun getLandscapeSpanCount(target: SettingsSortTarget, context: Context): Int {
        val prefs = getSharedPreferencesSettings(context)
        if (target == SettingsSortTarget.FILES) {
            return prefs.getInt(
                landscapeSpanCountPrefKey(target),
                FoldCoverColumns.defaultColumns(context, landscape = true, fallback = 5)
            ).coerceIn(1, 8)
        }
        val inherited = prefs.getInt(
            landscapeSpanCountPrefKey(target),
            prefs.getInt(
                LANDSCAPE_SPAN_COUNT_KEY,
                prefs.getInt(
                    SPAN_COUNT_KEY,
                    FoldCoverColumns.defaultColumns(context, landscape = true, fallback = 5)
                )
            )
        )
        return prefs.getInt(displayColumnKey(landscapeSpanCountPrefKey(target), target, context), inherited)
            .coerceIn(
                1,
                GridColumnTransition.displayMaximum(
                    target,
                    context,
                    GridColumnTransition.storedMaximum(target),
                    landscape = true
                )
            )
    }

    fun setPortraitAlbumPreviewCount(count: Int, context: Context) {
        getSharedPreferencesSettings(context).edit {
            putInt(PORTRAIT_ALBUM_PREVIEW_COUNT_KEY, count)
        }
    }

    /**
     * Only 1, 2 or 4 previews are accepted; anything else stored, such as 3, reads as 1.
     */
    fun getPortraitAlbumPreviewCount(context: Context): Int {
        val count = getSharedPreferencesSettings(context).getInt(PORTRAIT_ALBUM_PREVIEW_COUNT_KEY, 1)

        return if (count in setOf(1, 2, 4)) {
            count
        } else {
            1
        }
    }

    fun setLandscapeAlbumPreviewCount(count: Int, context: Context) {
        getSharedPreferencesSettings(context).edit {
            putInt(LANDSCAPE_ALBUM_PREVIEW_COUNT_KEY, count)
        }
    }

    fun getLandscapeAlbumPreviewCount(context: Context): Int {
        val count = getSharedPreferencesSettings(context).getInt(LANDSCAPE_ALBUM_PREVIEW_COUNT_KEY, 1)

        return if (count in setOf(1, 2, 4)) {
            count
        } else {
            1
        }
    }

    /**
     * A per-album override is stored under "albumView:" plus the path. A null path, a missing
     * entry or a name that no longer matches an entry falls back to the OPENED_ALBUM view type.
     */
    fun getAlbumViewType(folderPath: String?, context: Context): LibraryViewType {
        val stored = folderPath?.let {
            getSharedPreferencesSettings(context).getString("albumView:$it", null)
        }

        val type = LibraryViewType.entries.firstOrNull { it.name == stored }

        return type ?: getLibraryViewType(SettingsSortTarget.OPENED_ALBUM, context)
    }

    fun setAlbumViewType(
        folderPath: String?,
        type: LibraryViewType,
        applyToAll: Boolean,
        context: Context
    ) {
        val prefs = getSharedPreferencesSettings(context)

        // Applying to all removes every per-album override and then sets the OPENED_ALBUM default,
        // so albums that were set one by one also take the new type. The removals gathered inside
        // the block are written in one edit.
        if (applyToAll) {
            prefs.edit {
                prefs.all.keys
                    .filter { it.startsWith("albumView:") }
                    .forEach { remove(it) }
            }

            setLibraryViewType(SettingsSortTarget.OPENED_ALBUM, type, context)
        } else if (folderPath != null) {
            prefs.edit {
                putString("albumView:$folderPath", type.name)
            }
        }
    }

    fun setLibraryViewType(
        target: SettingsSortTarget,
        viewType: LibraryViewType,
        context: Context
    ) {
        getSharedPreferencesSettings(context).edit {
            putString(viewTypePrefKey(target), viewType.name)
        }
    }
    /**
     * Kept apart from the per-target view types; defaults to LIST when unset or unrecognised.
     */
    fun getMusicTracksViewType(context: Context): LibraryViewType {
        val stored = getSharedPreferencesSettings(context)
            .getString("MusicTracksViewType", null)

        return LibraryViewType.entries.firstOrNull { it.name == stored }
            ?: LibraryViewType.LIST
    }

    fun setMusicTracksViewType(type: LibraryViewType, context: Context) {
        getSharedPreferencesSettings(context).edit {
            putString("MusicTracksViewType", type.name)
        }
    }

    /**
     * Fallback chain: the per-target key, then for FILES the "grid" flag in files_ui, and for
     * other targets the legacy LibraryViewType key with "GRID" as its default. A name that matches
     * no entry gives GRID.
     */
    fun getLibraryViewType(target: SettingsSortTarget, context: Context): LibraryViewType {
        val preferences = getSharedPreferencesSettings(context)
        // Runs first so that a legacy path sort has already set this target's view type to "PATH"
        // before the key is read below.
        migrateLegacyPathSort(target, preferences)

        val stored = preferences.getString(viewTypePrefKey(target), null)
            ?: if (target == SettingsSortTarget.FILES) {
                if (context.getSharedPreferences("files_ui", Context.MODE_PRIVATE)
                        .getBoolean("grid", false)
                ) "GRID" else "LIST"
            } else {
                preferences.getString(LIBRARY_VIEW_TYPE_KEY, "GRID")
            }

        return LibraryViewType.entries.firstOrNull { it.name == stored } ?: LibraryViewType.GRID
    }

    fun setLibrarySortMode(mode: LibrarySortMode, context: Context) {
        setSortMode(SettingsSortTarget.LIBRARY, mode, context)
    }

    fun getLibrarySortMode(context: Context): LibrarySortMode {
        return getSortMode(SettingsSortTarget.LIBRARY, context)
    }

    fun setSortMode(target: SettingsSortTarget, mode: LibrarySortMode, context: Context) {
        getSharedPreferencesSettings(context).edit {
            putString(getSortModeKey(target), mode.name)
        }
    }

    /**
     * Default sort: name ascending for ALBUMS, MUSIC and FILES; date descending for LIBRARY,
     * FAVORITES, OPENED_ALBUM and RECYCLE_BIN.
     */
    fun getSortMode(target: SettingsSortTarget, context: Context): LibrarySortMode {
        val fallback = if (
            target == SettingsSortTarget.ALBUMS ||
            target == SettingsSortTarget.MUSIC ||
            target == SettingsSortTarget.FILES
        ) {
            LibrarySortMode.NAME_ASCENDING
        } else {
            LibrarySortMode.DATE_DESCENDING
        }
        val preferences = getSharedPreferencesSettings(context)
        // Rewrites a stored PATH_ASCENDING or PATH_DESCENDING before the read below, so the read
        // gets the new name.
        migrateLegacyPathSort(target, preferences)

        // For files, the default follows the sort stored in files_ui.
        val legacyFallback = if (target == SettingsSortTarget.FILES) {
            // The files_ui value only matters while files_sort_mode is unset; "size" gives
            // SIZE_DESCENDING, "modified" gives LAST_MODIFIED_DESCENDING, and "name" or anything
            // else gives name ascending.
            when (context.getSharedPreferences("files_ui", Context.MODE_PRIVATE)
                .getString("sort", "name")) {
                "size" -> LibrarySortMode.SIZE_DESCENDING
                "modified" -> LibrarySortMode.LAST_MODIFIED_DESCENDING
                else -> fallback
            }
        } else fallback

        val stored = preferences.getString(getSortModeKey(target), legacyFallback.name)

        // A stored name that matches no entry falls back to the plain default, not to the
        // files_ui-derived one.
        return LibrarySortMode.entries.firstOrNull { it.name == stored } ?: fallback
    }

    /**
     * Converts an old path sort into a name sort plus the "PATH" view type for the same target. A
     * missing key or any other value returns at once, and a second run finds the new name and does
     * nothing.
     */
    private fun migrateLegacyPathSort(target: SettingsSortTarget, prefs: SharedPreferences) {
        val stored = prefs.getString(getSortModeKey(target), null) ?: return
        val sortMode = when (stored) {
            "PATH_ASCENDING" -> LibrarySortMode.NAME_ASCENDING
            "PATH_DESCENDING" -> LibrarySortMode.NAME_DESCENDING
            else -> return
        }
        // Both keys change in one edit; apply updates the in-memory values at once, so
        // getLibraryViewType's read right after this sees "PATH" even before the disk write ends.
        prefs.edit {
            putString(getSortModeKey(target), sortMode.name)
            putString(viewTypePrefKey(target), "PATH")
        }
    }

    /**
     * Delegates to PinStore.migrateAlbums and copies its result into a Set.
     */
    fun getPinnedAlbumKeys(context: Context): Set<String> =
        PinStore.migrateAlbums(context).toSet()

    fun pinAlbumKeys(keys: Collection<String>, context: Context) {
        PinStore.updateAlbums(context, keys, true)
    }

    fun unpinAlbumKeys(keys: Collection<String>, context: Context) {
        PinStore.updateAlbums(context, keys, false)
    }

    /**
     * Since this when has no else branch it must cover every SettingsSortTarget entry, so a new
     * target will not compile until it gets a key here. The last three use lowercase literal keys.
     */
    private fun getSortModeKey(target: SettingsSortTarget): String {
        return when (target) {
            SettingsSortTarget.LIBRARY -> LIBRARY_SORT_MODE_KEY
            SettingsSortTarget.ALBUMS -> ALBUMS_SORT_MODE_KEY
            SettingsSortTarget.FAVORITES -> FAVORITES_SORT_MODE_KEY
            SettingsSortTarget.OPENED_ALBUM -> OPENED_ALBUM_SORT_MODE_KEY
            SettingsSortTarget.RECYCLE_BIN -> "recycle_bin_sort_mode"
            SettingsSortTarget.FILES -> "files_sort_mode"
            SettingsSortTarget.MUSIC -> "music_sort_mode"
        }
    }

    fun setSkipDeleteConfirmation(skip: Boolean, context: Context) {
        getSharedPreferencesSettings(context).edit {
            putBoolean(SKIP_DELETE_CONFIRMATION_KEY, skip)
        }
    }

    /**
     * Defaults to false, so confirmation is shown until the user turns it off.
     */
    fun shouldSkipDeleteConfirmation(context: Context): Boolean {
        return getSharedPreferencesSettings(context).getBoolean(SKIP_DELETE_CONFIRMATION_KEY, false)
    }

    /**
     * Favorites-first lives in PrioritySorting under the "library" scope, not in this file.
     */
    fun setFavoritesFirst(enabled: Boolean, context: Context) {
        PrioritySorting.setFavorites(context, "library", enabled)
    }

    fun shouldShowFavoritesFirst(context: Context): Boolean {
        return PrioritySorting.favorites(context, "library")
    }

    fun setMediaViewerThumbnailStripPinned(pinned: Boolean, context: Context) {
        getSharedPreferencesSettings(context).edit {
            putBoolean(MEDIA_VIEWER_THUMBNAIL_STRIP_PINNED_KEY, pinned)
        }
    }

    fun isMediaViewerThumbnailStripPinned(context: Context): Boolean {
        // Defaults to true, so the strip starts pinned.
        return getSharedPreferencesSettings(context).getBoolean(MEDIA_VIEWER_THUMBNAIL_STRIP_PINNED_KEY, true)
    }

    /**
     * An empty or reversed range, such as start 5000 and end 5000, is ignored and leaves any saved
     * loop as it was. A valid range is stored as "start:end", for example "1500:4000".
     */
    fun setVideoAbLoop(mediaId: Long, startMs: Long, endMs: Long, context: Context) {
        if (endMs <= startMs) return

        getSharedPreferencesSettings(context).edit {
            putString(getVideoAbLoopKey(mediaId), "$startMs:$endMs")
        }
    }

    /**
     * Parses "1500:4000" to (1500, 4000). A value without exactly one colon, with a non-numeric
     * part, with a negative start or with end not after start gives null.
     */
    fun getVideoAbLoop(mediaId: Long, context: Context): Pair<Long, Long>? {
        val value = getSharedPreferencesSettings(context).getString(getVideoAbLoopKey(mediaId), null)
            ?: return null

        val parts = value.split(":")
        if (parts.size != 2) return null

        val start = parts[0].toLongOrNull() ?: return null
        val end = parts[1].toLongOrNull() ?: return null

        return if (start >= 0L && end > start) start to end else null
    }

    /**
     * Removing a key that is not present is a no-op.
     */
    fun clearVideoAbLoop(mediaId: Long, context: Context) {
        getSharedPreferencesSettings(context).edit {
            remove(getVideoAbLoopKey(mediaId))
        }
    }

    /**
     * Media id 42 gives "VideoAbLoop_42".
     */
    private fun getVideoAbLoopKey(mediaId: Long): String {
        return VIDEO_AB_LOOP_PREFIX + mediaId
    }

    fun setRecycleBinPosition(position: RecycleBinPosition, context: Context) {
        getSharedPreferencesSettings(context).edit {
            putString(RECYCLE_BIN_POSITION_KEY, position.name)
        }
    }

    /**
     * An unknown stored name falls back to FIRST, the same as when nothing is stored.
     */
    fun getRecycleBinPosition(context: Context): RecycleBinPosition {
        val value = getSharedPreferencesSettings(context).getString(RECYCLE_BIN_POSITION_KEY, "FIRST")
        return RecycleBinPosition.entries.find { it.name == value } ?: RecycleBinPosition.FIRST
    }

    fun setSdCardTreeUri(uri: Uri, context: Context) {
        getSharedPreferencesSettings(context).edit {
            putString(SD_CARD_TREE_URI_KEY, uri.toString())
        }
    }

    fun getSdCardTreeUri(context: Context): Uri? {
        // The stored string is parsed back into a Uri as is; null when none was saved.
        return getSharedPreferencesSettings(context).getString(SD_CARD_TREE_URI_KEY, null)?.toUri()
    }

    /**
     * Builds a fresh string set with the new uri added, so adding the same uri twice stores it
     * once, and the set that getStringSet returns is never changed in place.
     */
    fun addExternalMediaTreeUri(uri: Uri, context: Context) {
        val uris = getExternalMediaTreeUris(context)
            .map { it.toString() }
            .toMutableSet()
            .apply { add(uri.toString()) }

        getSharedPreferencesSettings(context).edit {
            putStringSet(EXTERNAL_MEDIA_TREE_URIS_KEY, uris)
        }
    }

    fun removeExternalMediaTreeUri(uri: Uri, context: Context) {
        val prefs = getSharedPreferencesSettings(context)
        // Subtraction makes a new set, so the stored set is not changed in place; removing a uri
        // that is not present rewrites the same contents.
        val uris = prefs.getStringSet(EXTERNAL_MEDIA_TREE_URIS_KEY, emptySet()).orEmpty() - uri.toString()
        prefs.edit {
            putStringSet(EXTERNAL_MEDIA_TREE_URIS_KEY, uris)
            // Also drop the SD card tree key if it pointed at the removed tree.
            if (prefs.getString(SD_CARD_TREE_URI_KEY, null) == uri.toString()) {
                remove(SD_CARD_TREE_URI_KEY)
            }
        }
    }

    /**
     * The uris are stored as a set, so the order of the returned list is not guaranteed.
     */
    fun getExternalMediaTreeUris(context: Context): List<Uri> {
        return getSharedPreferencesSettings(context)
            .getStringSet(EXTERNAL_MEDIA_TREE_URIS_KEY, emptySet())
            .orEmpty()
            .map(String::toUri)
    }

    /**
     * Ids are stored as decimal strings of media ids; the result is a copy, not the set held by
     * preferences.
     */
    fun getHiddenMediaIds(context: Context): Set<String> =
        getSharedPreferencesSettings(context)
            .getStringSet("HiddenMediaIds", emptySet())
            .orEmpty()
            .toSet()

    fun getExcludedMediaIds(context: Context): Set<String> =
        getSharedPreferencesSettings(context)
            .getStringSet("ExcludedMediaIds", emptySet())
            .orEmpty()
            .toSet()

    fun addHiddenMediaIds(ids: Collection<Long>, context: Context) =
        updateVisibilityIds("HiddenMediaIds", ids, context, add = true)

    fun removeHiddenMediaIds(ids: Collection<Long>, context: Context) =
        updateVisibilityIds("HiddenMediaIds", ids, context, add = false)

    fun addExcludedMediaIds(ids: Collection<Long>, context: Context) =
        updateVisibilityIds("ExcludedMediaIds", ids, context, add = true)

    fun removeExcludedMediaIds(ids: Collection<Long>, context: Context) =
        updateVisibilityIds("ExcludedMediaIds", ids, context, add = false)

    /**
     * Ids are turned into decimal strings and merged into, or removed from, a copy of the stored
     * set before it is written back. Duplicate adds collapse, and removing ids that are absent
     * changes nothing.
     */
    private fun updateVisibilityIds(
        key: String,
        ids: Collection<Long>,
        context: Context,
        add: Boolean
    ) {
        val prefs = getSharedPreferencesSettings(context)
        val current = prefs.getStringSet(key, emptySet()).orEmpty().toMutableSet()
        val stringIds = ids.map(Long::toString)
        if (add) current.addAll(stringIds) else current.removeAll(stringIds.toSet())
        prefs.edit { putStringSet(key, current) }
    }

    /**
     * Defaults to false, so hidden media stays out of view until the user turns this on.
     */
    fun shouldShowHiddenMedia(context: Context): Boolean =
        getSharedPreferencesSettings(context).getBoolean("ShowHiddenMedia", false)

    fun setShowHiddenMedia(show: Boolean, context: Context) {
        getSharedPreferencesSettings(context).edit { putBoolean("ShowHiddenMedia", show) }
    }

    /**
     * Excluded ids are always suppressed; hidden ids only while showing hidden media is off. With
     * excluded {1} and hidden {2}, this gives {1, 2} when off and {1} when on.
     */
    fun suppressedMediaIds(context: Context): Set<String> =
        getExcludedMediaIds(context) + if (shouldShowHiddenMedia(context)) emptySet()
        else getHiddenMediaIds(context)
}
