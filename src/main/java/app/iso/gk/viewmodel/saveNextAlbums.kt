package app.iso.gk.viewmodel

import android.app.Application
import app.iso.gk.model.Album
import app.iso.gk.utils.AlbumsCache

/**
 * Stores the given album list through AlbumsCache on the calling thread.
 */
fun saveNextAlbums(app: Application, next: List<Album>) {
  AlbumsCache.save(app, next)
}
