/*
 * Wraps one Glide disk cache per directory and serves each call from the directory chooseDirectory
 * returns. A read or write that throws, or a write that cannot be found afterwards, puts that
 * directory on a 5-second cooldown during which the internal directory is used. The internal
 * directory never cools down. get and put share the read lock, while delete and clear take the
 * write lock and reach every created, internal and known directory.
 */
package app.iso.gk.utils

import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.cache.DiskCache
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/** Disk cache that uses a chosen directory and falls back to the internal one after failures. */
internal class FallbackThumbnailDiskCache(
    private val internalDirectory: File,
    private val chooseDirectory: () -> File,
    private val makeCache: (File) -> DiskCache,
    private val now: () -> Long = { System.nanoTime() / 1_000_000 },
    private val knownDirectories: () -> List<File> = { emptyList() }
) : DiskCache {
    private val stores = ConcurrentHashMap<File, DiskCache>()
    // Time in now() milliseconds until which a directory is skipped; a failure at 1000 blocks it
    // until 6000.
    private val failedUntil = ConcurrentHashMap<File, Long>()
    private val lifecycle = ReentrantReadWriteLock()
    private fun cache(dir: File) = stores.computeIfAbsent(dir, makeCache)
    // If chooseDirectory throws, or its result is still cooling down, the internal directory is
    // used instead.
    private fun selected() = runCatching(chooseDirectory).getOrElse { internalDirectory }
        .takeIf { (failedUntil[it] ?: Long.MIN_VALUE) <= now() } ?: internalDirectory
    private fun failed(dir: File) {
        if (dir != internalDirectory) failedUntil[dir] = now() + 5_000
    }

    private fun read(dir: File, key: Key) = try {
        cache(dir).get(key)
    } catch (e: Exception) {
        failed(dir)
        null
    }

    override fun get(key: Key): File? = lifecycle.read {
        val dir = selected()
        // A miss in a chosen external directory is retried in the internal one.
        read(dir, key) ?: dir.takeIf { it != internalDirectory }?.let { read(internalDirectory, key) }
    }

    override fun put(key: Key, writer: DiskCache.Writer) = lifecycle.read {
        val dir = selected()
        var touched = false
        var written = false
        try {
            // touched records whether the writer was started, so the internal retry below only
            // happens when it never ran.
            cache(dir).put(key) { touched = true; written = writer.write(it); written }
            // A write that reported success but cannot be found afterwards marks the directory as failed.
            if (written && (cache(dir) as? EncryptedThumbnailDiskCache)?.containsEncrypted(key) == false ||
                written && (cache(dir) !is EncryptedThumbnailDiskCache && cache(dir).get(key) == null)) failed(dir)
        } catch (e: Exception) {
            failed(dir)
            if (dir != internalDirectory && !touched) runCatching { cache(internalDirectory).put(key, writer) }
        }
    }

    override fun delete(key: Key) = lifecycle.write {
        (stores.keys + internalDirectory + runCatching(knownDirectories).getOrDefault(emptyList())).distinct().forEach {
            runCatching { cache(it).delete(key) }
        }
    }

    override fun clear() = lifecycle.write {
        (stores.keys + internalDirectory + runCatching(knownDirectories).getOrDefault(emptyList())).distinct().forEach { runCatching { cache(it).clear() } }
        failedUntil.clear()
    }
}
