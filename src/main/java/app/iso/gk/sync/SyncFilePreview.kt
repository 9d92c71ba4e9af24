/*
 * Makes and caches small JPEG previews keyed by a content hash. prepare queues background work
 * that reuses the disk copy or renders one with Glide; both paths end in save, which checks the
 * image, writes it atomically under the cache directory and keeps it in a small memory cache.
 * pending blocks duplicate work per hash, and known lists hashes saved in this process.
 */
package app.iso.gk.sync

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AtomicFile
import android.util.LruCache
import com.bumptech.glide.Glide
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.text.Regex

internal object SyncFilePreview {
    /**
     * With one task running and four queued, further submissions are rejected.
     */
    private val executor = ThreadPoolExecutor(
        1,
        1,
        10,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(4),
    )
    private val pending = ConcurrentHashMap.newKeySet<String>()
    private val known = ConcurrentHashMap.newKeySet<String>()
    private val ready = object : LruCache<String, ByteArray>(16) {}

    /**
     * Exactly 64 lowercase hex digits, which also keeps the hash free of path separators in file
     * names.
     */
    private fun valid(hash: String) = hash.matches(Regex("[0-9a-f]{64}"))

    fun known(hash: String) = known.contains(hash)

    fun file(c: Context, hash: String): File? =
        if (valid(hash)) File(c.cacheDir, "sync-previews/$hash.jpg").takeIf { it.isFile }
        else null

    fun bytes(hash: String): ByteArray? = synchronized(ready) { ready.get(hash) }

    @Throws(IOException::class)
    fun save(c: Context, hash: String, bytes: ByteArray) {
        require(valid(hash) && bytes.size in 1..32_768) { "Invalid file preview" }
        // Decodes only the bounds; bytes that are not an image leave the width at -1 and fail the
        // next check.
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, size)
        require(size.outWidth in 1..256 && size.outHeight in 1..256) { "Invalid file preview dimensions" }
        val folder = File(c.cacheDir, "sync-previews").apply { mkdirs() }
        // AtomicFile rolls back a failed write instead of leaving a truncated preview.
        AtomicFile(File(folder, "$hash.jpg")).also { file ->
            val stream = file.startWrite()
            try {
                stream.write(bytes)
                file.finishWrite(stream)
            } catch (error: Throwable) {
                file.failWrite(stream)
                throw error
            }
        }
        synchronized(ready) { ready.put(hash, bytes) }
        known.add(hash)
    }

    fun prepare(c: Context, trace: SyncFileTrace) {
        if (!trace.sourceLocal || trace.operation.startsWith("RECYCLE")) return
        // pending.add returns false if the hash is already queued, so each hash has one task at a
        // time.
        if (!valid(trace.hash) || bytes(trace.hash) != null || !pending.add(trace.hash)) return
        val application = c.applicationContext
        try {
            executor.execute {
                try {
                    // An existing cached file is re-validated through save, which also loads it
                    // into memory.
                    file(application, trace.hash)
                        ?.let { save(application, trace.hash, it.readBytes()) }
                        ?: run {
                            val target = Glide.with(application).asBitmap()
                                .load(File(trace.sourcePath))
                                .override(128, 128)
                                .centerInside()
                                .submit()
                            try {
                                // Waits at most 4 seconds; a timeout throws, is swallowed below
                                // and stores nothing.
                                val bitmap = target.get(4, TimeUnit.SECONDS)
                                val encoded = ByteArrayOutputStream().also {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 65, it)
                                }
                                if (encoded.size() <= 32 * 1024)
                                    save(application, trace.hash, encoded.toByteArray())
                            } finally {
                                Glide.with(application).clear(target)
                            }
                        }
                } catch (_: Exception) {
                } finally {
                    // Always released, so a failed attempt can be retried on a later trace.
                    pending.remove(trace.hash)
                }
            }
        } catch (_: RejectedExecutionException) {
            pending.remove(trace.hash)
        }
    }
}
