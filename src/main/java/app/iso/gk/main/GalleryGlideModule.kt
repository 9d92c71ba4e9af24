package app.iso.gk.main

import android.content.Context
import app.iso.gk.utils.AudioArtwork
import app.iso.gk.utils.AudioArtworkLoader
import app.iso.gk.utils.CoordinatedDiskCache
import app.iso.gk.utils.FallbackThumbnailDiskCache
import app.iso.gk.utils.PdfThumbnail
import app.iso.gk.utils.PdfThumbnailLoader
import app.iso.gk.utils.RemovableThumbnailDiskCache
import app.iso.gk.utils.ThumbnailCacheStorage
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.load.engine.cache.DiskCache
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper
import com.bumptech.glide.module.AppGlideModule
import java.nio.ByteBuffer

/**
 * The app's Glide module: thumbnails are cached in obvoto_thumbnails on the first external cache
 * volume, with Glide's own cache folder as the fallback, and cache writes go through WorkCoordinator.
 * Audio artwork and PDF pages load through the app's own model loaders.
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

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        registry.prepend(AudioArtwork::class.java, ByteBuffer::class.java, AudioArtworkLoader.Factory(context))
        registry.prepend(PdfThumbnail::class.java, ByteBuffer::class.java, PdfThumbnailLoader.Factory(context))
    }
}
