package app.iso.gk.main

import android.content.Context
import app.iso.gk.utils.CoordinatedDiskCache
import app.iso.gk.utils.FallbackThumbnailDiskCache
import app.iso.gk.utils.RemovableThumbnailDiskCache
import app.iso.gk.utils.ThumbnailCacheStorage
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.load.engine.cache.DiskCache
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper
import com.bumptech.glide.module.AppGlideModule

/**
 * The app's Glide module: thumbnails are cached in obvoto_thumbnails on the first external cache
 * volume, with Glide's own cache folder as the fallback, and cache writes go through WorkCoordinator.
 */
@GlideModule
class GalleryGlideModule : AppGlideModule() {
    override fun applyOptions(context: Context, builder: GlideBuilder) {
        val internal = ThumbnailCacheStorage.internalDirectory(context)
        val size = DiskCache.Factory.DEFAULT_DISK_CACHE_SIZE.toLong()
        builder.setDiskCache {
            CoordinatedDiskCache(FallbackThumbnailDiskCache(internal, { ThumbnailCacheStorage.removableDirectories(context).first() },
                { if (it == internal) DiskLruCacheWrapper.create(it, size) else RemovableThumbnailDiskCache(it, size) },
                knownDirectories = { ThumbnailCacheStorage.removableDirectories(context) }))
        }
    }
}
