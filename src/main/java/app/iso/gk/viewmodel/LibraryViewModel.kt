/*
 * Builds the process's media library from MediaStore photos, videos and audio, adds media found by
 * walking granted document trees, and publishes the visible sorted items, the recycle-bin items,
 * the albums and the "for you" groups through LiveData. index() shows the disk cache on a cold
 * start, queries MediaStore under a MediaAccessPublicationGate epoch, stores the rows in
 * allMediaItems under indexMutex, publishes them, and then forces an album rebuild. A
 * ContentObserver turns each burst of changes into one quiet re-index, except while a known
 * deletion batch is open. Targeted changes go through refreshRows, which re-queries only the
 * affected ids and splices them in. externalItems is merged into each publish but kept out of
 * allMediaItems.
 */
package app.iso.gk.viewmodel

import android.app.Application
import android.content.ContentUris
import android.database.ContentObserver
import android.net.Uri
import android.provider.MediaStore
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.viewer.ExternalDocumentMetadata
import app.iso.gk.utils.AlbumCoverChoices
import app.iso.gk.utils.AlbumFavorites
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.LibrarySortMode
import app.iso.gk.utils.MediaAccessPublicationGate
import app.iso.gk.utils.MediaArrivals
import app.iso.gk.utils.MediaItemsCache
import app.iso.gk.utils.MediaSortUtil
import app.iso.gk.utils.MediaVisibility
import app.iso.gk.utils.PrioritySorting
import app.iso.gk.utils.RecycleBinUtil
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.registerMediaObserver
import app.iso.gk.utils.visualMediaAccessSignature
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The library index of the process (App.libraryViewModel): photos, videos and audio read from
 * MediaStore, plus media of granted folders, published sorted as the settings say, and the albums
 * built from them. MediaStore changes refresh it.
 */
class LibraryViewModel(val app: Application) : AndroidViewModel(app) {

    /**
     * Collects the items of one folder; the first added becomes the cover unless covers were
     * chosen for the folder. With nothing added, the album keeps its original items.
     */
    class AlbumBuilder(
        val name: String,
        val coverUri: Long,
        val folderPath: String?,
        val originalItems: List<MediaItemObj>,
        val savedCoverAlbumKey: List<String>
    ) {
        /**
         * Filled only through add; when it stays empty, toAlbum falls back to originalItems.
         */
        private val items = ArrayList<MediaItemObj>()

        fun add(item: MediaItemObj) {
            items += item
        }

        fun toAlbum(): Album {
            val source = if (items.isEmpty()) originalItems else items
            // Chosen covers keep the order of the saved keys, and a key that matches no item is
            // dropped. For example, keys [b, x] over source [a, b, c] give chosen [b].
            val chosen = savedCoverAlbumKey.mapNotNull { key -> source.firstOrNull { AlbumCoverChoices.identity(it) == key } }
            // The chosen items lead and the rest keep source order, so the example above becomes
            // [b, a, c].
            return Album(name, coverUri, chosen + (source - chosen.toSet()), folderPath)
        }

        companion object {
            /**
             * With no saved cover keys, toAlbum keeps the album's item order unchanged.
             */
            fun fromAlbum(album: Album) = AlbumBuilder(
                album.name, album.id, album.folderPath, album.mediaItems, emptyList()
            )
        }
    }

    class PublishedMedia(val sortedMediaItems: List<MediaItemObj>)

    /**
     * Held while index assigns allMediaItems, and across the whole read, query and splice in
     * refreshRows, so a row refresh can't interleave with either.
     */
    internal val indexMutex = Mutex()
    /**
     * index begins an epoch with the current access signature and completes it with the queried
     * ids. Results are published only if permits(epoch, current signature) still holds afterwards.
     */
    internal val mediaAccessGate = MediaAccessPublicationGate()

    /** Every indexed item, recycle bin included, in MediaStore order; null until the first index. */
    @Volatile
    var allMediaItems: List<MediaItemObj>? = null
        internal set
    /**
     * Media from granted folders. It is merged into every publish but never stored in
     * allMediaItems, and refreshGrantedFolder replaces it one tree at a time.
     */
    private var externalItems: List<MediaItemObj> = emptyList()

    private val mediaItemsMLD = MutableLiveData<List<MediaItemObj>>()
    val mediaItems: LiveData<List<MediaItemObj>> = mediaItemsMLD
    private val albumsMLD = MutableLiveData<List<Album>>()
    val albums: LiveData<List<Album>> = albumsMLD
    private val recycleBinItemsMLD = MutableLiveData<List<MediaItemObj>>()
    val recycleBinItems: LiveData<List<MediaItemObj>> = recycleBinItemsMLD
    private val forYouItemsMLD = MutableLiveData<List<Album>>()
    val forYouItems: LiveData<List<Album>> = forYouItemsMLD
    private val videoMLD = MutableLiveData<MediaItemObj?>()
    val video: LiveData<MediaItemObj?> = videoMLD
    private val nrMediasMLD = MutableLiveData<String?>()
    val nrMedias: LiveData<String?> = nrMediasMLD
    /**
     * Counts the published list (visible, not recycled), not allMediaItems.
     */
    val nrMedia: Int get() = mediaItemsMLD.value?.size ?: 0

    private val loadingMediaItems = MutableLiveData(false)
    private val loadingAlbums = MutableLiveData(false)
    private val loadingForYou = MutableLiveData(false)
    val isLoadingMediaItemsMLD: LiveData<Boolean> = loadingMediaItems
    val isLoadingAlbumsMLD: LiveData<Boolean> = loadingAlbums
    val isLoadingForYouItemsMLD: LiveData<Boolean> = loadingForYou

    /**
     * The property's JVM getter is already isLoadingMediaItemsMLD(), so this function needs
     * another JVM name to avoid a clash. Java sees it as loadingMediaItems().
     */
    @JvmName("loadingMediaItems")
    fun isLoadingMediaItemsMLD(): LiveData<Boolean> = loadingMediaItems

    @JvmName("loadingAlbums")
    fun isLoadingAlbumsMLD(): LiveData<Boolean> = loadingAlbums

    private var indexJob: Job? = null
    private var albumsJob: Job? = null
    private var refreshPending: Job? = null
    /**
     * Number of open known-deletion batches. While it is above zero, the observer schedules no
     * refresh.
     */
    private var deletionBatches = 0
    private val mediaObserver: ContentObserver = app.contentResolver.registerMediaObserver {
        // A burst of changes (a copy of many files) gives one refresh.
        if (deletionBatches == 0 && refreshPending?.isActive != true) {
            // Notifications during the 500 ms wait are dropped because refreshPending is still
            // active. The refresh that follows is quiet.
            refreshPending = viewModelScope.launch {
                delay(500)
                refreshMediaItems(false)
            }
        }
    }

    override fun onCleared() {
        app.contentResolver.unregisterContentObserver(mediaObserver)
    }

    /**
     * The first call indexes. Later calls republish from memory, which picks up sort or visibility
     * changes without a re-query, and do nothing while an index is running.
     */
    fun loadMediaItems() {
        if (indexJob?.isActive == true) return
        if (allMediaItems != null) return publishCurrent()
        indexJob = viewModelScope.launch { index(true) }
    }

    fun refreshMediaItems(showLoading: Boolean = true) {
        // The older index stops at its next suspension point, so only the newest one publishes.
        indexJob?.cancel()
        indexJob = viewModelScope.launch { index(showLoading) }
    }

    fun refreshVisualMediaAccess(limitedBefore: Boolean = false) {
        // With limited access the granted set may change while away, so the index is redone.
        if (limitedBefore || mediaAccessGate.signature != visualMediaAccessSignature(app)) refreshMediaItems(false)
    }

    fun accessPublicationAllowed(epoch: Long): Boolean =
        mediaAccessGate.permits(epoch, visualMediaAccessSignature(app))

    /**
     * A quiet refresh after the first index does not set the loading flag, so this stays true
     * while it runs.
     */
    fun visualCatalogReady(): Boolean = allMediaItems != null && loadingMediaItems.value != true

    private suspend fun index(showLoading: Boolean) {
        // The spinner shows on explicit refreshes and always on a cold start.
        if (showLoading || allMediaItems == null) loadingMediaItems.value = true
        try {
            if (allMediaItems == null) {
                val cached = withContext(Dispatchers.IO) { MediaItemsCache.load(app) }
                // allMediaItems is checked again after the IO switch, so a cached list never
                // overwrites a finished index.
                if (cached.isNotEmpty() && allMediaItems == null) publish(cached)
            }
            // The signature is taken before the query, so an access change during the query makes
            // accessPublicationAllowed fail.
            val signature = visualMediaAccessSignature(app)
            val epoch = mediaAccessGate.begin(signature)
            val queried = withContext(Dispatchers.IO) { queryMediaStore(null) }
            mediaAccessGate.complete(epoch, signature, queried.mapTo(HashSet()) { it.id })
            // Returning here still runs the finally block, but it skips the album rebuild below.
            if (!accessPublicationAllowed(epoch)) return
            admitQueriedMediaItems(epoch, queried)
            indexMutex.withLock { allMediaItems = queried }
            LibraryDebugLog.mark(app, "library.index", "items=${queried.size}")
            publish(queried)
            // Persistence and arrival tracking run after the publish, so they don't delay the UI.
            withContext(Dispatchers.IO) {
                saveVisualMediaItems(this@LibraryViewModel)
                MediaArrivals.get(app).index(queried)
            }
        } finally {
            loadingMediaItems.value = false
        }
        // Albums are built from the published visible list, and force replaces any album build
        // already running.
        loadAlbums(mediaItemsMLD.value.orEmpty(), true)
    }

    /**
     * Rows of MediaStore's files table that are photos, videos or audio, in the profile's
     * folders; ids limits the query to those rows.
     */
    private suspend fun queryMediaStore(ids: Collection<Long>?): ArrayList<MediaItemObj> {
        // Rows come newest-modified first. allMediaItems keeps that order, and publish re-sorts
        // it.
        val items = ArrayList<MediaItemObj>()
        val types = listOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO)
        val selection = StringBuilder("${MediaStore.Files.FileColumns.MEDIA_TYPE} IN (?,?,?)")
        if (ids != null) selection.append(" AND ${MediaStore.Files.FileColumns._ID} IN (${ids.joinToString(",") { "?" }})")
        // Arguments follow placeholder order: the three types first, then each id. For example,
        // ids [5, 9] give "… IN (?,?,?) AND _id IN (?,?)" with five arguments. refreshRows calls
        // this only with a non-empty list.
        val arguments = (types + ids.orEmpty()).map { it.toString() }.toTypedArray()
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.DURATION, MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.Files.FileColumns.DATE_MODIFIED
        )
        val profiles = GalleryProfiles.scope(app)
        try {
            app.contentResolver.query(
                MediaStore.Files.getContentUri("external"), projection, selection.toString(), arguments,
                "${MediaStore.Files.FileColumns.DATE_MODIFIED} DESC"
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Column indexes follow the projection: 0 id, 1 name, 2 data path, 3 size, 4
                    // type, 5 MIME, 6 duration, 7 added, 8 modified.
                    val id = cursor.getLong(0)
                    val file = cursor.getString(2)?.let(::File)
                    // The profile filter works on the parent folder, and a row without a path is
                    // passed as null.
                    if (!GalleryProfiles.allows(profiles, file?.parent)) continue
                    val name = cursor.getString(1) ?: file?.name
                    val mimeType = cursor.getString(5)
                    val type = cursor.getInt(4)
                    // The content Uri is built from the matching type collection. Any other type
                    // falls to images, though the selection admits only the three.
                    val collection = when (type) {
                        MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        else -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    }
                    // folderName is the parent folder's name, and folderPath is its full path.
                    // These two keys group items into albums.
                    items += MediaItemObj(
                        id, ContentUris.withAppendedId(collection, id), name, file?.parentFile?.name, file?.parent,
                        cursor.getLong(3), type, mimeType, cursor.getLong(6), cursor.getLong(7), cursor.getLong(8)
                    )
                }
            }
        } catch (_: SecurityException) {
            // No media permission: the library is empty.
        }
        return items
    }

    /**
     * Publishes the index: visible media sorted as the settings say, and the recycle bin apart.
     */
    private fun publish(items: List<MediaItemObj>) {
        val visibility = MediaVisibility(app)
        // Recycled items skip both the visibility filter and the sort, so only visible media is
        // sorted.
        val (recycled, media) = (items + externalItems).partition(RecycleBinUtil::isRecycleBinMedia)
        val sorted = MediaSortUtil.sortMediaItems(media.filter(visibility::isVisible), SettingsSharedPrefs.getSortMode(SettingsSortTarget.LIBRARY, app))
        mediaItemsMLD.value = sorted
        recycleBinItemsMLD.value = recycled
        // Null, not a zero count, when nothing is visible.
        nrMediasMLD.value = if (sorted.isEmpty()) null else "Search ${sorted.size} items"
    }

    private fun publishCurrent() {
        // Does nothing before the first index, so externalItems doesn't appear until then.
        allMediaItems?.let(::publish)
    }

    fun applyLibrarySort(mode: LibrarySortMode) {
        // Re-sorts the published list as it is, without filtering it again, and does nothing
        // before the first publish.
        mediaItemsMLD.value = MediaSortUtil.sortMediaItems(mediaItemsMLD.value ?: return, mode)
    }

    fun applyAlbumSort(mode: LibrarySortMode) {
        albumsMLD.value = sortAlbumSnapshot(albumsMLD.value ?: return, mode)
    }

    fun refreshAlbumMetadata() {
        // Re-sorts with the stored album mode, which picks up pin, bin-position and favorite
        // changes without a rebuild.
        applyAlbumSort(SettingsSharedPrefs.getSortMode(SettingsSortTarget.ALBUMS, app))
    }

    /**
     * Pinned albums first, then favorites where the albums screen puts them first, then the sort.
     */
    fun sortAlbumSnapshot(source: List<Album>, mode: LibrarySortMode): List<Album> =
        MediaSortUtil.sortAlbums(
            source, mode, SettingsSharedPrefs.getPinnedAlbumKeys(app), SettingsSharedPrefs.getRecycleBinPosition(app),
            if (PrioritySorting.favorites(app, "albums")) AlbumFavorites.keys(app) else emptySet()
        )

    /**
     * One album per folder of items, plus the albums the user created; the cached albums show
     * until the first build when nothing is known yet.
     */
    fun loadAlbums(items: List<MediaItemObj> = mediaItemsMLD.value.orEmpty(), force: Boolean = false) {
        // Without force, a running build is kept and this call is dropped. With force, the running
        // build is cancelled.
        if (!force && albumsJob?.isActive == true) return
        albumsJob?.cancel()
        albumsJob = viewModelScope.launch {
            loadingAlbums.value = true
            try {
                // With no albums yet and no items, cached albums are shown. Before the first
                // index, an empty list means "not known yet", so the build stops there. Once
                // indexed, an empty library goes on to build only the created albums.
                if (albumsMLD.value == null && items.isEmpty()) {
                    loadPreviousAlbums().takeIf { it.isNotEmpty() }?.let { albumsMLD.value = it }
                    if (allMediaItems == null) return@launch
                }
                // The folder key is folderPath, then folderName, then "Unknown". Created albums
                // add their folderPath or name, and the set drops duplicates.
                val folders = items.mapTo(HashSet()) { it.folderPath ?: it.folderName ?: "Unknown" } +
                    loadCreatedAlbums().map { it.folderPath ?: it.name }
                val builders = mergePublishedAlbums(emptyList(), PublishedMedia(items), folders, app)
                val sorted = buildSortedAlbums(builders, if (force) "force" else "load", items.size)
                albumsMLD.value = sorted
                // Saved after the albums are published.
                withContext(Dispatchers.IO) { saveNextAlbums(app, sorted) }
            } finally {
                loadingAlbums.value = false
            }
        }
    }

    /**
     * The album with all its indexed items, or null while the index is not ready.
     */
    fun completeAlbumForRename(album: Album): Album? {
        // Takes every indexed item with the same folderPath, including ones the visibility filter
        // hides, but no externalItems. It returns null before the first index and while one is
        // loading.
        val items = allMediaItems ?: return null
        if (!visualCatalogReady()) return null
        return album.copy(mediaItems = items.filter { it.folderPath == album.folderPath })
    }

    suspend fun setAlbumCoverSelection(root: String, ids: List<Long>): Boolean {
        val chosen = AlbumCoverChosen(ids, this, root)()
        // Between one and four covers are accepted. A rejected selection saves nothing.
        if (chosen.isEmpty() || chosen.size > 4) return false
        AlbumCoverChoices.save(app, root, chosen)
        // The forced rebuild lets toAlbum put the saved covers first.
        loadAlbums(mediaItemsMLD.value.orEmpty(), true)
        return true
    }

    fun loadForYouMediaItems() {
        viewModelScope.launch {
            loadingForYou.value = true
            try {
                // Built from the published list, so hidden and recycled items are left out. A
                // library with no videos gives a null video.
                val media = mediaItemsMLD.value.orEmpty()
                forYouItemsMLD.value = groupMediaItemsByYear(media.filter { it.isImage || it.isVideo })
                videoMLD.value = media.filter { it.isVideo }.randomOrNull()
            } finally {
                loadingForYou.value = false
            }
        }
    }

    fun clearForYouData() {
        forYouItemsMLD.value = emptyList()
        videoMLD.value = null
    }

    fun removeMediaItems(items: List<MediaItemObj>) {
        val ids = items.mapTo(HashSet()) { it.id }
        // Items are dropped by id from all four lists without a re-query. The trimmed list is then
        // persisted on IO and the albums are rebuilt.
        allMediaItems = allMediaItems?.filterNot { it.id in ids }
        externalItems = externalItems.filterNot { it.id in ids }
        mediaItemsMLD.value = mediaItemsMLD.value?.filterNot { it.id in ids }
        recycleBinItemsMLD.value = recycleBinItemsMLD.value?.filterNot { it.id in ids }
        viewModelScope.launch(Dispatchers.IO) { RemoveMediaItemsSave(this@LibraryViewModel, allMediaItems.orEmpty())() }
        loadAlbums(mediaItemsMLD.value.orEmpty(), true)
    }

    /**
     * Re-reads the changed items (renamed, moved, restored or recycled ones) from MediaStore.
     */
    fun reconcileMediaChanges(items: List<MediaItemObj>) {
        refreshRows(items.map { it.id }, items.mapNotNull { it.uri })
    }

    fun refreshMediaUris(uris: List<Uri?>) {
        refreshRows(emptyList(), uris.filterNotNull())
    }

    fun refreshMediaItemIds(ids: List<Long>) {
        refreshRows(ids, emptyList())
    }

    fun refreshSyncedMedia(paths: List<String>, uris: List<Uri>) {
        // Any path forces a full quiet re-index. Without paths, only the given Uris are re-read.
        if (paths.isEmpty()) refreshMediaUris(uris) else refreshMediaItems(false)
    }

    private fun refreshRows(ids: List<Long>, uris: List<Uri>) {
        val known = ids + uris.filter { it.authority == MediaStore.AUTHORITY }.mapNotNull { runCatching { ContentUris.parseId(it) }.getOrNull() }
        if (known.isEmpty()) return
        viewModelScope.launch {
            indexMutex.withLock {
                // Before the first index there is nothing to splice, and the full index will read
                // these rows anyway.
                if (allMediaItems == null) return@launch
                val rows = withContext(Dispatchers.IO) { queryMediaStore(known.distinct()) }
                val current = allMediaItems ?: return@launch
                val stale = known.toHashSet()
                // Every known id is removed, and only rows that still exist and pass the profile
                // filter come back. So deleted rows vanish, and re-read rows land at the end until
                // publish re-sorts them.
                val next = current.filterNot { it.id in stale } + rows
                allMediaItems = next
                withContext(Dispatchers.IO) { ReconciliationNextSave(this@LibraryViewModel, next)() }
            }
            // Publishing and the album rebuild run after the lock is released.
            publishCurrent()
            loadAlbums(mediaItemsMLD.value.orEmpty(), true)
        }
    }

    /**
     * Deletions in a batch hold back the refresh that MediaStore notifications would start; the
     * end of the batch reconciles what changed.
     */
    fun beginKnownDeletionBatch() {
        // Batches may nest. Each begin needs one end or finish.
        deletionBatches++
    }

    suspend fun endKnownDeletionBatch(changedMedia: List<MediaItemObj>) {
        // coerceAtLeast keeps an extra end from driving the counter below zero and blocking
        // refreshes.
        deletionBatches = (deletionBatches - 1).coerceAtLeast(0)
        reconcileMediaChanges(changedMedia)
    }

    fun finishKnownDeletionBatch(ids: List<Long>) {
        deletionBatches = (deletionBatches - 1).coerceAtLeast(0)
        refreshMediaItemIds(ids)
    }

    /**
     * Null rather than an empty list when the granted folders hold no audio.
     */
    fun externalMusicItems(): List<MediaItemObj>? = externalItems.filter { it.isAudio }.takeIf { it.isNotEmpty() }

    fun refreshGrantedFolder(treeUri: Uri) {
        viewModelScope.launch {
            val found = withContext(Dispatchers.IO) { discoverGrantedFolderMedia(this@LibraryViewModel, treeUri) }
            val prefix = treeUri.toString()
            // Items whose Uri starts with the tree Uri are replaced by the fresh results. Other
            // trees' items stay.
            externalItems = externalItems.filterNot { it.uri.toString().startsWith(prefix) } + found
            publishCurrent()
        }
    }

    /**
     * Media files under the granted document trees, found by walking them.
     */
    suspend fun loadExternalFolderMediaItems(trees: List<Uri>): List<MediaItemObj> = withContext(Dispatchers.IO) {
        val items = ArrayList<MediaItemObj>()
        // Recurses into subfolders and extends path with each folder name. For example, root
        // "DCIM" with subfolder "Trip" gives path "DCIM/Trip" and folderName "Trip".
        fun walk(folder: DocumentFile, path: String) {
            folder.listFiles().forEach { file ->
                val name = file.name ?: return@forEach
                if (file.isDirectory) return@forEach walk(file, "$path/$name")
                // Only the MIME major part counts. Unnamed entries and files that are not image,
                // video or audio are skipped.
                val type = when (file.type?.substringBefore('/')) {
                    "image" -> MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    "video" -> MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                    "audio" -> MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
                    else -> return@forEach
                }
                // The id comes from the document Uri, so a file keeps it across walks. Duration is
                // 0, and lastModified milliseconds become seconds for both dates (5250 ms → 5).
                items += MediaItemObj(
                    ExternalDocumentMetadata.stableId(file.uri.toString()), file.uri, name, path.substringAfterLast('/'), path,
                    file.length(), type, file.type, 0L, file.lastModified() / 1000L, file.lastModified() / 1000L
                )
            }
        }
        // The root is named by the tree's display name, or else by the last segment of its Uri.
        trees.forEach { tree -> DocumentFile.fromTreeUri(app, tree)?.let { walk(it, it.name ?: tree.lastPathSegment.orEmpty()) } }
        items
    }
}
