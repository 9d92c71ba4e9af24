/*
 * Reads the albums stored by AlbumsCache for this app, moving the read to the IO dispatcher.
 */
package app.iso.gk.viewmodel

import app.iso.gk.model.Album
import app.iso.gk.utils.AlbumsCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LibraryViewModel.loadPreviousAlbums(): List<Album> =
    withContext(Dispatchers.IO) {
        AlbumsCache.load(app)
    }
