package app.iso.gk.utils

import android.content.Context
import com.bumptech.glide.load.engine.cache.DiskCache
import java.io.File

/** Where thumbnails are cached: Glide's disk cache in cacheDir, and a folder on each external cache volume. */
object ThumbnailCacheStorage {
    fun internalDirectory(context: Context): File =
        File(context.cacheDir, DiskCache.Factory.DEFAULT_DISK_CACHE_DIR)

    // The same folders AppLock.install empties at launch.
    fun removableDirectories(context: Context): List<File> =
        context.externalCacheDirs.filterNotNull().map { File(it, "obvoto_thumbnails") }
}
