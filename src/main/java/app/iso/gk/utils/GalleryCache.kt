/*
 * Reports how much space the gallery's caches take and clears them. usage adds up thumbnail
 * folders, startup snapshots and the app cache directory. clearThumbnails and clear share one
 * mutex, and both wipe Glide's disk and memory caches; clear also empties the media, album and
 * first-screen snapshot caches.
 */
package app.iso.gk.utils

import android.content.Context
import com.bumptech.glide.Glide
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object GalleryCache {
    data class Usage(
        val thumbnailInternal: Long,
        val thumbnailRemovable: Long,
        val total: Long,
    )

    /**
     * Used by both clear paths, so a full clear and a thumbnail-only clear never run at the same
     * time.
     */
    private val clearLock = Mutex()

    fun usage(context: Context): Usage {
        val appContext = context.applicationContext
        val internal = FileUtil.getFolderSize(ThumbnailCacheStorage.internalDirectory(appContext))
        val removable = ThumbnailCacheStorage.removableDirectories(appContext)
            .sumOf(FileUtil::getFolderSize)
        /**
         * Each entry may be a single file or a folder: a file counts its length, anything else
         * counts its folder size.
         */
        val startupSnapshots = listOf(
            "media_items_snapshot.bin",
            "albums_snapshot.bin",
            "startup_snapshots",
        )
            .sumOf { path ->
                File(appContext.filesDir, path).let { file ->
                    if (file.isFile) file.length() else FileUtil.getFolderSize(file)
                }
            }
        val other = startupSnapshots + FileUtil.getFolderSize(appContext.cacheDir)
        /**
         * total counts removable thumbnails plus the snapshots and cacheDir; thumbnailInternal is
         * reported but not added in.
         */
        return Usage(
            thumbnailInternal = internal,
            thumbnailRemovable = removable,
            total = removable + other,
        )
    }

    suspend fun clearThumbnails(context: Context) = clearLock.withLock {
        val appContext = context.applicationContext
        clearThumbnailStores(appContext)
    }

    suspend fun clear(context: Context): Unit = clearLock.withLock {
        val appContext = context.applicationContext
        clearThumbnailStores(appContext)
        withContext(Dispatchers.IO) {
            MediaItemsCache.clear(appContext)
            AlbumsCache.clear(appContext)
            FirstScreenSnapshot.clear(appContext)
        }
    }

    private suspend fun clearThumbnailStores(context: Context) {
        // Glide requires disk clearing off the main thread and memory clearing on it, hence the
        // two dispatchers.
        withContext(Dispatchers.IO) { Glide.get(context).clearDiskCache() }
        withContext(Dispatchers.Main) { Glide.get(context).clearMemory() }
    }
}
