/*
 * Rebuilds albums after media changed in some folders. Albums outside the changed folders are kept
 * as they were. Created albums for changed folders are added, unless they are hidden. Each
 * published item in a changed folder is then added to a builder keyed by its folder. Builders are
 * returned rather than finished albums.
 */
package app.iso.gk.viewmodel

import android.app.Application
import app.iso.gk.model.Album
import app.iso.gk.utils.AlbumCoverChoices
import app.iso.gk.utils.CreatedAlbums
import app.iso.gk.utils.MediaSortUtil
import app.iso.gk.utils.MediaVisibilityPolicy
import app.iso.gk.utils.SettingsSharedPrefs
import app.obvoto.shared.folderAlbumName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun mergePublishedAlbums(
    previousAlbums: List<Album>,
    publishedMedia: LibraryViewModel.PublishedMedia,
    changedFolders: Set<String>,
    app: Application
): List<LibraryViewModel.AlbumBuilder> {
    // Keeps only the albums whose folderPath, or name when folderPath is null, is outside
    // changedFolders; these pass through unchanged.
    val affectedPreviousAlbums = previousAlbums.filterNot { album ->
        val folder = album.folderPath ?: album.name
        folder in changedFolders
    }

    val mergedAlbums: MutableMap<String, LibraryViewModel.AlbumBuilder> =
        affectedPreviousAlbums.associateBy { MediaSortUtil.getAlbumKey(it) }
            .mapValues { (_, album) -> LibraryViewModel.AlbumBuilder.fromAlbum(album) }
            .toMutableMap()
    val previousAlbumsByKey = previousAlbums.associateBy { MediaSortUtil.getAlbumKey(it) }

    // Runs the load on the IO dispatcher so reading the stored created albums does not hold the
    // caller's thread.
    val createdAlbums: List<Album> = withContext(Dispatchers.IO) {
        CreatedAlbums.load(app)
    }

    createdAlbums
        .filter { album -> album.folderPath ?: album.name in changedFolders }
        // Created albums are a separate source and must not bring in hidden folders
        // unless the user chose to show hidden media.
        .filter {
            SettingsSharedPrefs.shouldShowHiddenMedia(app) || !MediaVisibilityPolicy.isHiddenFolder(it.folderPath ?: it.name)
        }
        .forEach { album ->
            mergedAlbums[MediaSortUtil.getAlbumKey(album)] = LibraryViewModel.AlbumBuilder.fromAlbum(album)
        }

    publishedMedia.sortedMediaItems.forEach { item ->
        val key = item.folderPath ?: item.folderName ?: "Unknown"
        if (key !in changedFolders) return@forEach

        // The first sorted item that reaches a new key becomes its cover, and the builder starts
        // from the previous album's items under that key, if there are any.
        val builder = mergedAlbums.getOrPut(key) {
            val previousAlbum = previousAlbumsByKey[key]
            LibraryViewModel.AlbumBuilder(
                name = folderAlbumName(item.folderName, item.folderPath),
                coverUri = item.id,
                folderPath = item.folderPath,
                originalItems = previousAlbum?.mediaItems ?: emptyList(),
                savedCoverAlbumKey = AlbumCoverChoices.load(app, item.folderPath)
            )
        }
        builder.add(item)
    }

    return mergedAlbums.values.toList()

}
