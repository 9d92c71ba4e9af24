/*
 * Returns the albums stored by CreatedAlbums, read on the caller's thread.
 */
package app.iso.gk.viewmodel

import android.app.Application
import app.iso.gk.model.Album
import app.iso.gk.utils.CreatedAlbums

fun loadCreatedAlbumsForRefresh(app: Application): List<Album> = CreatedAlbums.load(app)
