/*
 * Keeps one album metadata store, a SQLite storage with its repository, for each database path,
 * built lazily on first use and cached. Each mutation takes the album lock and then the restore
 * gate, checks that writing is allowed, and compares snapshots taken before and after. Only a real
 * change copies that path's listeners and posts them to the main thread. Observers register per
 * path and detach through the returned Closeable. Closing a path drops its listeners and the
 * cached store, and closes the storage.
 */
package app.iso.gk.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.iso.gk.sync.SyncInstantUpload
import org.json.JSONArray
import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap

object AlbumMetadataOwner {
  private data class Entry(
    val storage: AlbumMetadataSqliteStorage,
    val repository: AlbumMetadataRepository,
  )

  /**
   * Keyed by absolute database path; when two threads build an entry at once, putIfAbsent keeps
   * the first one stored.
   */
  private val owners = ConcurrentHashMap<String, Entry>()
  /**
   * A plain map, so every access in this object holds FavoritePinPolicy.albumLock.
   */
  private val listeners = mutableMapOf<String, MutableSet<() -> Unit>>()
  private val main = Handler(Looper.getMainLooper())

  private fun key(context: Context): String =
    context.getDatabasePath("album-metadata-v1.db").absolutePath

  private fun owner(context: Context): Entry {
    val cacheKey = key(context)
    owners[cacheKey]?.let { return it }

    val databaseFile = context.getDatabasePath("album-metadata-v1.db")
    // A missing file means one is about to be created, so writing must be allowed first.
    if (!databaseFile.exists()) BackupReadOnly.requireWritable()
    check(databaseFile.parentFile!!.isDirectory || databaseFile.parentFile!!.mkdirs()) {
      "Could not create album metadata storage"
    }
    val storage = AlbumMetadataSqliteStorage(databaseFile)
    val entry = try {
      // A fresh database is seeded once from the older preference-based storage.
      val initialValues = if (storage.read() == null) {
        BackupReadOnly.requireWritable()
        legacyValues(context)
      } else {
        emptySet<String>() to emptyList<String>()
      }
      Entry(
        storage,
        AlbumMetadataRepository(
          storage,
          { initialValues },
        ),
      )
    } catch (error: Exception) {
      // Closes the storage if seeding or construction throws, so the file is not left open.
      storage.close()
      throw error
    }
    return owners.putIfAbsent(cacheKey, entry) ?: entry
  }

  private fun legacyValues(context: Context): Pair<Set<String>, List<String>> {
    val favorites = context.getSharedPreferences("album_favorites", Context.MODE_PRIVATE)
      .getStringSet("keys", emptySet()).orEmpty().toSet()
    val orderedPins = context.getSharedPreferences("ordered_pins", Context.MODE_PRIVATE)
    val pins = when {
      // The JSON list in ordered_pins wins; any element that is not a string throws. Otherwise the
      // older Settings set is sorted, so {"b","a"} becomes ["a","b"].
      orderedPins.contains("albums") -> JSONArray(requireNotNull(orderedPins.getString("albums", null))).let { array ->
        (0 until array.length()).map {
          array.get(it) as? String ?: throw IllegalArgumentException("Saved album pins are malformed; data was retained")
        }
      }
      else -> context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
        .getStringSet("PinnedAlbumKeys", emptySet()).orEmpty().sorted()
    }
    return favorites to pins
  }

  fun publishedRevision(c: Context): Long =
    owners[key(c)]?.repository?.publishedRevision() ?: -1L

  fun snapshot(c: Context): AlbumMetadataState =
    synchronized(FavoritePinPolicy.albumLock) {
      synchronized(SettingsRestoreGate) { owner(c).repository.snapshot() }
    }

  private fun change(context: Context, mutation: (AlbumMetadataRepository) -> AlbumMetadataState): AlbumMetadataState {
    val cacheKey = key(context)
    val (state, callbacks) = synchronized(FavoritePinPolicy.albumLock) {
      synchronized(SettingsRestoreGate) {
        BackupReadOnly.requireWritable()
        val repository = owner(context).repository
        val before = repository.snapshot()
        val after = mutation(repository)
        // Listeners are copied while the locks are held. When after equals before, nobody is
        // notified.
        after to if (after != before) listeners[cacheKey].orEmpty().toList() else emptyList()
      }
    }
    // Posted only after both locks are released.
    if (callbacks.isNotEmpty()) main.post { notifyListeners(cacheKey, callbacks) }
    return state
  }

  // Listeners removed after the change was queued are skipped.
  private fun notifyListeners(cacheKey: String, callbacks: List<() -> Unit>) {
    callbacks.forEach { callback ->
      if (synchronized(FavoritePinPolicy.albumLock) { callback in listeners[cacheKey].orEmpty() }) callback()
    }
  }

  fun favorite(c: Context, paths: Collection<String>, enabled: Boolean): AlbumMetadataState =
    change(c) { it.favorite(paths, enabled) }.also { SyncInstantUpload.metadataChanged(c, paths) }

  fun pin(c: Context, paths: Collection<String>, enabled: Boolean): AlbumMetadataState =
    change(c) { it.pin(paths, enabled) }.also { SyncInstantUpload.metadataChanged(c, paths) }

  fun mark(
    c: Context,
    paths: Collection<String>,
    mark: Int,
    expectedRevision: Long? = null,
  ): AlbumMetadataState = change(c) { it.mark(paths, mark, expectedRevision) }

  fun restore(
    c: Context,
    favorites: Set<String>?,
    pins: List<String>?,
    replace: Boolean,
  ): AlbumMetadataState = change(c) { it.restore(favorites, pins, replace) }

  fun rebase(c: Context, old: String, new: String): AlbumMetadataState =
    change(c) { it.rebase(old, new) }

  fun observe(c: Context, listener: () -> Unit): Closeable {
    val cacheKey = key(c)
    synchronized(FavoritePinPolicy.albumLock) { listeners.getOrPut(cacheKey) { mutableSetOf() }.add(listener) }
    return Closeable {
      synchronized(FavoritePinPolicy.albumLock) {
        // Drops the key once its set is empty.
        listeners[cacheKey]?.apply { remove(listener); if (isEmpty()) listeners.remove(cacheKey) }
      }
    }
  }

  fun close(c: Context): Unit? =
    synchronized(FavoritePinPolicy.albumLock) {
      val cacheKey = key(c)
      listeners.remove(cacheKey)
      // Yields null when no store was cached for this path.
      owners.remove(cacheKey)?.storage?.close()
    }
}
