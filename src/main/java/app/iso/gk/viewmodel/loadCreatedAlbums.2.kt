package app.iso.gk.viewmodel

import android.app.Application
import app.iso.gk.model.Album
import app.iso.gk.utils.CreatedAlbums

/**
 * Reads created albums, the same call as loadCreatedAlbumsForRefresh.
 */
fun loadCreatedAlbums(app: Application): List<Album> = CreatedAlbums.load(app)
