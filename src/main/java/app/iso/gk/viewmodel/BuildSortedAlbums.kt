/*
 * Converts album builders to albums, sorts them by the saved album sort mode, and logs a debug
 * mark before returning them.
 */
package app.iso.gk.viewmodel

import app.iso.gk.model.Album
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.viewmodel.LibraryViewModel.AlbumBuilder

suspend fun LibraryViewModel.buildSortedAlbums(albumBuilders: Collection<AlbumBuilder>, reason: String, processedItems: Int): List<Album> {
    val sortMode = SettingsSharedPrefs.getSortMode(SettingsSortTarget.ALBUMS, app)
    val sortedAlbums = sortAlbumSnapshot(albumBuilders.map(AlbumBuilder::toAlbum), sortMode)
    // The tag embeds reason, so reason "scan" logs under "albums.build.scan" with item count,
    // album count and sort mode.
    LibraryDebugLog.mark(
        app,
        "albums.build.$reason",
        "items=$processedItems albums=${sortedAlbums.size} sort=$sortMode"
    )
    return sortedAlbums
}
