/*
 * Reads created albums via CreatedAlbums; the view model version runs on the IO dispatcher, the
 * Application version on the caller's thread.
 */
package app.iso.gk.viewmodel

import android.app.Application
import app.iso.gk.model.Album
import app.iso.gk.utils.CreatedAlbums
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LibraryViewModel.loadCreatedAlbums(): List<Album> =
    withContext(Dispatchers.IO) {
        CreatedAlbums.load(app)
    }

fun loadCreatedAlbums(app: Application): List<Album> = CreatedAlbums.load(app)
