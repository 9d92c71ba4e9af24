/*
 * Wraps a Glide DiskCache. Reads go straight to the delegate, while put, delete and clear each run
 * inside WorkCoordinator.cache.
 */
package app.iso.gk.utils

import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.cache.DiskCache

import java.io.File

class CoordinatedDiskCache(
    private val delegate: DiskCache,
) : DiskCache {

    override fun get(key: Key): File? =
        delegate[key]

    override fun put(key: Key, writer: DiskCache.Writer) =
        WorkCoordinator.cache {
            delegate.put(key, writer)
        }

    override fun delete(key: Key) =
        WorkCoordinator.cache {
            delegate.delete(key)
        }

    override fun clear() =
        WorkCoordinator.cache {
            delegate.clear()
        }
}
