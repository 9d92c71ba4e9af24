/*
 * Shows a list of media items in a RecyclerView, or in a shared host view, as a grid, a list, a
 * folder tree or favorite-collection sections, with native ad rows placed among them. Any change
 * of input calls requestModelUpdate. That call posts a single enqueueModel to the main thread,
 * which packs every layout input into GridOptions. A two-thread pool then builds an immutable
 * GridSnapshot and diffs it against the committed one by row key. The result goes back to the main
 * thread, where it is committed only if no newer request has come in since; every adapter callback
 * reads that committed snapshot. Pin, artwork and arrival listeners update badges or rebind
 * holders in place, and the attach and detach methods register and unregister them in matching
 * pairs.
 */
package app.iso.gk.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.AdapterListUpdateCallback
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.databinding.CardAlbumListBinding
import app.iso.gk.databinding.CardMediaListBinding
import app.iso.gk.databinding.CardPathHeaderBinding
import app.iso.gk.databinding.CardPhotoBinding
import app.iso.gk.databinding.CardVideoBinding
import app.iso.gk.main.App
import app.iso.gk.model.Album
import app.iso.gk.model.FavoriteCollection
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.custom.SquareMediaLayout
import app.iso.gk.ui.mainnavigation.AndroidBrowseRows
import app.iso.gk.ui.mainnavigation.LibraryFragment
import app.iso.gk.ui.viewer.AdPlacement
import app.iso.gk.ui.viewer.GridAdTileSize
import app.iso.gk.ui.viewer.GridNativeAds
import app.iso.gk.ui.viewer.VideoPlayerActivity
import app.iso.gk.ui.viewer.ViewerPaneHost
import app.iso.gk.utils.ArrivalState
import app.iso.gk.utils.CrossAlbumSelection
import app.iso.gk.utils.ExternalStorageColors
import app.iso.gk.utils.GallerySelection
import app.iso.gk.utils.GridAdPositions
import app.iso.gk.utils.KeyedRowDiff
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.LibraryViewType
import app.iso.gk.utils.MediaArrivals
import app.iso.gk.utils.MediaPathTree
import app.iso.gk.utils.MediaSortUtil
import app.iso.gk.utils.MediaSpanLookup
import app.iso.gk.utils.MusicCoverStore
import app.iso.gk.utils.PinStore
import app.iso.gk.utils.SelectionPositionSource
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.StorageLocationBadge
import app.iso.gk.utils.rebuildBrowseRows
import app.iso.gk.utils.visitVisible
import app.iso.gk.viewholder.AlbumListViewHolder
import app.iso.gk.viewholder.MediaListViewHolder
import app.iso.gk.viewholder.PathHeaderViewHolder
import app.iso.gk.viewholder.PhotoViewHolder
import app.iso.gk.viewholder.VideoViewHolder
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.random.Random
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/**
 * albumKey, when given, makes the view type come from the per-album setting instead of the library
 * setting. settingsTarget decides the ad placement, whether ads are allowed and which badges each
 * tile shows.
 */
class LibraryAdapter(
    private val activity: Activity,
    private val showViewerThumbnailStrip: Boolean = false,
    private val settingsTarget: SettingsSortTarget = SettingsSortTarget.LIBRARY,
    private val albumKey: (() -> String)? = null,
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), AndroidBrowseRows,
    SelectionPositionSource {

    private companion object {
        const val VIEW_TYPE_LIST_IMAGE = 100
        const val VIEW_TYPE_LIST_VIDEO = 101
        const val VIEW_TYPE_PATH_HEADER = 102
        const val VIEW_TYPE_COLLECTION_ALBUM = 103
        /**
         * Bind logging covers media indices 0 to 4 and then every 250th index, so long scrolls
         * leave only a sparse trace.
         */
        const val BIND_PROGRESS_INTERVAL = 250
        /**
         * The pool lives in the companion, so every adapter instance shares these two threads;
         * snapshots from different screens can build at the same time.
         */
        val diffExecutor: ExecutorService = Executors.newFixedThreadPool(2)
    }

    init {
        // The first snapshot is built on a background thread, so itemCount starts at 0. This
        // policy makes RecyclerView hold the saved scroll state until rows exist.
        stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
    }

    /**
     * This is the width reported by updateCollectionGeometry. adRowHeight uses it only while a
     * shared host is attached.
     */
    private var sharedWidth = 0

    /**
     * The key is wrapped so that a folder header's identity can never equal a media id (Long) or
     * an album row's string key.
     */
    private data class HeaderKey(val path: String)

    /**
     * In collection mode the same item can appear in two sections, pinned and its own collection.
     * Adding the section keeps the two row keys distinct.
     */
    private data class CollectionMediaKey(val section: String, val id: Long)
    /**
     * Ad rows are keyed by slot, so an ad keeps its identity while the rows around it move.
     */
    private data class AdKey(val slot: Int)

    /**
     * Holds every input besides the item list that affects the rows. Because it is a data class,
     * enqueueModel can skip a rebuild when equality shows nothing changed. In prefix, the first
     * value is a count of leading layout units, the second is the span of each of those units, and
     * the third is the seed given to rebuildBrowseRows.
     */
    private data class GridOptions(
        val type: LibraryViewType,
        val columns: Int,
        val height: Int,
        val ads: Boolean,
        val prefix: Triple<Int, Int, Int>,
        val omitted: Set<Int>,
        val collapsed: Set<String>,
        val collections: List<FavoriteCollection>?,
        val hideEmpty: Boolean,
        val collectionIds: Set<Long>?,
        val pinned: List<String>,
        val collectionAlbums: Map<String, List<Album>>,
    )

    /**
     * items is the submitted list. sources holds the grouped rows. viewerItems is the order handed
     * to the viewer. adapterPositions maps an item index to the source index of its first visible
     * Media row, or -1. positions maps display rows to sources or ad slots.
     */
    private data class GridSnapshot(
        val items: List<MediaItemObj>,
        val options: GridOptions,
        val grouped: Boolean,
        val sources: List<PathRow>,
        val viewerItems: List<MediaItemObj>,
        val adapterPositions: IntArray,
        val positions: GridAdPositions,
        val tree: MediaPathTree?,
        val headings: List<SectionHeading> = emptyList()
    ) {
        /**
         * When ungrouped, the row identity is the media id. When grouped, it depends on the row
         * kind: headers use HeaderKey, albums use "section:album:key", and media use the id or a
         * CollectionMediaKey.
         */
        fun key(source: Int): Any = if (!grouped) {
            items[source].id
        } else when (val row = sources[source]) {
            is PathRow.Header -> HeaderKey(row.pathKey)
            is PathRow.AlbumRow -> "${row.section}:album:${MediaSortUtil.getAlbumKey(row.album)}"
            is PathRow.Media -> {
                // Folder grouping leaves sectionKey empty because each item appears only once
                // there, so its plain id is unique.
                if (row.sectionKey.isEmpty()) items[row.mediaListIndex].id
                else CollectionMediaKey(
                    row.sectionKey,
                    items[row.mediaListIndex].id
                )
            }
        }

        /**
         * The display position is resolved through GridAdPositions first. A row with slot >= 0 is
         * an ad; any other row defers to key() on its source.
         */
        fun rowKey(position: Int): Any {
            val row = positions.rows[position]
            return when {
                row.slot >= 0 -> AdKey(row.slot)
                else -> key(row.source)
            }
        }

        /**
         * Returns null for ad rows, where source is below 0, and for header or album rows in
         * grouped mode.
         */
        fun media(position: Int): MediaItemObj? {
            val source = positions.source(position)
            if (source < 0) return null
            return if (grouped) (sources.getOrNull(source) as? PathRow.Media)?.let {
                items.getOrNull(
                    it.mediaListIndex
                )
            } else items.getOrNull(source)
        }

        /**
         * In grid mode the MediaStore media type itself is the view type. In list mode it becomes
         * 100 for video and 101... no: 101 for video and 100 for everything else. A row without
         * media counts as an image.
         */
        fun viewType(position: Int): Int {
            val source = positions.source(position)
            // Ad rows use a view type outside the media and list ranges.
            if (source < 0) return 192841
            if (grouped && sources.getOrNull(source) is PathRow.AlbumRow) return VIEW_TYPE_COLLECTION_ALBUM
            if (grouped && sources.getOrNull(source) is PathRow.Header) return VIEW_TYPE_PATH_HEADER
            // Example: a video row gives VIEW_TYPE_LIST_VIDEO (101) in LIST mode and
            // MEDIA_TYPE_VIDEO in any other mode. onCreateViewHolder turns the latter into a
            // VideoViewHolder.
            return (media(position)?.mediaType ?: MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
                .let { if (options.type == LibraryViewType.LIST) if (it == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) VIEW_TYPE_LIST_VIDEO else VIEW_TYPE_LIST_IMAGE else it }
        }
    }

    private sealed interface PathRow {
        /**
         * count is the number shown on the header and is kept even while collapsed. Only folder
         * grouping sets depth and fullPath. Collection headers leave fullPath null, and the
         * long-press check in onBindViewHolder relies on that.
         */
        data class Header(
            val pathKey: String,
            val name: String,
            val count: Int,
            val collapsed: Boolean,
            val depth: Int = 0,
            val fullPath: String? = null,
        ) : PathRow
        data class AlbumRow(val section: String, val album: Album) : PathRow
        /**
         * mediaListIndex indexes the snapshot's items. groupedIndex indexes viewerItems, which is
         * the list the viewer opens.
         */
        data class Media(val mediaListIndex: Int, val groupedIndex: Int, val sectionKey: String = "") :
            PathRow
    }

    /**
     * position is the display position of the header row. sectionAtAdapterPosition binary-searches
     * these headings, so they must stay in ascending position order.
     */
    data class SectionHeading(
        val key: String,
        val name: String,
        val count: Int,
        val position: Int
    )

    /**
     * Used only to log when the submitted size changes. Starting at -1 makes the first submit
     * always log.
     */
    private var lastSubmittedSize = -1
    /**
     * Drives the heart indicator. It also stops the pinned badge on favorites, and it is applied
     * in place without rebuilding rows.
     */
    private var favoriteIds: Set<Long> = emptySet()

    /**
     * This is the content check KeyedRowDiff runs on rows whose keys match; false makes the row
     * rebind. Span and view type are compared first. Ad rows compare only geometry, headers
     * compare the whole Header, and album rows compare the data class. Crossing between 2 or fewer
     * and 3 or more columns counts as changed for every non-header row.
     */
    private fun sameRowContents(old: GridSnapshot, a: Int, next: GridSnapshot, b: Int): Boolean {
        val x = old.positions.rows[a]; val y = next.positions.rows[b]
        if (x.span != y.span || old.viewType(a) != next.viewType(b)) return false
        if (x.slot >= 0) return old.options.columns == next.options.columns && old.options.height == next.options.height && old.options.type == next.options.type
        val headerX = if (old.grouped) old.sources.getOrNull(x.source) as? PathRow.Header else null
        val headerY = if (next.grouped) next.sources.getOrNull(y.source) as? PathRow.Header else null
        if (headerX != null || headerY != null) return headerX == headerY
        if ((old.options.columns <= 2) != (next.options.columns <= 2)) return false
        val albumX = old.sources.getOrNull(x.source) as? PathRow.AlbumRow
        val albumY = next.sources.getOrNull(y.source) as? PathRow.AlbumRow
        if (albumX != null || albumY != null) return albumX == albumY
        // Both rows are media rows at this point, because ad, header and album rows have already
        // returned.
        val m = old.media(a)!!; val n = next.media(b)!!
        // In grid mode image and video tiles ignore the name. List rows also compare every text
        // field the list card shows.
        return m.uri == n.uri && m.dateModified == n.dateModified && m.mediaType == n.mediaType &&
            m.mimeType == n.mimeType && m.duration == n.duration && m.folderPath == n.folderPath &&
            m.isPdf == n.isPdf && m.isAudio == n.isAudio &&
            (m.isImage || m.isVideo || (m.nameRaw == n.nameRaw && m.name == n.name)) &&
            (next.options.type != LibraryViewType.LIST || (
                m.nameRaw == n.nameRaw && m.name == n.name && m.folderName == n.folderName &&
                    m.size == n.size && m.dateAdded == n.dateAdded))
    }

    /**
     * Decides whether next differs from old by only a few insertions and deletions. It walks both
     * id lists, looks ahead up to 32 places on each side, and gives up after 64 skipped items.
     * Example: old [1,2,3] and new [1,9,2,3] differ at i=1, j=1. new[2] matches old[1], so j moves
     * one step and edits becomes 1. The rest then matches and the result is true.
     */
    private fun sparseMediaEdits(old: List<MediaItemObj>, next: List<MediaItemObj>): Boolean {
        if (old === next) return true
        var i = 0
        var j = 0
        var edits = 0
        while (i < old.size && j < next.size) {
            if (old[i].id == next[j].id) { i++; j++; continue }
            var oldAhead = -1
            var newAhead = -1
            var distance = 1
            // The lookahead stops at the first distance where either side matches. If both match
            // at the same distance, skipping old items wins.
            while (distance < 33 && oldAhead < 0 && newAhead < 0) {
                if (i + distance < old.size && old[i + distance].id == next[j].id) oldAhead = distance
                if (j + distance < next.size && old[i].id == next[j + distance].id) newAhead = distance
                distance++
            }
            when {
                // If neither list finds the other's item within 32 places, the change counts as a
                // reorder rather than sparse edits.
                oldAhead < 0 && newAhead < 0 -> return false
                oldAhead >= 0 && (newAhead < 0 || oldAhead <= newAhead) -> { i += oldAhead; edits += oldAhead }
                else -> { j += newAhead; edits += newAhead }
            }
            if (edits > 64) return false
        }
        // && binds tighter than ||. Once every old item is matched, the result is true regardless
        // of trailing new items. Otherwise the skips so far plus both unmatched tails must total
        // 64 or less.
        return i == old.size && j <= next.size || edits + (old.size - i) + (next.size - j) <= 64
    }
    var launchViewer: ((Intent) -> Unit)? = null
    /**
     * A var named launchViewer already generates a JVM setter with this signature, so the JvmName
     * avoids the clash. When the var is null, openMediaViewer falls back to startActivity.
     */
    @JvmName("applyLaunchViewer") fun setLaunchViewer(launch: ((Intent) -> Unit)?) { launchViewer = launch }
    /**
     * Picker mode: while this is set, taps and long presses hand the item to the callback instead
     * of selecting it, and adsEnabled turns off. That is why a change forces a rebuild.
     */
    var onPickMedia: ((MediaItemObj) -> Unit)? = null
        set(value) {
            if (field == value) return
            field = value
            requestModelUpdate(true)
        }
    private var committed: GridSnapshot? = null
    var selection: GallerySelection? = null
    /**
     * This is the column count used when the RecyclerView has no GridLayoutManager. A value below
     * 1 is stored as 1.
     */
    var span: Int = 3
        set(value) {
            if (field == value) return
            field = value.coerceAtLeast(1)
            requestModelUpdate(true)
        }
    private var attachedRecyclerView: RecyclerView? = null
    /**
     * Kept separately from attachedRecyclerView so the artwork listener can still find on-screen
     * holders.
     */
    private var artworkRecycler: RecyclerView? = null
    private var sharedHost: View? = null
    /**
     * Holds holders bound while a shared host is attached, each with its bind position and row
     * identity, so positionOf can find the row again after rows move. Weak keys let dropped
     * holders go.
     */
    private val sharedHolders = WeakHashMap<RecyclerView.ViewHolder, Pair<Int, Any>>()
    private val arrivals = MediaArrivals.get(activity)
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile
    private var modelGeneration = 0
    /**
     * Used before the first commit, so itemCount is 0 and no holders are asked for.
     */
    private val emptyPositions = GridAdPositions()
    var viewTypeOverride: LibraryViewType? = null
    /**
     * A Compose state that goes up on each commit, so Compose readers of the collection recompose.
     */
    override var collectionRevision: Int by mutableIntStateOf(0)
        private set
    /**
     * Counts display rows, including headers, album rows and ads. collectionContentCount counts
     * only media items.
     */
    override val collectionCount: Int get() = itemCount
    override val collectionContentCount: Int get() = currentList.size
    internal val displayColumns: Int get() = currentOptions?.columns ?: span
    /**
     * When false, taps do nothing and long presses are consumed without any action.
     */
    internal var collectionInteractive = true
    private val pinPrefs = activity.getSharedPreferences("ordered_pins", Context.MODE_PRIVATE)
    private var pinnedOrder = PinStore.media(activity)
    private var pinnedMedia: Set<String> = pinnedOrder.toSet()
    /**
     * Reacts only to the "media" key. The pinned order affects layout only through the
     * system:pinned collection section, so a rebuild happens only when collections are set. Badges
     * are refreshed either way.
     */
    private val pinListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key != null && key == "media") {
            pinnedOrder = PinStore.media(activity)
            pinnedMedia = pinnedOrder.toSet()
            if (favoriteCollections != null) requestModelUpdate(true)
            refreshBadges()
        }
    }
    /**
     * The changed preference key is compared with each bound item's URI string, and only matching
     * holders are rebound. It runs two passes, one over shared-host holders and one over the
     * attached recycler's children, each posted to that view's thread.
     */
    private val artworkListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        sharedHost?.post { sharedHolders.keys.toList().forEach { holder ->
            val position = positionOf(holder)
            if (getMediaForAdapterPosition(position)?.uri?.toString() == key) onBindViewHolder(holder, position)
        } }
        artworkRecycler?.post {
            val recycler = artworkRecycler ?: return@post
            for (i in 0 until recycler.childCount) recycler.getChildViewHolder(recycler.getChildAt(i))?.let { holder ->
                val position = positionOf(holder)
                if (position != RecyclerView.NO_POSITION && getMediaForAdapterPosition(position)?.uri?.toString() == key)
                    onBindViewHolder(holder, position)
            }
        }
    }
    private val arrivalObserver = Observer<Long> { refreshBadges() }
    /**
     * requestedItems is the latest submitted list. The two lastRequested fields hold the inputs of
     * the last build that was started. Setting lastRequestedOptions to null makes the next
     * enqueueModel rebuild even if the inputs look the same.
     */
    private var requestedItems: List<MediaItemObj> = emptyList()
    private var lastRequestedItems: List<MediaItemObj>? = null
    private var lastRequestedOptions: GridOptions? = null
    /**
     * The callback schedules a model update; ad state such as gridAds.omitted is part of
     * GridOptions.
     */
    private val gridAds: GridNativeAds = GridNativeAds(activity, AdPlacement.forTarget(settingsTarget)) {
        requestModelUpdate()
    }
    var adPrefix: (() -> Triple<Int, Int, Int>)? = null
    /**
     * A seed chosen per adapter instance. It is used as the prefix seed when no adPrefix is
     * supplied.
     */
    private val adSeed = Random.nextInt()
    /**
     * Every layout change schedules an update. enqueueModel returns early unless the column count
     * or row height actually changed the options.
     */
    private val adLayoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
        requestModelUpdate()
    }
    private val updateModel = Runnable { enqueueModel() }
    /**
     * Removing before posting merges several calls in one main-loop pass into one enqueueModel.
     * invalidatePending drops any build in progress and clears lastRequestedOptions, so the next
     * run cannot skip.
     */
    private fun requestModelUpdate(invalidatePending: Boolean = false) {
        if (invalidatePending) {
            modelGeneration++
            lastRequestedOptions = null
        }
        mainHandler.removeCallbacks(updateModel)
        mainHandler.post(updateModel)
    }
    /**
     * Runs on the main thread. It reads all mutable state there and copies the sets, so the
     * background build only sees immutable inputs.
     */
    private fun enqueueModel() {
        val prefix = adPrefix?.invoke() ?: Triple(0, 1, adSeed)
        val options = GridOptions(
            viewTypeOverride ?: if (albumKey != null) SettingsSharedPrefs.getAlbumViewType(albumKey(), activity) else SettingsSharedPrefs.getLibraryViewType(settingsTarget, activity),
            adColumns, adRowHeight, adsEnabled, prefix, gridAds.omitted.toSet(), collapsedPaths.toSet(),
            favoriteCollections, hideEmptyFavoriteCollections, collectionFavoriteIds, pinnedOrder,
            collectionAlbums
        )
        val source = requestedItems
        // Items are compared by identity. A new list instance with equal contents still rebuilds;
        // the same instance with equal options does not.
        if (lastRequestedItems === source && lastRequestedOptions == options) return
        lastRequestedItems = source
        lastRequestedOptions = options
        val generation = ++modelGeneration
        val old = committed
        // Staleness is checked before the build, after it, and through the cancel predicate given
        // to the diff, so superseded work stops early. A CancellationException from this work is
        // swallowed.
        diffExecutor.execute { try { if (generation != modelGeneration) return@execute
            val snapshot = buildSnapshot(source, options, old)
            if (generation != modelGeneration) return@execute
            // With no committed snapshot the old row count is 0, so the old-side lambdas and their
            // !! are never called.
            val diff = KeyedRowDiff.calculate(
                old?.positions?.rows?.size ?: 0,
                snapshot.positions.rows.size,
                { old!!.rowKey(it) },
                snapshot::rowKey,
                { oldPosition, newPosition ->
                    sameRowContents(old!!, oldPosition, snapshot, newPosition)
                },
            ) { generation != modelGeneration }
            mainHandler.post {
                // Checked again because a newer request can arrive while this runnable waits in
                // the queue.
                if (generation != modelGeneration) return@post
                committed = snapshot
                collectionRevision++
                val tree = snapshot.tree
                // Removes collapsed folders that no longer exist. If anything was removed,
                // lastRequestedOptions is updated to match, so the next identical request does not
                // rebuild just for the pruned set.
                if (tree != null && collapsedPaths.retainAll(tree.keys))
                    lastRequestedOptions = options.copy(collapsed = collapsedPaths.toSet())
                (attachedRecyclerView?.layoutManager as? GridLayoutManager)?.spanSizeLookup?.apply {
                    invalidateSpanIndexCache(); invalidateSpanGroupIndexCache()
                }
                LibraryDebugLog.mark(activity, "adapter.rows.commit", "target=$settingsTarget old=${old?.items?.size ?: 0} new=${source.size} remove=${diff.removed.sumOf { it.count }} insert=${diff.inserted.sumOf { it.count }} change=${diff.changed.sumOf { it.count }}")
                // Dispatched after committed is replaced, so the RecyclerView callbacks this
                // triggers already read the new rows.
                diff.dispatch(AdapterListUpdateCallback(this@LibraryAdapter))
            }
        } catch (_: CancellationException) {} }
    }
    private var collectionAlbums: Map<String, List<Album>> = emptyMap()
    var onCollectionToggle: ((String, Boolean) -> Unit)? = null
    var onCollectionManage: ((String) -> Unit)? = null
    var onCollectionAlbumOpen: ((Album) -> Unit)? = null
    /**
     * Each album list is copied with toList, so later changes to the caller's lists cannot change
     * the options built from it.
     */
    fun setCollectionAlbums(albums: Map<String, List<Album>>) {
        if (collectionAlbums == albums) return
        collectionAlbums = albums.mapValues { it.value.toList() }
        requestModelUpdate(true)
    }
    private val adPositions get() = committed?.positions ?: emptyPositions
    private val displayRows get() = adPositions.rows
    override fun displayRows() = displayRows
    override fun displayIdentity(position: Int): Any? = committed?.takeIf { position in it.positions.rows.indices }?.rowKey(position)
    /**
     * A linear scan over every display row; returns NO_POSITION when nothing matches or nothing is
     * committed.
     */
    fun positionForDisplayIdentity(key: Any): Int = committed?.let { snapshot -> snapshot.positions.rows.indices.firstOrNull { snapshot.rowKey(it) == key } } ?: RecyclerView.NO_POSITION
    private val pathRows get() = committed?.sources ?: emptyList()
    private val pathGrouped get() = committed?.grouped == true
    private val groupedMedia get() = committed?.viewerItems ?: emptyList()
    private val currentOptions get() = committed?.options
    val currentList: List<MediaItemObj> get() = committed?.items ?: emptyList()
    /**
     * Ads appear only outside picker mode and only for the library, opened-album, favorites and
     * recycle-bin targets.
     */
    private val adsEnabled get() = gridAds.enabled && onPickMedia == null && settingsTarget in listOf(SettingsSortTarget.LIBRARY, SettingsSortTarget.OPENED_ALBUM, SettingsSortTarget.FAVORITES, SettingsSortTarget.RECYCLE_BIN)
    private val adColumns get() = (attachedRecyclerView?.layoutManager as? GridLayoutManager)?.spanCount ?: span
    /**
     * The available width is divided by the columns, then 2dp (density truncated to an int) is
     * subtracted, with a minimum of 1. Example: 1080 px over 3 columns at density 2.75 gives 360 -
     * 2*2 = 356.
     */
    private val adRowHeight get() = ((sharedHost?.let { sharedWidth } ?: attachedRecyclerView?.width?.minus(attachedRecyclerView?.paddingLeft ?: 0)?.minus(attachedRecyclerView?.paddingRight ?: 0) ?: 0) / adColumns - activity.resources.displayMetrics.density.toInt() * 2).coerceAtLeast(1)
    val sectionHeadings: List<SectionHeading> get() = committed?.headings ?: emptyList()
    /**
     * binarySearch gives -(insertion point) - 1 when there is no exact match, so -index - 2 is the
     * last heading at or before the position. Example: with headings at 0, 10 and 25, position 12
     * gives -3 and then index 1, the heading at 10. A position before the first heading gives
     * null.
     */
    fun sectionAtAdapterPosition(position: Int): SectionHeading? {
        if (position < 0) return null
        val headings = sectionHeadings
        val index = headings.binarySearch { it.position.compareTo(position) }
        return headings.getOrNull(if (index >= 0) index else -index - 2)
    }

    /**
     * The ad sentinel is checked first. Images, audio and typeless media share the photo card, and
     * an unknown type throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 192841) return gridAds.create(parent)
        return when (viewType) {
            MediaStore.Files.FileColumns.MEDIA_TYPE_NONE,
            MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,
            MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO -> PhotoViewHolder(CardPhotoBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO -> VideoViewHolder(CardVideoBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            VIEW_TYPE_LIST_IMAGE, VIEW_TYPE_LIST_VIDEO -> MediaListViewHolder(CardMediaListBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            VIEW_TYPE_PATH_HEADER -> PathHeaderViewHolder(CardPathHeaderBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            VIEW_TYPE_COLLECTION_ALBUM -> AlbumListViewHolder(CardAlbumListBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            else -> throw IllegalArgumentException("Invalid view type section: ${javaClass.name}")
        }
    }

    /**
     * Shared-host mode registers the same listeners as onAttachedToRecyclerView. detachCollection
     * must be called to unregister them.
     */
    internal fun attachCollection(host: View) {
        sharedHost = host
        pinnedOrder = PinStore.media(activity)
        pinnedMedia = pinnedOrder.toSet()
        pinPrefs.registerOnSharedPreferenceChangeListener(pinListener)
        arrivals.changes.observeForever(arrivalObserver)
        MusicCoverStore.prefs(activity).registerOnSharedPreferenceChangeListener(artworkListener)
        lastRequestedOptions = null
        requestModelUpdate()
    }
    /**
     * The span setter already schedules an invalidating update when the column count changes. The
     * extra request is merged with it in the same main-loop pass.
     */
    internal fun updateCollectionGeometry(width: Int, columns: Int) { sharedWidth = width; span = columns; requestModelUpdate() }
    /**
     * Raising the generation throws away any build still in progress. Shared holders are cleared
     * and interaction is turned back on for the next attach.
     */
    internal fun detachCollection() {
        MusicCoverStore.prefs(activity).unregisterOnSharedPreferenceChangeListener(artworkListener)
        arrivals.changes.removeObserver(arrivalObserver)
        pinPrefs.unregisterOnSharedPreferenceChangeListener(pinListener)
        mainHandler.removeCallbacks(updateModel)
        modelGeneration++
        sharedHost = null
        sharedHolders.clear()
        collectionInteractive = true
        releaseNativeAds()
    }
    /**
     * List mode with fewer than 3 columns uses the fixed tile size. Otherwise the committed row
     * height is used, or the live adRowHeight before the first commit.
     */
    override fun collectionHeight(position: Int): Int {
        val options = currentOptions ?: return adRowHeight
        return if (options.type == LibraryViewType.LIST && options.columns < 3)
            GridAdTileSize.pixels(activity)
        else options.height
    }
    /**
     * A stored position is still valid if the row there has the same identity. Otherwise the
     * identity is searched for across all rows. Holders bound without a shared host use
     * bindingAdapterPosition.
     */
    private fun positionOf(holder: RecyclerView.ViewHolder): Int {
        val stored = sharedHolders[holder] ?: return holder.bindingAdapterPosition
        val (position, key) = stored
        return if (displayIdentity(position) == key) position else positionForDisplayIdentity(key)
    }
    /**
     * Updates the selection, heart and badges without a full rebind. Non-media rows are left
     * alone.
     */
    override fun updateCollectionSelection(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getMediaForAdapterPosition(position) ?: return
        bindSelectionState(holder, item.id.toString())
        when (holder) {
            is PhotoViewHolder -> holder.showFavoriteIndicator(favoriteIds.contains(item.id))
            is VideoViewHolder -> holder.showFavoriteIndicator(favoriteIds.contains(item.id))
            is MediaListViewHolder -> holder.showFavoriteIndicator(favoriteIds.contains(item.id))
        }
        bindBadges(holder, item)
    }
    private fun refreshSharedHolders() {
        sharedHolders.keys.toList().forEach { updateCollectionSelection(it, positionOf(it)) }
    }
    private fun refreshBadges() {
        refreshSharedHolders()
        attachedRecyclerView?.let { recycler -> for (i in 0 until recycler.childCount)
            recycler.getChildViewHolder(recycler.getChildAt(i))?.let { holder ->
                getMediaForAdapterPosition(positionOf(holder))?.let { bindBadges(holder, it) }
            }
        }
    }
    /**
     * The storage color badge is always bound; the three flags then depend on the target.
     */
    private fun bindBadges(holder: RecyclerView.ViewHolder, item: MediaItemObj) {
        val sd = when (holder) {
            is PhotoViewHolder -> holder.binding.sdBadge
            is VideoViewHolder -> holder.binding.sdBadge
            is MediaListViewHolder -> holder.binding.sdBadge
            else -> null
        }
        // sdCard needs the library, opened-album or recycle-bin target and an SD path. fresh needs
        // the library or opened-album target and a new arrival. pinned needs one of those four
        // targets, an item not in favoriteIds and a pinned identity.
        ExternalStorageColors.bind(sd, item.folderPath, StorageLocationBadge.mediaPath(item)); val library = settingsTarget == SettingsSortTarget.LIBRARY; val sdCard = (library || settingsTarget == SettingsSortTarget.OPENED_ALBUM || settingsTarget == SettingsSortTarget.RECYCLE_BIN) && ArrivalState.isSdPath(item.folderPath); val fresh = (library || settingsTarget == SettingsSortTarget.OPENED_ALBUM) && arrivals.isNew(item); val pinned = (settingsTarget == SettingsSortTarget.RECYCLE_BIN || library || settingsTarget == SettingsSortTarget.OPENED_ALBUM || settingsTarget == SettingsSortTarget.FAVORITES) && item.id !in favoriteIds && MediaArrivals.identity(item) in pinnedMedia
        when (holder) {
            is PhotoViewHolder -> holder.showMediaBadges(sdCard, fresh, pinned)
            is VideoViewHolder -> holder.showMediaBadges(sdCard, fresh, pinned)
            is MediaListViewHolder -> holder.showMediaBadges(sdCard, fresh, pinned)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Records the position and identity at bind time so later clicks can find the row again
        // through positionOf.
        if (sharedHost != null) displayIdentity(position)?.let { sharedHolders[holder] = position to it }
        if (holder is GridNativeAds.Holder) {
            // Ads fill the cell unless the list has fewer than 3 columns. With 3 or more columns,
            // a row spanning 2 gets the wide ad form.
            val fill = adColumns >= 3 || currentOptions?.type != LibraryViewType.LIST
            return gridAds.bind(
                holder, displayRows[position].slot, fill, adRowHeight, fill, adColumns >= 3 && displayRows[position].span == 2,
            )
        }
        if (holder is AlbumListViewHolder) {
            val album = pathRows.getOrNull(sourcePosition(position)) as? PathRow.AlbumRow ?: return
            // The section key chooses the marker: system:pinned shows the pin and system:albums
            // shows the favorite mark.
            holder.bind(album.album, false); holder.showPinned(album.section == "system:pinned"); holder.showFavorite(album.section == "system:albums"); holder.showSelectionCircle(false, false)
            holder.itemView.setOnClickListener { if (collectionInteractive) onCollectionAlbumOpen?.invoke(album.album) }
            holder.setOnExpandViewerClick { if (collectionInteractive) onCollectionAlbumOpen?.invoke(album.album) }
            return
        }
        if (holder is PathHeaderViewHolder) {
            val header = pathRows.getOrNull(sourcePosition(position)) as? PathRow.Header ?: return
            holder.bind(header.name, header.count, header.collapsed, header.depth, header.fullPath) { if (collectionInteractive) togglePathCollapsed(header.pathKey) }
            // Only collection headers can be managed by long press: they have no fullPath, have a
            // non-empty key and favorite collections are set. Otherwise the long press is not
            // consumed.
            holder.itemView.setOnLongClickListener { if (collectionInteractive && favoriteCollections != null && header.fullPath == null && header.pathKey.isNotEmpty()) { onCollectionManage?.invoke(header.pathKey); true } else false }
            return
        }

        (holder.itemView as? SquareMediaLayout)?.let { GridAdTileSize.apply(it, false) }
        val item = getMediaForAdapterPosition(position) ?: return
        val mediaId = item.id.toString(); val mediaIndex = getMediaIndex(position)
        // Logs the first five media rows and then every 250th, to trace bind progress without
        // logging every row.
        if (mediaIndex < 5 || mediaIndex % BIND_PROGRESS_INTERVAL == 0) LibraryDebugLog.mark(activity, "adapter.bind", "adapterPos=$position mediaIndex=$mediaIndex id=${item.id} type=${item.mediaType} list=${currentList.size}")
        when (holder) {
            is PhotoViewHolder -> {
                holder.setThumbnail(item)
                holder.showFavoriteIndicator(favoriteIds.contains(item.id))
                holder.setMediaId(mediaId)
            }
            is VideoViewHolder -> {
                holder.setThumbnail(item)
                holder.setDuration(item.duration)
                holder.showFavoriteIndicator(favoriteIds.contains(item.id))
                holder.setMediaId(mediaId)
            }
            is MediaListViewHolder -> holder.bind(item, selection?.isSelected(mediaId) == true, favoriteIds.contains(item.id))
        }
        bindBadges(holder, item)
        bindSelectionState(holder, mediaId)
        // Listeners look the item up again through positionOf at click time, because rows may have
        // moved since this bind.
        holder.itemView.setOnLongClickListener {
            if (!collectionInteractive) return@setOnLongClickListener true
            getMediaForAdapterPosition(positionOf(holder))?.let { item -> onPickMedia?.invoke(item) ?: selection?.startRange(item.id.toString()) }
            true
        }
        val toggleSelection = {
            if (collectionInteractive) getMediaForAdapterPosition(positionOf(holder))?.let { item -> onPickMedia?.invoke(item) ?: selection?.toggle(item.id.toString()) }
            Unit
        }
        when (holder) {
            is PhotoViewHolder -> holder.setOnSelectionCircleClick(toggleSelection)
            is VideoViewHolder -> holder.setOnSelectionCircleClick(toggleSelection)
            is MediaListViewHolder -> holder.setOnSelectionCircleClick(toggleSelection)
        }
        val openExpandedViewer = { openMediaViewer(positionOf(holder)) }
        when (holder) {
            is PhotoViewHolder -> holder.setOnExpandViewerClick(openExpandedViewer)
            is VideoViewHolder -> holder.setOnExpandViewerClick(openExpandedViewer)
            is MediaListViewHolder -> holder.setOnExpandViewerClick(openExpandedViewer)
        }
        // In picker mode, or with no multi-select active, a tap opens the viewer (in picker mode
        // that hands over the item). During multi-select, the tapped id and every media id in
        // display order go to selectRange.
        holder.itemView.setOnClickListener {
            if (!collectionInteractive) return@setOnClickListener
            val pickMedia = onPickMedia
            if (pickMedia != null || !shouldShowExpandViewerButton()) {
                openMediaViewer(positionOf(holder))
            } else {
                val currentItem = getMediaForAdapterPosition(positionOf(holder)) ?: return@setOnClickListener
                selection?.selectRange(currentItem.id.toString(), (0 until itemCount).mapNotNull { position ->
                    getMediaForAdapterPosition(position)?.id?.toString()
                })
            }
        }
    }
    /**
     * The header type is only a fallback before the first commit, when itemCount is 0.
     */
    override fun getItemViewType(position: Int): Int = committed?.viewType(position) ?: VIEW_TYPE_PATH_HEADER
    override fun getItemCount(): Int = displayRows.size
    /**
     * Runs on the diff thread, so it must use only its arguments. previous lets it reuse the
     * folder tree and keep ad anchors.
     */
    private fun buildSnapshot(items: List<MediaItemObj>, options: GridOptions, previous: GridSnapshot?): GridSnapshot {
        val sources = ArrayList<PathRow>(); val headers = ArrayList<Pair<Int, PathRow.Header>>(); var adapterPositions = intArrayOf(); var viewerItems = items
        // Rows are grouped when favorite collections are set or the view type is PATH.
        val grouped = options.collections != null || options.type == LibraryViewType.PATH
        var tree: MediaPathTree? = null
        if (options.collections != null) {
            // collectionIds, when not null, limits which items can fill sections.
            val order = options.collections.map { it.id }.toSet(); val eligible = items.indices.filter { options.collectionIds == null || options.collectionIds.contains(items[it].id) }
            // Audio goes to system:music when that collection exists. Other items go to their
            // favorite collection if it is listed, and otherwise to "", which no section shows.
            val bySection = eligible.groupBy { if (order.contains("system:music") && items[it].isAudio) "system:music" else items[it].favoriteCollectionId.takeIf { id -> order.contains(id) } ?: "" }
            val mediaList = ArrayList<MediaItemObj>(); val positionByIndex = IntArray(items.size) { -1 }
            // The viewer list is made of each non-pinned collection's items in collection order,
            // followed by every item not yet placed, so it holds all items. positionByIndex maps
            // an item index to its viewer index.
            options.collections.filterNot { it.id == "system:pinned" }.forEach { collection -> bySection[collection.id].orEmpty().forEach { index -> positionByIndex[index] = mediaList.size; mediaList.add(items[index]) } }
            items.indices.forEach { index -> if (positionByIndex[index] < 0) { positionByIndex[index] = mediaList.size; mediaList.add(items[index]) } }
            adapterPositions = IntArray(items.size) { -1 }
            val pinnedRank = options.pinned.withIndex().associate { it.value to it.index }
            for (collection in options.collections) {
                // The pinned section holds pinned items in pin order. Audio is left out when a
                // music section exists, unless collectionIds excludes that item.
                val pathFiles = if (collection.id == "system:pinned") items.indices.filter { MediaArrivals.identity(items[it]) in pinnedRank && (!order.contains("system:music") || !items[it].isAudio || options.collectionIds?.contains(items[it].id) == false) }.sortedBy { pinnedRank[MediaArrivals.identity(items[it])] ?: 0 } else bySection[collection.id].orEmpty()
                val albums = options.collectionAlbums[collection.id].orEmpty()
                // A section is shown when it has files or albums. An empty one is shown only when
                // hideEmpty is off and it is not system:albums.
                if ((!options.hideEmpty && collection.id != "system:albums") || pathFiles.isNotEmpty() || albums.isNotEmpty()) {
                    addHeading(headers, sources, PathRow.Header(collection.id, collection.name, pathFiles.size + albums.size, collection.collapsed))
                    if (!collection.collapsed) albums.forEach { sources += PathRow.AlbumRow(collection.id, it) }
                    // adapterPositions keeps the first section an item appears in, since a pinned
                    // item can appear twice.
                    if (!collection.collapsed) pathFiles.forEach { index -> if (adapterPositions[index] < 0) adapterPositions[index] = sources.size; sources += PathRow.Media(index, positionByIndex[index], collection.id) }
                }
            }
            viewerItems = mediaList
        } else if (grouped) {
            // The folder tree is reused when the list instance is the same. The folder key falls
            // back to folderName and then "Unknown".
            tree = previous?.takeIf { it.items === items }?.tree ?: MediaPathTree(items.map { it.folderPath ?: it.folderName ?: "Unknown" }); val currentTree = tree!!
            viewerItems = if (previous != null && previous.items === items && previous.tree === currentTree) previous.viewerItems else currentTree.mediaOrder.map { items[it] }
            adapterPositions = IntArray(items.size) { -1 }
            // Only folders that are not collapsed contribute media rows; collapsed folders still
            // add their header.
            visitVisible(currentTree, options.collapsed, { folder, collapsed -> addHeading(headers, sources, PathRow.Header(folder.path, folder.name, folder.totalMedia, collapsed, folder.depth, folder.path)) }) { index ->
                adapterPositions[index] = sources.size; sources += PathRow.Media(index, currentTree.viewerIndex[index])
            }
        }
        val positions = GridAdPositions(); val list = options.type == LibraryViewType.LIST
        val mediaUnits = if (grouped) sources.size else items.size
        val terminalUnits = mediaUnits + options.prefix.first
        // Ads are allowed only with 2 or fewer columns or rows at least 48dp tall. Example: 120 px
        // rows at density 3 are 40dp, so a 3-column grid gets no ads. Prefix units take
        // prefix.second columns. Media tiles in grid mode take 1 column, and every other row takes
        // the full width.
        positions.rebuildBrowseRows(terminalUnits, options.columns, options.prefix.third, options.ads && (options.columns <= 2 || options.height / activity.resources.displayMetrics.density >= 48f), options.omitted, list) { index ->
            when { index < options.prefix.first -> options.prefix.second; !list && !grouped -> 1; !list && sources.getOrNull(index - options.prefix.first).let { it !is PathRow.Header && it !is PathRow.AlbumRow } -> 1; else -> options.columns }
        }
        // The prefix only shifts where rows and ads fall; it is removed so source indices line up
        // with items or sources again.
        positions.removeSourcePrefix(options.prefix.first)
        val next = GridSnapshot(items, options, grouped, sources, viewerItems, adapterPositions, positions, tree)
        // Anchors are kept only when the type, columns, prefix and collection mode are unchanged
        // and the media edits are sparse, so ads stay near the same content.
        val retained = previous != null && previous.options.type == options.type && previous.options.columns == options.columns && previous.options.prefix == options.prefix && (previous.options.collections != null) == (options.collections != null)
        if (previous != null && retained && sparseMediaEdits(previous.items, items)) positions.retainAnchors(previous.positions.rows, { previous.key(it) }, next::key)
        // Computed after retainAnchors because keeping anchors can move positions. Headers with no
        // display position are dropped.
        val boundaries = headers.mapNotNull { (source, header) -> positions.position(source).takeIf { it >= 0 }?.let { SectionHeading(header.pathKey, header.name, header.count, it) } }
        return next.copy(headings = boundaries)
    }
    private fun addHeading(headers: ArrayList<Pair<Int, PathRow.Header>>, sources: ArrayList<PathRow>, header: PathRow.Header) { headers += sources.size to header; sources += header }
    /**
     * Favorite-collection headers flip the collection's collapsed flag, save it and notify
     * onCollectionToggle. If the library view type is PATH, collections are ignored and the folder
     * set is toggled instead.
     */
    private fun togglePathCollapsed(pathKey: String) {
        var favorite = favoriteCollections
        if (favorite != null && SettingsSharedPrefs.getLibraryViewType(settingsTarget, activity) == LibraryViewType.PATH) favorite = null
        val collection = favorite?.firstOrNull { it.id == pathKey }
        if (collection != null) { val next = !collection.collapsed; setFavoriteCollections(favoriteCollections!!.map { if (it.id == pathKey) it.copy(collapsed = next) else it }); onCollectionToggle?.invoke(pathKey, next); return }
        // add returns false when the key is already present, so this line toggles.
        if (!collapsedPaths.add(pathKey)) collapsedPaths.remove(pathKey)
        requestModelUpdate(true)
    }
    private fun sourcePosition(adapterPosition: Int) = adPositions.source(adapterPosition)
    /**
     * Removes the shared-host entry, gives ad holders back to gridAds and clears thumbnails.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) { sharedHolders.remove(holder); super.onViewRecycled(holder); if (holder is GridNativeAds.Holder) gridAds.recycle(holder); when (holder) { is PhotoViewHolder -> holder.clearThumbnail(activity); is VideoViewHolder -> holder.clearThumbnail(activity); is MediaListViewHolder -> holder.clearThumbnail(activity) } }
    /**
     * Span comes from the committed row and is limited to the current columns. Positions out of
     * range get 1.
     */
    fun spanSize(position: Int, columns: Int): Int = if (position in 0 until itemCount) (displayRows.getOrNull(position)?.span ?: 1).coerceAtMost(columns) else 1
    /**
     * Registers the listeners that onDetachedFromRecyclerView removes, and installs a span lookup.
     * Its second lambda gives a uniform span (full width for a list, 1 for a grid) only when rows
     * are ungrouped and there are no ads. Span indices are limited so the row still fits.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        artworkRecycler = recyclerView
        MusicCoverStore.prefs(recyclerView.context).registerOnSharedPreferenceChangeListener(artworkListener)
        super.onAttachedToRecyclerView(recyclerView)
        attachedRecyclerView = recyclerView
        recyclerView.addOnLayoutChangeListener(adLayoutListener)
        lastRequestedOptions = null
        requestModelUpdate()
        pinnedOrder = PinStore.media(activity); pinnedMedia = pinnedOrder.toSet(); pinPrefs.registerOnSharedPreferenceChangeListener(pinListener)
        arrivals.changes.observeForever(arrivalObserver)
        (recyclerView.layoutManager as? GridLayoutManager)?.also { layout -> layout.spanSizeLookup = MediaSpanLookup(
            { spanSize(it, layout.spanCount) }, { if (!pathGrouped && currentOptions?.ads != true) { if (currentOptions?.type == LibraryViewType.LIST) layout.spanCount else 1 } else null }, { adPositions.spanIndex(it).coerceAtMost((layout.spanCount - spanSize(it, layout.spanCount)).coerceAtLeast(0)) },
            { adPositions.spanGroup(it) }) }
    }
    /**
     * Clearing lastRequestedOptions makes the next request rebuild the rows with the current ad
     * state.
     */
    fun releaseNativeAds() {
        gridAds.close()
        lastRequestedOptions = null
    }
    /**
     * Mirrors attach. Raising the generation drops any build in progress before the recycler is
     * let go.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        MusicCoverStore.prefs(recyclerView.context).unregisterOnSharedPreferenceChangeListener(artworkListener)
        artworkRecycler = null
        recyclerView.removeOnLayoutChangeListener(adLayoutListener)
        gridAds.close()
        lastRequestedOptions = null
        mainHandler.removeCallbacks(updateModel)
        modelGeneration++
        arrivals.changes.removeObserver(arrivalObserver)
        pinPrefs.unregisterOnSharedPreferenceChangeListener(pinListener)
        if (attachedRecyclerView === recyclerView) attachedRecyclerView = null
        super.onDetachedFromRecyclerView(recyclerView)
    }
    /**
     * favoriteIds is not part of GridOptions, so the hearts and badges on bound holders are
     * updated here directly.
     */
    fun setFavoriteIds(ids: Set<Long>) { if (favoriteIds == ids) return; favoriteIds = ids
        refreshSharedHolders()
        attachedRecyclerView?.let { recycler -> for (i in 0 until recycler.childCount) recycler.getChildViewHolder(recycler.getChildAt(i)).let { holder -> getMediaForAdapterPosition(positionOf(holder))?.let { item -> when (holder) { is PhotoViewHolder -> holder.showFavoriteIndicator(favoriteIds.contains(item.id)); is VideoViewHolder -> holder.showFavoriteIndicator(favoriteIds.contains(item.id)); is MediaListViewHolder -> holder.showFavoriteIndicator(favoriteIds.contains(item.id)); else -> {} }; bindBadges(holder, item) } } } }
    fun submitList(list: List<MediaItemObj>?) {
        val size = list?.size ?: 0
        if (size != lastSubmittedSize) {
            LibraryDebugLog.mark(activity, "adapter.submit", "old=$lastSubmittedSize new=$size viewType=${if (albumKey != null) SettingsSharedPrefs.getAlbumViewType(albumKey(), activity) else SettingsSharedPrefs.getLibraryViewType(settingsTarget, activity)}")
            lastSubmittedSize = size
        }
        // Only a new list instance invalidates builds in progress. Resubmitting the same instance
        // just schedules an update, which enqueueModel skips if the options are unchanged.
        val nextRequest = list ?: emptyList(); val dataChanged = requestedItems !== nextRequest; requestedItems = nextRequest; requestModelUpdate(dataChanged)
    }
    /**
     * Keys that are not numbers are ignored. When grouped, the ordinal counts Media rows, so a
     * pinned item shown twice counts twice. When ungrouped, the ordinal is index + 1. The return
     * value is the total the ordinals count against.
     */
    override fun visitSelectionPositions(keys: Set<String>, visit: (String, Int, Int) -> Unit): Int { var selected = 0; val ids = keys.mapNotNull { key -> key.toLongOrNull()?.let { it to key } }.toMap()
        if (pathGrouped) { for ((position, row) in pathRows.withIndex()) { (row as? PathRow.Media)?.let { currentList.getOrNull(it.mediaListIndex) }?.let { item -> selected++; ids[item.id]?.let { visit(it, selected, adPositions.position(position)) } } } }
        else currentList.forEachIndexed { index, item -> ids[item.id]?.let { visit(it, index + 1, adPositions.position(index)) } }
        return if (pathGrouped) selected else currentList.size }
    /**
     * Returns the source index: an item index when ungrouped, and an index into the grouped rows
     * when grouped.
     */
    fun getMediaIndex(adapterPosition: Int) = sourcePosition(adapterPosition)
    /**
     * When grouped, mediaIndex is an item index, which is translated through adapterPositions
     * first; -1 if the item has no visible row.
     */
    fun getAdapterPositionForMediaIndex(mediaIndex: Int): Int = if (pathGrouped) adPositions.position(committed?.adapterPositions?.getOrNull(mediaIndex) ?: -1) else adPositions.position(mediaIndex)

    fun getMediaForAdapterPosition(adapterPosition: Int): MediaItemObj? {
        if (adapterPosition == RecyclerView.NO_POSITION) return null
        return if (pathGrouped) (pathRows.getOrNull(sourcePosition(adapterPosition)) as? PathRow.Media)?.let {
            currentList.getOrNull(
                it.mediaListIndex
            )
        } else currentList.getOrNull(getMediaIndex(adapterPosition))
    }

    /**
     * The view type is read in enqueueModel, so a changed setting produces new options and a
     * rebuild.
     */
    fun refreshViewType() { requestModelUpdate() }
    /**
     * Reattached holders may be out of date, so selection, hearts and badges are applied again.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) { super.onViewAttachedToWindow(holder); getMediaForAdapterPosition(positionOf(holder))?.let { item -> bindSelectionState(holder, item.id.toString()); when (holder) { is PhotoViewHolder -> holder.showFavoriteIndicator(favoriteIds.contains(item.id)); is VideoViewHolder -> holder.showFavoriteIndicator(favoriteIds.contains(item.id)); is MediaListViewHolder -> holder.showFavoriteIndicator(favoriteIds.contains(item.id)); else -> {} }; bindBadges(holder, item) } }
    fun refreshMultiSelectControls() {
        refreshSharedHolders()
        attachedRecyclerView?.let { recycler -> for (i in 0 until recycler.childCount) recycler.getChildViewHolder(recycler.getChildAt(i)).let { holder -> getMediaForAdapterPosition(positionOf(holder))?.let { bindSelectionState(holder, it.id.toString()) } } } }

    /**
     * True while multi-select is active either in the app-wide viewer or in this adapter's
     * selection.
     */
    private fun shouldShowExpandViewerButton(): Boolean {
        val hasAppMultiSelection = App.viewerMultiSelectActive
        val hasRecyclerMultiSelection = selection?.hasSelection() == true
        return hasAppMultiSelection || hasRecyclerMultiSelection
    }

    private fun bindSelectionState(holder: RecyclerView.ViewHolder, mediaId: String) {
        val isSelected = selection?.isSelected(mediaId) == true
        val showSelectionCircle = shouldShowExpandViewerButton()

        when (holder) {
            is PhotoViewHolder -> {
                holder.showSelectionOverlay(isSelected)
                holder.showSelectionCircle(showSelectionCircle, isSelected)
            }
            is VideoViewHolder -> {
                holder.showSelectionOverlay(isSelected)
                holder.showSelectionCircle(showSelectionCircle, isSelected)
            }
            is MediaListViewHolder -> {
                holder.showSelectionOverlay(isSelected)
                holder.showSelectionCircle(showSelectionCircle, isSelected)
            }
        }
    }

    private var hideEmptyFavoriteCollections = false
    private var favoriteCollections: List<FavoriteCollection>? = null
    private var collectionFavoriteIds: Set<Long>? = null
    fun setFavoriteCollections(
        collections: List<FavoriteCollection>,
        hideEmpty: Boolean = hideEmptyFavoriteCollections,
        favoriteIds: Set<Long>? = collectionFavoriteIds,
    ) {
        // Collections only make sense on the favorites target; any other target throws
        // IllegalStateException.
        check(settingsTarget == SettingsSortTarget.FAVORITES)
        // The defaults keep the earlier hideEmpty and id filter, so a call with only collections
        // changes nothing else.
        if (favoriteCollections == collections && hideEmptyFavoriteCollections == hideEmpty && collectionFavoriteIds == favoriteIds) return
        hideEmptyFavoriteCollections = hideEmpty
        collectionFavoriteIds = favoriteIds?.toSet()
        favoriteCollections = collections.toList()
        requestModelUpdate(true)
    }
    /**
     * Folder keys collapsed in path grouping. Each commit removes keys the current tree no longer
     * has.
     */
    private val collapsedPaths = mutableSetOf<String>()

    /**
     * In picker mode the item is handed over and nothing opens. Otherwise the pane host is tried
     * first, and then the viewer activity is launched.
     */
    private fun openMediaViewer(adapterPosition: Int) {
        if (!collectionInteractive) return
        onPickMedia?.let { onPickMedia -> getMediaForAdapterPosition(adapterPosition)?.let(onPickMedia); return }
        (attachedRecyclerView ?: sharedHost)?.setTag(
            R.id.viewerFavoritesSource,
            settingsTarget == SettingsSortTarget.FAVORITES,
        )
        // Pushes this screen's selection into the cross-album selection only when something is
        // selected.
        selection?.takeIf { it.hasSelection() }?.let { CrossAlbumSelection.sync(currentList, it) }
        CrossAlbumSelection.expanded()
        if (!pathGrouped) {
            val mediaIndex = getMediaIndex(adapterPosition)
            if (mediaIndex < 0 || mediaIndex >= currentList.size) return
            (activity as? ViewerPaneHost)?.takeIf {
                it.openPaneMedia(currentList, mediaIndex, attachedRecyclerView ?: sharedHost)
            }?.let { return }
            // The list and start index reach the viewer through these static fields; the intent
            // carries only the favorites flag.
            LibraryFragment.currentPosition = mediaIndex
            App.mediaItems = currentList
            App.showMediaViewerThumbnailStrip = showViewerThumbnailStrip
            (launchViewer ?: ::startActivity).invoke(
                Intent(activity, VideoPlayerActivity::class.java)
                    .putExtra("viewer.fromFavorites", settingsTarget == SettingsSortTarget.FAVORITES),
            )
            return
        }
        // Grouped mode opens viewerItems at groupedIndex, so the viewer order follows the
        // sections, not the submitted list.
        val row = pathRows.getOrNull(sourcePosition(adapterPosition)) as? PathRow.Media ?: return
        (activity as? ViewerPaneHost)?.takeIf {
            it.openPaneMedia(groupedMedia, row.groupedIndex, attachedRecyclerView ?: sharedHost)
        }?.let { return }
        LibraryFragment.currentPosition = row.groupedIndex
        App.mediaItems = groupedMedia
        App.showMediaViewerThumbnailStrip = showViewerThumbnailStrip
        (launchViewer ?: ::startActivity).invoke(
            Intent(activity, VideoPlayerActivity::class.java)
                .putExtra("viewer.fromFavorites", settingsTarget == SettingsSortTarget.FAVORITES),
        )
    }

    /**
     * The default launcher used when launchViewer is null.
     */
    private fun startActivity(intent: Intent) { activity.startActivity(intent) }
}
