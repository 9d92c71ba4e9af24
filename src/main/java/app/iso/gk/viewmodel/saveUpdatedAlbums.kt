package app.iso.gk.viewmodel

import android.app.Application
import app.iso.gk.utils.AlbumsCache

/**
 * Finishes each builder with toAlbum and stores the resulting list through AlbumsCache.
 */
fun saveUpdatedAlbums(app: Application, updated: List<LibraryViewModel.AlbumBuilder>) {
  AlbumsCache.save(app, updated.map { it.toAlbum() })
}
