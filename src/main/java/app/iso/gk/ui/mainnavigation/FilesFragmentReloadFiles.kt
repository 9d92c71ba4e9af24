/*
 * Reloads the browser rows for a path. Album favorite keys are merged with the paths of favorited
 * items. The rows are built on the IO dispatcher, and failures are caught as a Result. The rows or
 * the error are then shown only if the fragment still has a screen.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import app.iso.gk.utils.AlbumFavorites
import app.iso.gk.utils.FileBrowser
import app.iso.gk.utils.PinStore
import app.iso.gk.utils.SettingsSharedPrefs
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun FilesFragment.reloadFiles(
    context: Context?,
    path: String,
    expandedCopy: Set<String>,
    hidden: Boolean,
    sort: String,
) {
    val albumKeys = AlbumFavorites.keys(context!!)
    // A favorited item with a folderPath adds its folder joined with its raw name, for example a
    // folder and "a.jpg" give folder/a.jpg. Items without a folderPath are dropped.
    val favoriteSet = (albumKeys + favorites.favorites.value.orEmpty().mapNotNull { item ->
        item.folderPath?.let { folder -> java.io.File(folder, item.nameRaw.orEmpty()).path }
    })
    val result = withContext(Dispatchers.IO) {
        // Captured so that the row builder's callback can throw once this load is cancelled.
        val coroutine = coroutineContext
        runCatching {
            val pinnedKeys = SettingsSharedPrefs.getPinnedAlbumKeys(context!!).toList()
                .plus(PinStore.mediaPaths(context))
            FileBrowser.rows(context, path, expandedCopy, hidden, sort, false, pinnedKeys, favoriteSet) { coroutine.ensureActive() }
        }
    }
    // Results are ignored once the screen is gone, but the refresh spinner below is still stopped.
    if (screen != null) {
        result.onSuccess {
            // The location label is refreshed only while no file operation is busy.
            rowsLoaded = true; fileRows = it; renderFiles(); if (operations.busy.value != true) updateLocationLabel()
        }.onFailure {
            locationError = it.message ?: "Folder unavailable"
            status.text = locationError.orEmpty()
            fileRows = emptyList()
            displayRows(path, expandedCopy, emptyList())
        }
    }
    binding?.swipeRefresh?.isRefreshing = false
}
