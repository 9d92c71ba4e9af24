/*
 * Runs sortAlbumSnapshot for the given mode on the default dispatcher, keeping the sort off the
 * calling thread.
 */
package app.iso.gk.viewmodel

import app.iso.gk.model.Album
import app.iso.gk.utils.LibrarySortMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LibraryViewModel.sortedAlbumSnapshot(source: List<Album>, mode: LibrarySortMode): List<Album> =
    withContext(Dispatchers.Default) {
        sortAlbumSnapshot(source, mode)
    }
