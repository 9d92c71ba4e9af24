/*
 * Saves albums through AlbumsCache on the main dispatcher, running immediately without redispatch
 * if already on main.
 */
package app.iso.gk.viewmodel

import app.iso.gk.model.Album
import app.iso.gk.utils.AlbumsCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LibraryViewModel.saveAlbumsCache(albumsToSave: List<Album>) {
    withContext(Dispatchers.Main.immediate) {
        AlbumsCache.save(app, albumsToSave)
    }
}
