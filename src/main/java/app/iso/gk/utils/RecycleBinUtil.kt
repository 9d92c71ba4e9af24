/*
 * Identifies recycle-bin media and albums and resolves the directory that holds recycled files.
 * initialize must run before any directory lookup, because the application is a lateinit field.
 * The directory sits under the app's external files directory and falls back to internal files
 * storage when that is null. An item or album counts as recycle-bin when its folder path passes
 * RecyclePathPolicy, or when its folder or album name matches the album or directory name,
 * ignoring case. CatalogClassifier applies the same media test but caches the path result for each
 * folder.
 */
package app.iso.gk.utils

import android.app.Application
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import java.io.File

object RecycleBinUtil {

    const val ALBUM_KEY = "j_gallery_recycle_bin"
    const val ALBUM_NAME = "Recycle Bin"
    private const val DIRECTORY_NAME = "J Gallery Recycle Bin"
    private lateinit var app: Application

    fun initialize(application: Application) {
        app = application
    }

    fun getRecycleBinDirectory(): File {
        val base = app.getExternalFilesDir(null) ?: app.filesDir
        return File(base, ".obvoTo")
    }

    fun audioRecycleDirectory(): File = getRecycleBinDirectory()

    @get:JvmName("recycleBinDirectoryFile")
    val recycleBinDirectory: File get() = getRecycleBinDirectory()

    fun isRecycleBinMedia(mediaItem: MediaItemObj): Boolean {
        return isRecycleBinPath(mediaItem.folderPath) ||
            mediaItem.folderName.equals(DIRECTORY_NAME, true) ||
            mediaItem.folderName.equals(ALBUM_NAME, true)
    }

    fun isRecycleBinAlbum(album: Album): Boolean {
        return album.name.equals(ALBUM_NAME, true) ||
            album.name.equals(DIRECTORY_NAME, true) ||
            album.folderPath?.let(::isRecycleBinPath) == true
    }

    private fun isRecycleBinPath(path: String?): Boolean =
        !path.isNullOrBlank() && RecyclePathPolicy.contains(path)

    class CatalogClassifier {
        // Caches the path check per folder
        private val paths = hashMapOf<String?, Boolean>()

        operator fun contains(item: MediaItemObj): Boolean {
            // A null folder path is cached like any other key, and a cached false is reused rather
            // than recomputed.
            val path = paths.getOrPut(item.folderPath) {
                isRecycleBinPath(item.folderPath)
            }
            return path ||
                item.folderName.equals(DIRECTORY_NAME, true) ||
                item.folderName.equals(ALBUM_NAME, true)
        }
    }
}
