/*
 * Loads the cached albums on the IO dispatcher and keeps only those whose folder still exists as a
 * directory. Hidden folders stay only when settings allow them.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import app.iso.gk.model.Album
import app.iso.gk.utils.AlbumsCache
import app.iso.gk.utils.MediaVisibilityPolicy
import app.iso.gk.utils.SettingsSharedPrefs
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadCachedAlbums(context: Context?): List<Album> = withContext(Dispatchers.IO) {
    val showHidden = SettingsSharedPrefs.shouldShowHiddenMedia(context!!)
    AlbumsCache.load(context!!).filter {
        val path = it.folderPath
        // Albums without a folder path are dropped.
        path != null &&
            File(path).isDirectory &&
            (showHidden || !MediaVisibilityPolicy.isHiddenFolder(path))
    }
}
