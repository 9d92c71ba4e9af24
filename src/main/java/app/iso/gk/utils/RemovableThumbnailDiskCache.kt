/*
 * Implements a Glide disk cache on a removable directory, storing each entry as a file named by
 * the SHA-256 hex digest of its key plus ".0" and tracking file sizes in an access-ordered index.
 * The index is built lazily from a directory scan and merged with any writes recorded before that
 * scan. `put` writes through a temporary file, renames it into place, records it, then queues
 * maintenance that trims the least recently used entries until the total fits `maxBytes`. `get`,
 * `put`, `delete` and maintenance share the read lock. `clear` takes the write lock, so it
 * excludes all of them.
 */
package app.iso.gk.utils

import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.cache.DiskCache
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.withLock
import kotlin.concurrent.write

/**
 * The default executor runs maintenance inline on the thread that called `put`. `available` is
 * checked before each operation and between writing and committing.
 */
internal class RemovableThumbnailDiskCache(
  private val directory: File,
  private val maxBytes: Long,
  private val maintenanceExecutor: Executor = Executor { it.run() },
  private val available: () -> Boolean = { true },
) : DiskCache {
  private val initializeLock = Any()
  private val indexLock = Any()
  private val lifecycle = ReentrantReadWriteLock()
  // Access order is on, so each lookup moves an entry to the end and iteration starts at the least
  // recently used entry.
  private val entries = LinkedHashMap<String, Entry>(16, 0.75f, true)
  private val maintenanceQueued = AtomicBoolean()
  // `maintenanceQueued` keeps at most one maintenance task in flight. `maintenanceNeeded` makes
  // that task run another pass when a `put` arrives during a pass.
  private val maintenanceNeeded = AtomicBoolean()
  private val writers = Array(32) { ReentrantLock() }
  @Volatile private var initialized = false
  // Sum of `Entry.bytes` over `entries`; it is guarded by `indexLock`.
  private var bytes = 0L
  // Matches only names produced by `name`, so leftover "thumbnail-*.tmp" files are never indexed.
  private val entryName = Regex("[a-f0-9]{64}\\.0")

  init {
    require(maxBytes > 0L)
  }

  private fun name(key: Key): String {
    val digestAlgorithm = MessageDigest.getInstance("SHA-256")
    key.updateDiskCacheKey(digestAlgorithm)
    val digest = digestAlgorithm.digest()
    // Each byte is masked to 0..255 and written as two lowercase hex digits, so -1 becomes "ff"
    // and 32 bytes give 64 characters.
    return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) } + ".0"
  }

  private fun checkAvailable() {
    if (!available()) throw IOException("Removable thumbnail storage unavailable")
  }

  @Throws(IOException::class)
  private fun initialize() {
    if (initialized) return
    synchronized(initializeLock) {
      if (initialized) return
      val scanned = if (directory.exists()) {
        (directory.listFiles()
          ?: throw IOException("Cannot read removable thumbnail directory"))
          .filter { entryName.matches(it.name) && it.isFile }
          .map { it.lastModified() to Entry(it, it.length()) }
          .sortedBy { it.first }
          .map { it.second }
      } else {
        emptyList()
      }
      synchronized(indexLock) {
        // Entries present before initialization can come only from `put`, because `get` records
        // files only once initialized.
        val writes = entries.values.toList()
        entries.clear()
        bytes = 0L
        scanned.forEach {
          entries[it.file.name] = it
          bytes += it.bytes
        }
        // A write that lands during the initial scan is newer than scanned metadata.
        writes.forEach { accounted ->
          accounted.file.name.also(::forget)
          entries[accounted.file.name] = accounted
          bytes += accounted.bytes
        }
        initialized = true
      }
    }
  }

  private fun forget(name: String) {
    entries.remove(name)?.let { bytes -= it.bytes }
  }

  private fun remember(file: File) {
    file.name.also(::forget)
    // Forgetting first subtracts a replaced entry's old size: old 10 and new 12 leaves `bytes` 2
    // higher.
    val length = file.length()
    entries[file.name] = Entry(file, length)
    bytes += length
  }

  @Throws(IOException::class)
  private fun trim() {
    val eldest = entries.entries.iterator()
    while (bytes > maxBytes && eldest.hasNext()) {
      val entry = eldest.next().value
      // A file that cannot be deleted but still exists is skipped and stays indexed.
      if (!entry.file.delete() && entry.file.exists()) continue
      bytes -= entry.bytes
      eldest.remove()
    }
    // Reached when undeletable files keep the total above the limit.
    if (bytes > maxBytes) throw IOException("Cannot trim removable thumbnail cache")
  }

  private fun scheduleMaintenance() {
    maintenanceNeeded.set(true)
    if (!maintenanceQueued.compareAndSet(false, true)) return
    try {
      maintenanceExecutor.execute {
        // A failed removable volume simply stops maintenance until its next disk operation.
        try {
          // The flag is cleared before each pass, so a `put` during the pass sets it again and
          // forces another loop.
          while (maintenanceNeeded.getAndSet(false)) {
            lifecycle.read {
              checkAvailable()
              initialize()
              synchronized(indexLock) { trim() }
            }
          }
        } catch (ignored: Exception) {
          // Unavailability or a failed trim ends the loop without rescheduling.
          maintenanceNeeded.set(false)
        } catch (failure: Throwable) {
          maintenanceQueued.set(false)
          if (maintenanceNeeded.get()) scheduleMaintenance()
          throw failure
        }
        maintenanceQueued.set(false)
        if (maintenanceNeeded.get()) scheduleMaintenance()
      }
    } catch (failure: Exception) {
      // An executor that rejects the task leaves the flag clear so a later `put` can queue
      // maintenance again.
      maintenanceQueued.set(false)
      throw failure
    }
  }

  override fun get(key: Key): File? = lifecycle.read {
    checkAvailable()
    // Disk-cache keys are fixed-length digests, safe as destination-relative filenames.
    val name = name(key)
    val file = File(directory, name)
    synchronized(indexLock) {
      if (!file.isFile) {
        // Drops a stale index entry whose file has vanished.
        forget(name)
        return null
      }
      // Adopt files on disk that the index does not know yet.
      if (initialized && entries[name] == null) remember(file)
    }
    // Refreshes the timestamp so a later scan orders this file as recent.
    file.setLastModified(System.currentTimeMillis())
    file
  }

  override fun put(key: Key, writer: DiskCache.Writer) {
    lifecycle.read {
      checkAvailable()
      val name = name(key)
      // Serialize one key and bound memory without serializing all writes to the card.
      writers[(name.hashCode() and Int.MAX_VALUE) % writers.size].withLock {
        val destination = File(directory, name)
        // An existing file is kept, and the writer is never called.
        if (destination.isFile) return
        if (!directory.isDirectory && !directory.mkdirs()) {
          throw IOException("Cannot create removable thumbnail directory")
        }
        // The temporary file is created in the same directory, so the rename stays on one volume.
        val temporary = File.createTempFile("thumbnail-", ".tmp", directory)
        try {
          if (!writer.write(temporary)) return
          checkAvailable()
          // A file larger than the whole cache is never committed, since no trim could make it
          // fit.
          if (temporary.length() > maxBytes) return
          if (!temporary.renameTo(destination)) {
            throw IOException("Cannot commit removable thumbnail")
          }
          synchronized(indexLock) { remember(destination) }
          scheduleMaintenance()
        } finally {
          // After a successful rename the temporary path no longer exists. On any early return it
          // removes the partial file.
          temporary.delete()
        }
      }
    }
  }

  override fun delete(key: Key) {
    lifecycle.read {
      checkAvailable()
      val name = name(key)
      // Serialize eviction with the same key's writer so it cannot erase a completed insert.
      writers[(name.hashCode() and Int.MAX_VALUE) % writers.size].withLock {
        synchronized(indexLock) {
          val file = File(directory, name)
          if (file.exists() && !file.delete()) throw IOException("Cannot remove thumbnail")
          forget(name)
        }
      }
    }
  }

  override fun clear() {
    lifecycle.write {
      checkAvailable()
      initialize()
      synchronized(indexLock) {
        entries.values.toList().forEach {
          // Entries whose files survive deletion stay in the index and trigger the exception
          // below.
          if (it.file.delete() || !it.file.exists()) forget(it.file.name)
        }
        if (entries.isNotEmpty()) throw IOException("Cannot clear removable thumbnails")
      }
    }
  }

  private data class Entry(val file: File, val bytes: Long)
}
