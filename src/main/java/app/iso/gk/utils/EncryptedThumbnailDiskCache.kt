package app.iso.gk.utils

import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.cache.DiskCache

/**
 * A thumbnail disk cache that stores its entries encrypted, so a written entry is checked by
 * [containsEncrypted] instead of reading it back through [get].
 */
internal interface EncryptedThumbnailDiskCache : DiskCache {
    fun containsEncrypted(key: Key): Boolean
}
