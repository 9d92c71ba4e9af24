/*
 * Shows a saved page of items before the first real load finishes, then saves each real frame for
 * the next launch. On creation, a coroutine on the view lifecycle reads the scope's file on the IO
 * dispatcher. It renders that page as a preview only if no real items have arrived and the stored
 * signature still matches the current settings and access. `submit` renders real data, ends the
 * preview and queues a save on one shared writer thread, where a generation counter drops
 * superseded saves. Reads, writes and `clear` share one lock over the `startup_snapshots`
 * directory, and each file holds a parcel wrapped by `SnapshotEnvelope`.
 */
package app.iso.gk.utils

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AtomicFile
import android.view.MotionEvent
import androidx.core.content.pm.PackageInfoCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.adapter.AlbumAdapter
import app.iso.gk.adapter.ForwardGridAdapter
import app.iso.gk.adapter.LibraryAdapter
import app.iso.gk.model.Album
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Shows the media the user saw last launch while the real first load runs, then hands over.
 */
class FirstScreenSnapshot<T : Parcelable>(
    private val fragment: Fragment,
    private val scope: String,
    private val hasItems: () -> Boolean,
    private val render: (List<T>) -> Unit,
    private val albumCache: Boolean = false,
    private val fallbackScope: String? = null,
    private val onBootstrapRead: () -> Unit = {},
) {
    // The application context is kept so this object and the writer thread do not hold the
    // fragment's context.
    private val context: Context = fragment.requireContext().applicationContext

    // Album caches compute their signature when reading instead.
    private val fingerprint = if (albumCache) null else signature(context)
    // Each cacheable `submit` increments this, and a queued save runs only if its token is still
    // the latest.
    private val writeGeneration = AtomicInteger()

    // Set once a real frame has been rendered; a restore must never land over it.
    private var live = false

    // True while a restored snapshot is shown.
    var preview = false
        // True from a restore render until the next `submit` or `invalidateAccess`.
        private set

    // Marks the screen live and renders nothing, so the restore check further down will never draw
    // a snapshot after this call.
    fun invalidateAccess() {
        live = true
        preview = false
        render(emptyList())
    }

    // Last album page written, so an identical page is not rewritten.
    private var savedAlbumPage: Pair<String, List<T>>? = null

    // Delegates with `albumCache` false, so there is no fallback scope and `onBootstrapRead` does
    // nothing.
    constructor(
        fragment: Fragment,
        scope: String,
        hasItems: () -> Boolean,
        render: (List<T>) -> Unit,
    ) : this(fragment, scope, hasItems, render, false)

    // The recycler's current adapter is checked each time.
    constructor(
        fragment: Fragment,
        scope: String,
        recycler: RecyclerView,
        render: (List<T>) -> Unit,
    ) : this(fragment, scope, { recycler.adapter.hasCommittedItems() }, render) {
        recycler.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            // Swallows touches while the snapshot preview is shown.
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent) = preview
        })
    }

    init {
        // Tied to the view lifecycle, so the read is cancelled with the view, and the `finally`
        // then skips `onBootstrapRead`.
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            try {
                if (!hasItems()) {
                    // Without full visual media access nothing is restored, but the `finally`
                    // still runs.
                    if (!hasVisualMediaAccess(context) || hasLimitedVisualMediaAccess(context)) return@launch
                    val snapshot = withContext(Dispatchers.IO) {
                        if (albumCache) {
                            // If the published revision cannot be read, the block yields null and
                            // the launch ends without rendering.
                            val publishedRevision = runCatching { AlbumMetadataOwner.snapshot(context).revision }.getOrNull()
                                ?: return@withContext null
                            val exact = albumSignature(context, publishedRevision)
                            val exactRead = read<T>(context, scope, setOf(exact), ALBUM_PAGE_SIZE)
                            // The pair always carries the exact album signature, even when the
                            // page came from the general signature or the fallback scope, so the
                            // check below compares against it.
                            exact to exactRead.ifEmpty {
                                // Falls back to a page saved under the general signature.
                                read<T>(context, scope, setOf(signature(context, publishedRevision)), ALBUM_PAGE_SIZE)
                            }.ifEmpty {
                                fallbackScope?.let { read<T>(context, it, setOf(exact), ALBUM_PAGE_SIZE) }.orEmpty()
                            }
                        } else {
                            // Non-null here because `fingerprint` is only null for album caches.
                            val safety = requireNotNull(fingerprint)
                            safety to read<T>(context, scope, setOf(safety), DEFAULT_PAGE_SIZE)
                        }
                    } ?: return@launch
                    // Show the snapshot only if nothing real has arrived and its signature still matches.
                    val currentSafety = if (albumCache) {
                        // Recomputed after the read, so if the published revision moved meanwhile
                        // the signatures differ and the page is dropped.
                        albumSignature(context, AlbumMetadataOwner.publishedRevision(context))
                    } else signature(context)
                    // Checked again after the suspension, because `submit` or `invalidateAccess`
                    // may have run while the file was read.
                    if (!live && snapshot.second.isNotEmpty() && !hasItems() && currentSafety == snapshot.first) {
                        if (hasVisualMediaAccess(context) && !hasLimitedVisualMediaAccess(context)) {
                            preview = true
                            render(snapshot.second)
                            LibraryDebugLog.mark(context, "startup.snapshot.shown", "scope=$scope items=${snapshot.second.size}")
                        }
                    }
                } else {
                    LibraryDebugLog.mark(context, "startup.snapshot.keep_existing", "scope=$scope")
                }
            } finally {
                // Skipped when the coroutine was cancelled, for example because the view was
                // destroyed.
                if (isActive) onBootstrapRead()
            }
        }
    }

    // Returns false only when the frame is ignored. For example, with `albumCache` false, nothing
    // live yet, an empty list and `loading` true, the preview stays on screen. Album caches drop
    // such frames even after going live, and `cacheable` false always renders.
    fun submit(items: List<T>, loading: Boolean, cacheable: Boolean = true): Boolean {
        // An empty list while still loading is not a real frame worth replacing.
        if (items.isEmpty() && loading && cacheable && (albumCache || !live)) return false
        live = true
        preview = false
        render(items)
        if (cacheable) {
            // Returns true because the items were rendered, even though they are not saved.
            if (albumCache && !hasVisualMediaAccess(context)) return true
            // Limited Album data covers only the current selection, so it is not cached.
            if (albumCache && hasLimitedVisualMediaAccess(context)) return true
            // Bump before queueing and compare on the writer, so of two saves in flight only the
            // newest runs.
            val token = writeGeneration.incrementAndGet()
            // -1 is only used for non-album saves, whose signature reads the revision itself. For
            // albums, a negative value stops the save on the writer.
            val publishedRevision = if (albumCache) AlbumMetadataOwner.publishedRevision(context) else -1L
            val pageSignature = if (albumCache) albumSignature(context, publishedRevision) else signature(context)
            writer.execute {
                // With tokens 5 and 6 queued, task 5 sees 6 here and returns, so only the newest
                // save writes.
                if (token != writeGeneration.get()) return@execute
                // The album signature is recomputed on the writer, so a page whose revision or
                // settings changed after `submit` is not stored.
                if (albumCache && (publishedRevision < 0 ||
                        pageSignature != albumSignature(context, AlbumMetadataOwner.publishedRevision(context)))) {
                    return@execute
                }
                // Only the first page is kept, and each `Album` keeps just 4 media items. For
                // example, 2000 albums are saved as 1500.
                val page = items.take(if (albumCache) ALBUM_PAGE_SIZE else DEFAULT_PAGE_SIZE).map { item ->
                    (item as? Album)?.let { it.copy(mediaItems = it.mediaItems.take(4)) as T } ?: item
                }
                // Album pages equal to the last stored signature and page are skipped.
                // `savedAlbumPage` is only touched on the single writer thread.
                if (!albumCache || savedAlbumPage != pageSignature to page) {
                    if (write(context, scope, pageSignature, page) && albumCache) savedAlbumPage = pageSignature to page
                }
            }
        }
        return true
    }

    companion object {
        // Only the first screen is snapshotted.
        private const val DEFAULT_PAGE_SIZE = 160
        /**
         * A file whose count exceeds the page size passed to `read` fails its check and is
         * deleted.
         */
        private const val ALBUM_PAGE_SIZE = 1500

        // A single writer thread keeps saves in submit order.
        private val writer: ExecutorService = Executors.newSingleThreadExecutor()
        /**
         * Serialises reads on the IO dispatcher with writes and clears on the writer thread,
         * across all instances.
         */
        private val storageLock = Any()

        /**
         * Recurses through `ConcatAdapter` children and the forwarding adapter's source. A null or
         * unknown adapter counts as empty.
         */
        private fun RecyclerView.Adapter<*>?.hasCommittedItems(): Boolean = when (val adapter = this) {
            is LibraryAdapter -> adapter.currentList.isNotEmpty()
            is ForwardGridAdapter -> adapter.source.hasCommittedItems()
            is AlbumAdapter -> adapter.albums.isNotEmpty()
            is ConcatAdapter -> adapter.adapters.any { it.hasCommittedItems() }
            else -> false
        }

        private fun digest(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

        /**
         * The file name is the 64-character SHA-256 hex of the scope plus `.bin`, and the
         * directory is created on each call.
         */
        private fun file(context: Context, scope: String): File {
            val directory = File(context.filesDir, "startup_snapshots").apply { mkdirs() }
            val name = digest(scope.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
            return File(directory, "$name.bin")
        }

        /**
         * A stable fingerprint of everything that can change what the first screen shows.
         *
         * The app version is included as well.
         */
        private fun signature(context: Context, publishedRevision: Long = AlbumMetadataOwner.publishedRevision(context)): String {
            // Each preference file's entries are sorted by key, and set values become sorted
            // strings, so the order of set iteration does not change the digest.
            val settings = listOf(
                "Settings",
                "priority_sorting",
                "media_type_filters",
                "ordered_pins",
                "favorite_collections",
                "gallery_profiles",
            ).joinToString {
                context.getSharedPreferences(it, Context.MODE_PRIVATE).all.toSortedMap().entries
                    .joinToString { (name, value) ->
                        val normalized = (value as? Set<*>)?.map { item -> item.toString() }?.sorted() ?: value
                        "$name=$normalized"
                    }
            }
            val version = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
            val source = "$settings:$publishedRevision:${visualMediaAccessSignature(context)}"
            // The version code stays readable before the colon, and the settings, revision and
            // access signature are hashed after it.
            return "$version:${digest(source.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }}"
        }

        /**
         * A versioned digest of every input that shapes the album list.
         */
        private fun albumSignature(context: Context, publishedRevision: Long): String {
            // Hidden media ids are part of the digest only while hidden media is not shown. The
            // `albums-1` prefix keeps these signatures distinct from `signature`'s.
            val active = GalleryProfiles.active(context)
            val source = org.json.JSONArray().apply {
                put(active.id)
                put(org.json.JSONArray(active.albums.sorted()))
                put(visualMediaAccessSignature(context))
                put(SettingsSharedPrefs.shouldShowHiddenMedia(context))
                put(org.json.JSONArray(SettingsSharedPrefs.getExcludedMediaIds(context).sorted()))
                if (!SettingsSharedPrefs.shouldShowHiddenMedia(context)) {
                    put(org.json.JSONArray(SettingsSharedPrefs.getHiddenMediaIds(context).sorted()))
                }
                put(org.json.JSONArray(context.contentResolver.persistedUriPermissions
                    .filter { it.isReadPermission }.map { it.uri.toString() }.sorted()))
                put(SettingsSharedPrefs.getSortMode(SettingsSortTarget.ALBUMS, context).name)
                put(SettingsSharedPrefs.getRecycleBinPosition(context).name)
                put(PrioritySorting.favorites(context, "albums"))
                put(PrioritySorting.pins(context, "albums"))
                put(publishedRevision)
            }.toString()
            return "albums-1:${digest(source.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }}"
        }

        // A corrupt or unreadable file is deleted and reads as empty.
        private fun <T : Parcelable> read(
            context: Context,
            scope: String,
            signatures: Set<String>,
            pageSize: Int,
        ): List<T> = synchronized(storageLock) {
            val storage = AtomicFile(file(context, scope))
            runCatching {
                // If more bytes are available than the limit allows, `require` throws and the file
                // is deleted below.
                val size = storage.openRead().use { input -> input.available().also { require(it <= 4_194_336) }; input.readBytes() }
                val payload = SnapshotEnvelope.decode(size)
                val parcel = Parcel.obtain()
                try {
                    parcel.unmarshall(payload, 0, payload.size)
                    parcel.setDataPosition(0)
                    // A signature mismatch returns empty straight out of `read` and keeps the
                    // file, and the `finally` still recycles the parcel.
                    if (parcel.readString() !in signatures) return emptyList()
                    val count = parcel.readInt()
                    // A negative count or one over `pageSize` throws, which deletes the file.
                    require(count in 0..pageSize)
                    // A null entry throws here and is handled like corruption.
                    List(count) { parcel.readParcelable<T>(FirstScreenSnapshot::class.java.classLoader)!! }
                } finally {
                    parcel.recycle()
                }
            }.getOrElse {
                // Any failure, including a missing file, deletes the file and reads as empty.
                storage.delete()
                emptyList()
            }
        }

        private fun <T : Parcelable> write(context: Context, scope: String, signature: String, items: List<T>) = synchronized(storageLock) {
            val parcel = Parcel.obtain()
            val storage = AtomicFile(file(context, scope))
            var output: FileOutputStream? = null
            try {
                // The layout is the signature, then the count, then each parcelable, in the same
                // order `read` expects.
                parcel.writeString(signature)
                parcel.writeInt(items.size)
                items.forEach { parcel.writeParcelable(it, 0) }
                val payload = parcel.marshall()
                // Oversized pages are not written.
                if (payload.size > 4_194_304) return@synchronized false
                output = storage.startWrite()
                output.write(SnapshotEnvelope.encode(payload))
                // Pruning counts files across all scopes by modification time, so each successful
                // write can delete other scopes' older snapshots.
                storage.finishWrite(output)
                // Keep only the 100 most recently written snapshot files.
                file(context, scope).parentFile?.listFiles()
                    ?.filter { it.extension == "bin" }
                    ?.sortedByDescending(File::lastModified)
                    ?.drop(100)
                    ?.forEach(File::delete)
                true
            } catch (_: Exception) {
                // `failWrite` only runs if `startWrite` opened a stream.
                output?.let(storage::failWrite)
                false
            } finally {
                parcel.recycle()
            }
        }

        /**
         * Queued on the writer, so saves queued earlier finish first. If the directory cannot be
         * deleted, `check` throws and the caller resumes with that failure.
         */
        suspend fun clear(context: Context) = suspendCancellableCoroutine<Unit> { continuation ->
            writer.execute {
                continuation.resumeWith(runCatching {
                    synchronized(storageLock) {
                        val directory = File(context.filesDir, "startup_snapshots")
                        check(!directory.exists() || directory.deleteRecursively()) { "Could not clear the saved screen cache" }
                    }
                })
            }
        }
    }
}
