/*
 * Feeds a RecyclerView with albums shown as grid tiles, list rows, folder-tree rows with
 * collapsible path headers, or music-track rows, and mixes native ad rows among them. submitList
 * stores the requested albums, and ensureAdPositions turns them into album or folder rows, lays
 * out ad slots and spans through GridAdPositions, and packs everything into one immutable
 * LayoutSnapshot that it hands to an AsyncListDiffer as DisplayRows. Every position lookup, bind
 * and view-type decision reads the differ's committed snapshot, not the latest request. The
 * adapter runs either attached to a RecyclerView (recycler set) or in a shared collection host
 * driven by attachCollection, updateCollectionGeometry and detachCollection, where sharedWidth and
 * sharedColumns supply geometry and sharedHolders tracks bound holders. Cover-art preference
 * changes and media arrivals rebind the affected rows, and each attach step registers listeners
 * that its matching detach step removes.
 */
package app.iso.gk.adapter

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.mutableIntStateOf
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.navigation.Navigation
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.databinding.CardAlbumBinding
import app.iso.gk.databinding.CardAlbumListBinding
import app.iso.gk.databinding.CardPathHeaderBinding
import app.iso.gk.main.App
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.mainnavigation.AndroidBrowseRows
import app.iso.gk.ui.viewer.AdPlacement
import app.iso.gk.ui.viewer.GridAdTileSize
import app.iso.gk.ui.viewer.GridNativeAds
import app.iso.gk.ui.viewer.MusicQueueUi
import app.iso.gk.ui.viewer.ViewerMusicBridge
import app.iso.gk.utils.AlbumFavorites
import app.iso.gk.utils.AlbumTileContent
import app.iso.gk.utils.AndroidAlbumStorageLocation
import app.iso.gk.utils.GallerySelection
import app.iso.gk.utils.GridAdPositions
import app.iso.gk.utils.GroupScrollTitle
import app.iso.gk.utils.LibraryViewType
import app.iso.gk.utils.MediaArrivals
import app.iso.gk.utils.MediaPathTree
import app.iso.gk.utils.MediaSortUtil
import app.iso.gk.utils.MediaSpanLookup
import app.iso.gk.utils.MusicCoverStore
import app.iso.gk.utils.SelectionPositionSource
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.visitVisible
import app.iso.gk.utils.rebuildBrowseRows
import app.iso.gk.viewholder.AlbumListViewHolder
import app.iso.gk.viewholder.AlbumViewHolder
import app.iso.gk.viewholder.PathHeaderViewHolder
import app.obvoto.shared.controls.AlbumStorageKind
import app.obvoto.shared.controls.AlbumStorageLocation
import java.util.WeakHashMap
import kotlin.random.Random
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/**
 * showNativeAds gates every ad slot, enablePathLayout allows the PATH view type to build folder
 * rows, adPlacement chooses the placement served by albumAds, and settingsTarget picks which
 * view-type preference is read and whether path headers get subfolder shortcuts.
 */
class AlbumAdapter(
    private val context: Context,
    private val showNativeAds: Boolean = false,
    private val enablePathLayout: Boolean = false,
    private val adPlacement: AdPlacement = AdPlacement.ALBUMS,
    private val settingsTarget: SettingsSortTarget = SettingsSortTarget.ALBUMS,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    AndroidBrowseRows,
    SelectionPositionSource {
    /**
     * Supplies the "new" flag for badges through hasNew(path), and its changes LiveData drives
     * arrivalObserver while the adapter is attached.
     */
    private val arrivals = MediaArrivals.get(context)
    /**
     * Incremented on every differ commit; held in Compose state so readers of collectionRevision
     * see each new layout.
     */
    private val revisionState = mutableIntStateOf(0)
    override val collectionRevision: Int get() = revisionState.intValue
    override val collectionCount: Int get() = itemCount
    override val collectionContentCount: Int get() = albumCount
    /**
     * Column count used when no GridLayoutManager is reachable, as in shared mode;
     * ensureAdPositions and adColumns fall back to it.
     */
    private val sharedColumnsState = mutableIntStateOf(1)
    private var sharedColumns: Int
        get() = sharedColumnsState.intValue
        set(value) {
            sharedColumnsState.intValue = value
        }
    /**
     * Set by attachCollection; jumpToPendingSubfolder prefers it over scrolling the recycler
     * directly.
     */
    internal var sharedScrollTo: ((Int) -> Unit)? = null

    internal val collectionColumns: Int get() = sharedColumns
    /**
     * Prefers the columns of the committed snapshot, which can lag sharedColumns until the differ
     * finishes a pending diff.
     */
    internal val displayColumns: Int get() = snapshot?.columns ?: sharedColumns
    /**
     * When false, album tiles ignore clicks, expand taps, selection-circle taps and long-press
     * range starts; detachCollection sets it back to true.
     */
    internal var collectionInteractive = true

    /**
     * Track rows are 112dp tall, list layouts under three columns use the fixed ad tile size, and
     * everything else uses adRowHeight; for example at density 2.0 a track row is 224 px.
     */
    override fun collectionHeight(position: Int): Int =
        when {
            snapshot?.tracks == true ->
                (context.resources.displayMetrics.density * 112f).toInt()
            snapshot?.list == true && adColumns < 3 -> GridAdTileSize.pixels(context)
            else -> adRowHeight
        }

    /**
     * Setting sharedWidth to 0 switches to shared mode, so binds record holders in sharedHolders
     * and binds and view-type lookups no longer rebuild positions first; until
     * updateCollectionGeometry runs, adRowHeight works from width 0 and is clamped to 1.
     */
    internal fun attachCollection(scrollTo: (Int) -> Unit) {
        MusicCoverStore.prefs(context)
            .registerOnSharedPreferenceChangeListener(artworkListener)
        sharedScrollTo = scrollTo
        sharedWidth = 0
        arrivals.changes.observeForever(arrivalObserver)
    }

    /**
     * Both values are stored before ensureAdPositions so the layout signature and adRowHeight see
     * the new geometry together.
     */
    internal fun updateCollectionGeometry(width: Int, columns: Int) {
        sharedWidth = width
        sharedColumns = columns
        ensureAdPositions()
    }

    /**
     * Clearing sharedWidth returns the adapter to recycler-driven mode, and clearing sharedHolders
     * stops the artwork, arrival and selection passes from touching holders of the old host.
     */
    internal fun detachCollection() {
        MusicCoverStore.prefs(context)
            .unregisterOnSharedPreferenceChangeListener(artworkListener)
        arrivals.changes.removeObserver(arrivalObserver)
        sharedWidth = null
        sharedScrollTo = null
        sharedHolders.clear()
        collectionInteractive = true
        releaseNativeAds()
    }

    /**
     * Maps each holder bound in shared mode to the position and display identity it was bound
     * with; weak keys mean holders the host drops are not kept alive here.
     */
    private val sharedHolders = WeakHashMap<RecyclerView.ViewHolder, Pair<Int, String>>()

    /**
     * A recorded holder keeps its bound position only if the row there still has the same
     * identity; otherwise the identity is searched again, giving -1 when the row is gone, and
     * unrecorded holders fall back to bindingAdapterPosition.
     */
    private fun positionOf(holder: RecyclerView.ViewHolder): Int {
        val (position, identity) = sharedHolders[holder]
            ?: return holder.bindingAdapterPosition
        return if (displayIdentity(position) == identity) position
        else positionForDisplayIdentity(identity)
    }

    override fun updateCollectionSelection(holder: RecyclerView.ViewHolder, position: Int) =
        bindSelectionControls(holder, position)

    /**
     * Paths with the "jg-cloud/" prefix map to a CLOUD location named after the album, any other
     * non-blank path is resolved as device storage, and a blank or missing path shows no storage
     * badge; the same possibly null path is passed to arrivals.hasNew.
     */
    private fun bindBadges(holder: RecyclerView.ViewHolder, album: Album) {
        val path = album.folderPath?.takeIf { it.isNotBlank() }
        val storage = when {
            path?.startsWith("jg-cloud/") == true ->
                AlbumStorageLocation(
                    AlbumStorageKind.CLOUD,
                    album.name,
                )

            path != null ->
                AndroidAlbumStorageLocation.resolve(
                    holder.itemView.context,
                    path,
                )

            else ->
                null
        }
        val isNew = arrivals.hasNew(path)
        when (holder) {
            is AlbumViewHolder -> holder.showMediaBadges(storage, isNew)
            is AlbumListViewHolder -> holder.showMediaBadges(storage, isNew)
        }
    }
    /**
     * Updates only badges, not full binds, first for holders recorded in shared mode and then for
     * every child of the attached recycler.
     */
    private val arrivalObserver = Observer<Long> {
        sharedHolders.keys.toList().forEach { key ->
            getAlbumForAdapterPosition(positionOf(key))?.let { bindBadges(key, it) }
        }
        recycler?.let { recyclerView ->
            for (index in 0 until recyclerView.childCount) {
                val holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(index))
                items.getOrNull(sourcePosition(positionOf(holder)))?.let { bindBadges(holder, it) }
            }
        }
    }

    // Rebinds rows whose tracks match the changed cover key.
    private val artworkListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        sharedHolders.keys.toList().forEach { holder ->
            val position = positionOf(holder)
            // Rows are matched by comparing the changed preference key with each media item's URI
            // string.
            val album = getAlbumForAdapterPosition(position)
            if (album?.mediaItems?.any { it.uri?.toString() == key } == true) {
                onBindViewHolder(holder, position)
            }
        }
        // The recycler pass is posted to run after the current work, and the recycler is read
        // again inside because detach may have cleared it before the post runs.
        artworkRecycler?.post {
            val recyclerView = artworkRecycler ?: return@post
            for (index in 0 until recyclerView.childCount) {
                val holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(index))
                val position = holder.bindingAdapterPosition
                // Children that are being removed or not yet laid out have no adapter position and
                // are skipped.
                if (position == RecyclerView.NO_POSITION) continue
                val album = getAlbumForAdapterPosition(position)
                if (album?.mediaItems?.any { it.uri?.toString() == key } == true) {
                    onBindViewHolder(holder, position)
                }
            }
        }
    }
    /**
     * Recycler walked by the posted artwork pass; set on attach and cleared on detach.
     */
    private var artworkRecycler: RecyclerView? = null
    /**
     * Closes every ad source, including each lazily created category source, and clears
     * adSignature so the next ensureAdPositions rebuilds the layout even if its inputs look
     * unchanged.
     */
    fun releaseNativeAds() {
        albumAds.close()
        trackAds.close()
        musicAlbumAds.close()
        musicCategoryAds.values.forEach(GridNativeAds::close)
        adSignature = ""
    }

    /**
     * Undoes everything onAttachedToRecyclerView set up and drops the recycler so later lookups
     * fall back to sharedColumns and sharedWidth.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        MusicCoverStore.prefs(recyclerView.context)
            .unregisterOnSharedPreferenceChangeListener(artworkListener)
        artworkRecycler = null
        arrivals.changes.removeObserver(arrivalObserver)
        recyclerView.removeOnLayoutChangeListener(gridListener)
        albumAds.close()
        trackAds.close()
        musicAlbumAds.close()
        musicCategoryAds.values.forEach(GridNativeAds::close)
        adSignature = ""
        recycler = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * A row is either an album (albumIndex into the album list, folder null) or a path header
     * (folder set, albumIndex left at -1).
     */
    private data class AlbumRow(
        val albumIndex: Int = -1,
        val folder: MediaPathTree.Folder? = null,
    )

    /**
     * Captures every input a bind or diff needs at the moment of a rebuild; all DisplayRows of one
     * submission share a single instance, so reading the first row's snapshot gives the committed
     * layout even while a newer one is being diffed.
     */
    private data class LayoutSnapshot(
        val albums: List<Album>,
        val sources: List<AlbumRow>,
        val positions: GridAdPositions,
        val list: Boolean,
        val previews: Int,
        val headings: List<Pair<Int, GroupScrollTitle.Heading>>,
        val columns: Int,
        val height: Int,
        val collapsed: Set<String>,
        val tracks: Boolean,
        val musicAlbums: Boolean,
        val adUnit: AdPlacement,
    )

    /**
     * One display position inside a snapshot; placement, source and album are recomputed from the
     * snapshot on each access rather than stored.
     */
    private data class DisplayRow(
        val snapshot: LayoutSnapshot,
        val position: Int,
    ) {
        /**
         * Ad rows are keyed by ad unit, track and music-album flags plus slot, so an ad row keeps
         * its identity across rebuilds only within the same mode; for slot 3 the key ends in ":3".
         * Folder rows are keyed by path and album rows by album key.
         */
        val identity =
            if (placement.slot >= 0) "${snapshot.adUnit}:${snapshot.tracks}:${snapshot.musicAlbums}:" +
                placement.slot
            else when {
                source?.folder != null -> "path:${source!!.folder!!.path}"
                else -> "album:${album?.let(MediaSortUtil::getAlbumKey)}"
            }

        /**
         * A slot of 0 or more marks an ad row; source indexes into snapshot.sources, and a source
         * outside that list yields no source or album.
         */
        val placement get() = snapshot.positions.rows[position]
        val source get() = snapshot.sources.getOrNull(placement.source)
        val album get() = source?.let { snapshot.albums.getOrNull(it.albumIndex) }
    }

    /**
     * Null until the differ's first commit, so adPositions falls back to an empty layout and items
     * to an empty list.
     */
    private val snapshot: LayoutSnapshot? get() = differ.currentList.firstOrNull()?.snapshot
    private val adPositions get() = snapshot?.positions ?: emptyPositions
    private val albumRows get() = snapshot?.sources.orEmpty()
    private val items: List<Album> get() = snapshot?.albums.orEmpty()
    /**
     * Chosen once per adapter instance, so every browse rebuild passes the same seed to
     * rebuildBrowseRows.
     */
    val adSeed = Random.nextInt()
    private val ads get() = adsFor(activeAdPlacement)
    /**
     * Track and music-album placements have fixed sources, the constructor placement maps to
     * albumAds, and any other placement gets a GridNativeAds created on first use and cached in
     * musicCategoryAds, whose callback always forces a rebuild.
     */
    private fun adsFor(placement: AdPlacement): GridNativeAds =
        when (placement) {
            AdPlacement.MUSIC_TRACKS -> trackAds
            AdPlacement.MUSIC_ALBUMS_SCREEN -> musicAlbumAds
            else -> if (placement == adPlacement) {
                albumAds
            } else {
                musicCategoryAds.getOrPut(placement) {
                    GridNativeAds(context, placement) {
                        adSignature = ""
                        ensureAdPositions()
                    }
                }
            }
        }

    /**
     * A category placement wins over track mode, track mode over music-album mode, and otherwise
     * the constructor placement applies.
     */
    private val activeAdPlacement
        get() =
            musicCategoryAdPlacement ?: when {
                musicTracksMode -> AdPlacement.MUSIC_TRACKS
                musicAlbumsMode -> AdPlacement.MUSIC_ALBUMS_SCREEN
                else -> adPlacement
            }

    var musicAlbumsMode = false
    /**
     * Changing the category closes all current ad sources first, so ads loaded for the old
     * placement are released and the layout is rebuilt on the next pass.
     */
    var musicCategoryAdPlacement: AdPlacement? = null
        set(value) {
            if (field == value) return
            releaseNativeAds()
            field = value
        }

    /**
     * Returns true only when a new list was submitted; columns come from the grid's spanCount when
     * attached, otherwise from sharedColumns, and list mode covers both track mode and the LIST
     * view type.
     */
    private fun ensureAdPositions(): Boolean {
        val columns = (recycler?.layoutManager as? GridLayoutManager)?.spanCount ?: sharedColumns
        val list = musicTracksMode || currentViewType == LibraryViewType.LIST
        val wideRows = list || columns >= 3
        val previewCount = albumPreviewCount
        // Skip the rebuild when nothing affecting the layout has changed.
        val signature =
            "${requestedAlbums.size}:$activeAdPlacement:$musicTracksMode:$musicAlbumsMode:" +
                "$columns:$wideRows:$list:${pathLayout}:$previewCount:$adRowHeight:" +
                "${ads.omitted}:$collapsedPaths"
        if (signature == adSignature) {
            return false
        }
        // Stored before building so a callback triggered during the rebuild does not rebuild again
        // for the same inputs.
        adSignature = signature
        val rows = buildAlbumRows(requestedAlbums)
        val positions = GridAdPositions()
        // Track mode uses its own ad layout without the seed or the per-row span rule.
        if (musicTracksMode) {
            positions.rebuildTracks(
                rows.size,
                columns,
                showNativeAds && ads.enabled,
                ads.omitted,
            )
        } else {
            // Browse ads are allowed with up to two columns, or when an ad row is at least 48dp
            // tall; for example 1080 px across 4 columns at density 3 gives 1080/4 − 6 = 264 px,
            // about 88dp, so ads stay on. The trailing lambda gives grid album tiles one span and
            // folder headers or list rows the full width.
            positions.rebuildBrowseRows(
                rows.size,
                columns,
                adSeed,
                showNativeAds && ads.enabled && (columns <= 2 || adRowHeight / context.resources.displayMetrics.density >= 48f),
                ads.omitted,
                list,
                musicAlbumsMode || musicCategoryAdPlacement != null,
            ) { if (!list && rows[it].folder == null) 1 else columns }
        }
        // Folder rows become scroll headings at their display positions, dropping any row with no
        // position; pathHeadingAt's binary search needs these positions in ascending order.
        val headings = rows.withIndex()
            .mapNotNull { (index, row) ->
                row.folder?.let { folder ->
                    positions.position(index)
                        .takeIf { it >= 0 }
                        ?.let { it to GroupScrollTitle.Heading(folder.name, folder.totalMedia) }
                }
            }
        // collapsedPaths is copied with toSet so later header toggles cannot change a snapshot the
        // differ is still comparing against.
        val model = LayoutSnapshot(
            requestedAlbums,
            rows,
            positions,
            list,
            previewCount,
            headings,
            columns,
            adRowHeight,
            collapsedPaths.toSet(),
            musicTracksMode,
            musicAlbumsMode,
            activeAdPlacement,
        )
        // The diff may finish asynchronously, so until the listener runs every reader keeps seeing
        // the previous snapshot.
        differ.submitList(positions.rows.indices.map { DisplayRow(model, it) })
        return true
    }

    /**
     * Display identity to scroll to once a commit contains it; set by subfolder shortcuts.
     */
    private var pendingSubfolderJump: String? = null

    /**
     * Runs after each commit and stays pending while the identity is absent; shared mode scrolls
     * through the host callback, otherwise the position is translated into the recycler's own
     * adapter, which may wrap this one, and the jump stays pending if no translation exists.
     */
    private fun jumpToPendingSubfolder() {
        val key = pendingSubfolderJump ?: return
        val position = positionForDisplayIdentity(key).takeIf { it >= 0 } ?: return
        sharedScrollTo?.let {
            pendingSubfolderJump = null
            it(position)
            return
        }
        val recyclerView = recycler ?: return
        val absolute =
            GridAdapterRows.absolutePosition(recyclerView.adapter, this, position)
        if (absolute != null) {
            pendingSubfolderJump = null
            (recyclerView.layoutManager as? GridLayoutManager)
                ?.scrollToPositionWithOffset(absolute, 0)
        }
    }

    /**
     * Positions outside the layout default to one span, and the span is clamped to the current
     * column count so a span from a wider rebuild never exceeds the grid.
     */
    fun adSpanSize(position: Int) =
        (adPositions.rows.getOrNull(position)?.span ?: 1).coerceAtMost(adColumns)

    override fun displayRows(): List<GridAdPositions.Row> = adPositions.rows

    /**
     * Upper-bound binary search over the heading positions; with headings at 0, 5 and 12, position
     * 7 ends with low = 2 and returns the heading at 5, while a position before the first heading
     * or a negative one returns null.
     */
    fun pathHeadingAt(position: Int) =
        if (position < 0) {
            null
        } else {
            val headings = snapshot?.headings.orEmpty()
            // Last heading whose position is at or before the given one.
            var low = 0
            var high = headings.size
            while (low < high) {
                val middle = (low + high) ushr 1
                if (headings[middle].first <= position) {
                    low = middle + 1
                } else {
                    high = middle
                }
            }
            headings.getOrNull(low - 1)?.second
        }

    private val adColumns
        get() = (recycler?.layoutManager as? GridLayoutManager)?.spanCount ?: sharedColumns

    /**
     * Width is the shared width if set, else the recycler's width minus its horizontal padding;
     * each column's share loses twice the truncated density and is clamped to 1, so 1000 px over 3
     * columns at density 2.75 gives 333 − 4 = 329.
     */
    private val adRowHeight: Int
        get() {
            val width = sharedWidth ?: recycler?.let { it.width - it.paddingLeft - it.paddingRight } ?: 0
            return (width / adColumns - context.resources.displayMetrics.density.toInt() * 2)
                .coerceAtLeast(1)
        }

    /**
     * Null means recycler mode; any value, even 0, means a shared collection host owns the
     * geometry.
     */
    private var sharedWidth: Int? = null
    private var recycler: RecyclerView? = null
    /**
     * When set, these replace the stored favorite and pinned keys the next time refreshBadges
     * runs.
     */
    var favoriteKeysOverride: Set<String>? = null
    var pinnedKeysOverride: Set<String>? = null
    var musicTracksMode = false
    var onTrackSettings: ((MediaItemObj) -> Unit)? = null
    var bindTrackActions: ((AlbumListViewHolder, Album) -> Unit)? = null
    /**
     * When set, play buttons are visible; the callback receives the whole album.
     */
    var onAlbumPlay: ((Album) -> Unit)? = null
    /**
     * When set, replaces the default navigation to the album info screen.
     */
    var onAlbumClick: ((Album, View) -> Unit)? = null
    var selection: GallerySelection? = null
    /**
     * Shows selection circles even while nothing is selected.
     */
    var alwaysShowSelection = false
    var viewTypeOverride: LibraryViewType? = null
    /**
     * Read from preferences on every access unless overridden, so a preference change takes effect
     * on the next rebuild.
     */
    private val currentViewType: LibraryViewType
        get() = viewTypeOverride ?: SettingsSharedPrefs.getLibraryViewType(settingsTarget, context)
    private val pathLayout get() =
        !musicTracksMode && enablePathLayout && currentViewType == LibraryViewType.PATH
    /**
     * Folder paths whose contents are hidden; changed by header taps and shortcuts and pruned to
     * paths still in the tree on each rebuild.
     */
    private val collapsedPaths = mutableSetOf<String>()

    /**
     * Every layout change reruns ensureAdPositions; the signature check makes a pass with
     * unchanged geometry return without submitting.
     */
    private val gridListener =
        View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> ensureAdPositions() }

    /**
     * Outside path layout there is one album row per album in input order. In path layout each
     * album is grouped by the part of its folder path before the last slash: "DCIM/Camera" groups
     * under "DCIM", a path with no slash or a missing path groups under "Unknown", and "/x" groups
     * under "/".
     */
    private fun buildAlbumRows(albums: List<Album>): List<AlbumRow> {
        if (!pathLayout) return albums.indices.map { AlbumRow(albumIndex = it) }
        val paths = albums.map { (it.folderPath?.trimEnd(*charArrayOf()) ?: "").substringBeforeLast('/', "Unknown").ifEmpty { "/" } }
        val tree = MediaPathTree(paths)
        collapsedPaths.retainAll(tree.keys)
        val rows = mutableListOf<AlbumRow>()
        // Visible rows come out as folder headers followed by their contents, skipping contents
        // under collapsed folders.
        visitVisible(tree, collapsedPaths, { folder, _ -> rows += AlbumRow(folder = folder) }, { rows += AlbumRow(albumIndex = it) })
        return rows
    }

    /**
     * Cached key sets used by binds; replaced only by refreshBadges.
     */
    private var favoriteKeys: Set<String> = emptySet()
    private var pinnedKeys: Set<String> = emptySet()

    /**
     * RecyclerView waits to restore saved scroll state until the adapter has items, which matters
     * because rows arrive only after the differ commits.
     */
    init {
        setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY)
    }

    private val differ: AsyncListDiffer<DisplayRow> =
        AsyncListDiffer(
            this,
            object : DiffUtil.ItemCallback<DisplayRow>() {
                // Rows are the same item when their identities match, so a folder, album or ad
                // slot keeps its view across rebuilds.
                override fun areItemsTheSame(old: DisplayRow, row: DisplayRow) =
                    old.identity == row.identity

                // Any change of span or of list, track or music-album mode forces a rebind.
                override fun areContentsTheSame(old: DisplayRow, row: DisplayRow): Boolean {
                    if (old.placement.span != row.placement.span ||
                        old.snapshot.list != row.snapshot.list ||
                        old.snapshot.tracks != row.snapshot.tracks ||
                        old.snapshot.musicAlbums != row.snapshot.musicAlbums
                    ) return false
                    // Ad rows only need rebinding when column count or row height changes.
                    if (old.placement.slot >= 0) {
                        return old.snapshot.columns == row.snapshot.columns &&
                            old.snapshot.height == row.snapshot.height
                    }
                    // Crossing the two-column boundary forces a rebind of album and folder rows.
                    if ((old.snapshot.columns <= 2) != (row.snapshot.columns <= 2)) return false
                    // Folder headers compare their name, depth, media count, shortcut list and
                    // collapsed state; an album row turning into a folder row or back is always a
                    // change.
                    val oldFolder = old.source?.folder
                    val newFolder = row.source?.folder
                    if (oldFolder != null || newFolder != null) {
                        return oldFolder != null && newFolder != null &&
                            oldFolder.name == newFolder.name &&
                            oldFolder.depth == newFolder.depth &&
                            oldFolder.totalMedia == newFolder.totalMedia &&
                            folderShortcuts(old.snapshot, oldFolder) ==
                            folderShortcuts(row.snapshot, newFolder) &&
                            (oldFolder.path in old.snapshot.collapsed) ==
                            (newFolder.path in row.snapshot.collapsed)
                    }
                    // Album rows compare preview count and whatever AlbumTileContent.same checks
                    // for the new preview count and list mode.
                    return old.snapshot.previews == row.snapshot.previews &&
                        AlbumTileContent.same(
                            old.album!!,
                            row.album!!,
                            row.snapshot.previews,
                            row.snapshot.list,
                        )
                }
            },
        ).also { listDiffer ->
            listDiffer.addListListener { _, _ ->
                revisionState.intValue += 1
                // After each commit the revision is bumped, the pending subfolder jump is
                // attempted now that its identity can be found in the committed list, and the
                // grid's cached span indices and groups are dropped because spans may have moved.
                jumpToPendingSubfolder()
                (recycler?.layoutManager as? GridLayoutManager)?.spanSizeLookup?.let { group ->
                    group.invalidateSpanIndexCache()
                    group.invalidateSpanGroupIndexCache()
                }
            }
        }

    /**
     * Shared empty layout returned before the first commit.
     */
    private val emptyPositions = GridAdPositions()

    /**
     * Latest input from submitList, copied so caller changes cannot affect it; the committed copy
     * lives in the snapshot.
     */
    private var requestedAlbums: List<Album> = emptyList()

    /**
     * Signature of the inputs behind the last submitted layout; an empty value forces the next
     * ensureAdPositions to rebuild.
     */
    private var adSignature = ""

    /**
     * Ad-state callbacks from the track source only rebuild while track mode is on.
     */
    private val trackAds =
        GridNativeAds(context, AdPlacement.MUSIC_TRACKS) {
            if (musicTracksMode) {
                adSignature = ""
                ensureAdPositions()
            }
        }
    /**
     * Same rule for the music-album source, limited to music-album mode.
     */
    private val musicAlbumAds =
        GridNativeAds(context, AdPlacement.MUSIC_ALBUMS_SCREEN) {
            if (musicAlbumsMode) {
                adSignature = ""
                ensureAdPositions()
            }
        }
    /**
     * Lazily created sources for category placements, keyed by placement; all are closed together
     * on release.
     */
    private val musicCategoryAds = mutableMapOf<AdPlacement, GridNativeAds>()

    /**
     * Source for the constructor placement; its callback rebuilds whatever the mode.
     */
    private val albumAds = GridNativeAds(context, adPlacement) {
        adSignature = ""
        ensureAdPositions()
    }
    /**
     * Non-grid views show a single preview, while grid views take the landscape or portrait
     * preview count from settings by current orientation.
     */
    private val albumPreviewCount: Int
        get() =
            if (currentViewType != LibraryViewType.GRID) 1
            else if (context.resources.configuration.orientation ==
                Configuration.ORIENTATION_LANDSCAPE
            ) {
                SettingsSharedPrefs.getLandscapeAlbumPreviewCount(context)
            } else {
                SettingsSharedPrefs.getPortraitAlbumPreviewCount(context)
            }

    /**
     * Maps a display position to an album index, giving -1 for ad rows, folder rows or positions
     * the layout cannot resolve to a row.
     */
    private fun sourcePosition(position: Int): Int =
        albumRows.getOrNull(adPositions.source(position))?.albumIndex ?: -1

    /**
     * Ad rows use view type 192841 and are created by the active placement's ad source; track rows
     * come from MusicQueueUi and other types inflate album, list or header cards.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Native ad rows
        if (viewType == 192841) {
            return ads.create(parent)
        }
        if (viewType == VIEW_TYPE_MUSIC_TRACK) {
            return MusicQueueUi.row(parent.context)
        }

        val inflater = LayoutInflater.from(parent.context)
        val holder =
            when (viewType) {
                VIEW_TYPE_ALBUM_LIST -> {
                    val binding = CardAlbumListBinding.inflate(inflater, parent, false)
                    AlbumListViewHolder(binding)
                }
                VIEW_TYPE_PATH_HEADER -> {
                    val binding = CardPathHeaderBinding.inflate(inflater, parent, false)
                    PathHeaderViewHolder(binding)
                }
                else -> {
                    val binding = CardAlbumBinding.inflate(inflater, parent, false)
                    AlbumViewHolder(binding)
                }
            }

        return holder
    }

    /**
     * In recycler mode positions are refreshed before binding; in shared mode the holder's
     * position and identity are recorded so later passes can find its current row.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (sharedWidth == null) {
            ensureAdPositions()
        }
        val row = differ.currentList.getOrNull(position) ?: return
        if (sharedWidth != null) sharedHolders[holder] = position to row.identity
        // Ads bind with the committed snapshot's ad unit so slots match the layout they came from;
        // full layout applies to track rows, grids, or three or more columns, and the last flag is
        // set only for non-track rows spanning two of at least three columns.
        if (holder is GridNativeAds.Holder) {
            val tracks = snapshot?.tracks == true
            val full = tracks || adColumns >= 3 || snapshot?.list == false
            val height =
                if (tracks) (112 * context.resources.displayMetrics.density).toInt() else adRowHeight

            adsFor(snapshot?.adUnit ?: activeAdPlacement).bind(
                holder,
                adPositions.rows[position].slot,
                full,
                height,
                full,
                !tracks && adColumns >= 3 && adPositions.rows[position].span == 2,
            )
            return
        }

        // Track rows bind the album's first media item; tapping play pauses or resumes when that
        // item is already current, otherwise onAlbumPlay starts it.
        if (holder is MusicQueueUi.Row) {
            val album = items[sourcePosition(position)]
            val item = album.mediaItems.firstOrNull() ?: return
            val key = MediaSortUtil.getAlbumKey(album)

            holder.name.text = album.name
            holder.detail.text = item.folderPath ?: item.folderName ?: ""
            holder.bind(
                item,
                { onTrackSettings?.invoke(item) },
                {
                    val music = ViewerMusicBridge.music
                    if (music != null && music.currentMediaItem?.mediaId == item.uri?.toString()) {
                        if (music.isPlaying) music.pause() else music.play()
                    } else {
                        onAlbumPlay?.invoke(album)
                    }
                    holder.updatePlayback()
                },
            )

            // In selection mode a row click selects a range across all albums in album-list order;
            // otherwise it goes to onAlbumClick.
            val shouldShowCheckbox = alwaysShowSelection || selection?.hasSelection() == true
            holder.showSelection(shouldShowCheckbox, selection?.isSelected(key) == true) { selection?.toggle(key) }
            holder.row.setOnLongClickListener {
                selection?.startRange(key)
                true
            }
            holder.row.setOnClickListener {
                if (selection?.hasSelection() == true) selection?.selectRange(key, items.map { MediaSortUtil.getAlbumKey(it) })
                else onAlbumClick?.invoke(album, holder.row)
            }
            return
        }

        // Tapping the header toggles the folder: add returns false when already collapsed, so the
        // path is removed instead, and the layout is rebuilt.
        if (holder is PathHeaderViewHolder) {
            val folder = albumRows[adPositions.source(position)].folder ?: return
            holder.bind(folder.name, folder.totalMedia, folder.path in collapsedPaths, folder.depth, folder.path) {
                if (!collapsedPaths.add(folder.path)) collapsedPaths.remove(folder.path)
                adSignature = ""
                ensureAdPositions()
            }
            // Shortcuts are shown only for the album screen in path layout.
            if (settingsTarget == SettingsSortTarget.ALBUMS && pathLayout) {
                snapshot?.let { model ->
                    holder.bindSubfolders(folderShortcuts(model, folder)) { shortcut ->
                        collapsedPaths.removeAll {
                            // Expands the target and every collapsed ancestor; with "DCIM" and
                            // "DCIM/Camera" collapsed, a shortcut to "DCIM/Camera" clears both, so
                            // its row becomes visible before the jump runs.
                            it == shortcut.path || shortcut.path.startsWith(it.trimEnd(*charArrayOf()) + "/")
                        }
                        pendingSubfolderJump = shortcut.identity
                        adSignature = ""
                        ensureAdPositions()
                    }
                }
            }
            return
        }

        // Resets tile sizing and forces a square cover; layout params are written only when they
        // differ, to avoid requesting layout on every bind.
        if (holder is AlbumViewHolder) {
            GridAdTileSize.apply(holder.itemView, false)
            holder.itemView.findViewById<View>(R.id.albumCover)?.let { cover ->
                val params = cover.layoutParams as ConstraintLayout.LayoutParams
                if (params.dimensionRatio != "1" || params.height != 0) {
                    params.dimensionRatio = "1"
                    params.height = 0
                    cover.layoutParams = params
                }
            }
        }

        // Non-track album holders reach this point only for album rows, so the source index is
        // valid for the committed items.
        val album = items[sourcePosition(position)]

        val key = MediaSortUtil.getAlbumKey(album)
        val mediaItems = album.mediaItems
        val isSelected = selection?.isSelected(key) == true

        if (holder is AlbumListViewHolder) {
            holder.bind(album, isSelected)
            holder.showPinned(pinnedKeys.contains(key))
            holder.showFavorite(favoriteKeys.contains(key))
        } else if (holder is AlbumViewHolder) {
            holder.setAlbumKey(key)
            holder.showPinned(pinnedKeys.contains(key))
            holder.showFavorite(favoriteKeys.contains(key))
            holder.setThumbnails(mediaItems, row.snapshot.previews)
            holder.setName(album.name)
            holder.setNrItems(album.mediaCount)
            holder.setMediaTypeCounts(album)
            holder.showSelectionOverlay(isSelected)
        }
        bindBadges(holder, album)

        // List rows expose their play button directly, grid tiles look it up by id and may not
        // have one.
        val playButton: View? =
            if (holder is AlbumListViewHolder) {
                holder.albumPlayButton
            } else {
                holder.itemView.findViewById<View>(R.id.musicAlbumPlay)
            }
        playButton?.let { button ->
            button.visibility = if (onAlbumPlay != null) View.VISIBLE else View.GONE
            button.isEnabled = album.mediaItems.isNotEmpty()
            // Albums with no media get a disabled, dimmed play button.
            button.alpha = if (button.isEnabled) 1f else 0.4f
            button.contentDescription = "Play ${album.name}"
            button.setOnClickListener { onAlbumPlay?.invoke(album) }
        }

        // Track actions are reset to defaults first so a recycled row does not keep another
        // album's actions, then the external callback can replace them.
        if (holder is AlbumListViewHolder) {
            holder.bindTrackActions(album, false, false, null, null, null)
            bindTrackActions?.invoke(holder, album)
        }

        // Cloud albums cannot be toggled, start a range or join a range, but still open on click
        // when no selection is active.
        val isCloud = album.folderPath?.startsWith("jg-cloud/") == true
        val toggleSelection = {
            if (collectionInteractive && !isCloud) {
                selection?.toggle(key)
            }
        }
        if (holder is AlbumViewHolder) {
            val showCheckbox =
                alwaysShowSelection ||
                    selection?.hasSelection() == true
            holder.showSelectionCircle(showCheckbox, isSelected)
            holder.setOnSelectionCircleClick(toggleSelection)
        } else if (holder is AlbumListViewHolder) {
            val showCheckbox =
                alwaysShowSelection ||
                    selection?.hasSelection() == true
            holder.showSelectionCircle(showCheckbox, isSelected)
            holder.setOnSelectionCircleClick(toggleSelection)
        }
        val openInfo = { openAlbum(holder) }
        if (holder is AlbumViewHolder) {
            holder.setOnExpandViewerClick(openInfo)
        } else if (holder is AlbumListViewHolder) {
            holder.setOnExpandViewerClick(openInfo)
        }

        holder.itemView.setOnLongClickListener {
            if (!isCloud && collectionInteractive) {
                selection?.startRange(key)
            }
            true
        }
        // The position is looked up again at click time because the bound position may have gone
        // stale after a rebuild.
        holder.itemView.setOnClickListener {
            if (!collectionInteractive) {
                return@setOnClickListener
            }

            val currentSelection = selection
            if (currentSelection?.hasSelection() == true) {
                if (isCloud) return@setOnClickListener

                val current = items.getOrNull(sourcePosition(positionOf(holder))) ?: return@setOnClickListener

                // Range over all non-cloud albums in display order.
                currentSelection.selectRange(MediaSortUtil.getAlbumKey(current), albumRows.mapNotNull { albumRow ->
                    items.getOrNull(albumRow.albumIndex)?.takeUnless { candidate ->
                        candidate.folderPath?.startsWith("jg-cloud/") == true
                    }?.let(MediaSortUtil::getAlbumKey)
                })
                return@setOnClickListener
            }

            openAlbum(holder)
        }
    }

    /**
     * Combines child folders and albums directly in the folder, keeps the first entry per path so
     * a child folder wins over an album with the same path, and sorts by name; diffs use the same
     * list to detect header changes.
     */
    private fun folderShortcuts(
        model: LayoutSnapshot,
        folder: MediaPathTree.Folder,
    ): List<PathHeaderViewHolder.FolderShortcut> =
        folder.children.map {
            PathHeaderViewHolder.FolderShortcut(it.name, it.path, "path:${it.path}")
        }.plus(folder.media.mapNotNull { index ->
            model.albums.getOrNull(index)?.let { album ->
                album.folderPath?.let {
                    PathHeaderViewHolder.FolderShortcut(
                        album.name,
                        it,
                        "album:${MediaSortUtil.getAlbumKey(album)}",
                    )
                }
            }
        }).distinctBy { it.path }.sortedBy { it.name }

    /**
     * Without onAlbumClick, the album's media list is published through App.mediaItems and the
     * info screen gets the album name and, when present, its folder path.
     */
    private fun openAlbum(holder: RecyclerView.ViewHolder) {
        if (!collectionInteractive) return
        val album = items.getOrNull(sourcePosition(positionOf(holder))) ?: return
        val click = onAlbumClick
        if (click != null) {
            click(album, holder.itemView)
        } else {
            App.mediaItems = album.mediaItems

            val args = Bundle().apply {
                putString("albumNameKey", album.name)
                album.folderPath?.let {
                    putString("albumFolderKey", it)
                }
            }

            Navigation.findNavController(holder.itemView)
                .navigate(R.id.action_albumsFragment_to_albumInfoFragment, args)
        }
    }

    override fun getItemCount(): Int = differ.currentList.size

    /**
     * A negative source index marks an ad row; otherwise folder rows become headers and album rows
     * take the track, list or grid type of the committed snapshot.
     */
    override fun getItemViewType(position: Int): Int {
        if (sharedWidth == null) {
            ensureAdPositions()
        }
        val source = adPositions.source(position)
        if (source < 0) {
            return 192841
        }
        if (albumRows[source].folder != null) {
            return VIEW_TYPE_PATH_HEADER
        }
        return when {
            snapshot?.tracks == true -> VIEW_TYPE_MUSIC_TRACK
            snapshot?.list == true -> VIEW_TYPE_ALBUM_LIST
            else -> VIEW_TYPE_ALBUM
        }
    }

    /**
     * Which source bound an ad holder is not tracked, so every source is offered the holder to
     * recycle.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        sharedHolders.remove(holder)
        super.onViewRecycled(holder)

        if (holder is GridNativeAds.Holder) {
            albumAds.recycle(holder)
            trackAds.recycle(holder)
            musicAlbumAds.recycle(holder)
            musicCategoryAds.values.forEach { it.recycle(holder) }
        }
        if (holder is MusicQueueUi.Row) holder.clearArtwork()

        if (holder is AlbumViewHolder) {
            holder.clearThumbnails(context)
            holder.clearIcPlay()
        }
        if (holder is AlbumListViewHolder) {
            holder.clearThumbnail(context)
        }
    }

    /**
     * The recycler is stored and adSignature cleared before ensureAdPositions so the first layout
     * reads the grid's spanCount. Listeners registered here are removed in
     * onDetachedFromRecyclerView.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        artworkRecycler = recyclerView
        MusicCoverStore.prefs(recyclerView.context)
            .registerOnSharedPreferenceChangeListener(artworkListener)
        super.onAttachedToRecyclerView(recyclerView)
        recycler = recyclerView
        recyclerView.addOnLayoutChangeListener(gridListener)
        adSignature = ""
        ensureAdPositions()
        arrivals.changes.observeForever(arrivalObserver)
        val manager = recyclerView.layoutManager as? GridLayoutManager ?: return
        // The lookup gets per-position spans, a uniform span used only when every row has the same
        // width (null in track, path or ad layouts), span indices clamped to the last column, and
        // span groups read after refreshing positions.
        manager.spanSizeLookup =
            MediaSpanLookup(
                ::adSpanSize,
                {
                    if (musicTracksMode || pathLayout || showNativeAds && ads.enabled) null
                    else if (currentViewType == LibraryViewType.LIST) manager.spanCount else 1
                },
                { adPositions.spanIndex(it).coerceAtMost((manager.spanCount - 1).coerceAtLeast(0)) },
                {
                    ensureAdPositions()
                    adPositions.spanGroup(it)
                },
            )
    }

    /**
     * Selection controls are redrawn only when the favorite or pinned sets actually changed.
     */
    fun refreshBadges() {
        val favorites = favoriteKeysOverride ?: AlbumFavorites.keys(context)
        val pinned = pinnedKeysOverride ?: SettingsSharedPrefs.getPinnedAlbumKeys(context).toSet()
        val changed = favoriteKeys != favorites || pinnedKeys != pinned
        favoriteKeys = favorites
        pinnedKeys = pinned
        if (changed) refreshSelectionControls()
    }

    /**
     * Badges are refreshed first so the rebuild binds current favorites and pins, and the cleared
     * signature forces a rebuild even for an equal list.
     */
    fun submitList(newAlbums: List<Album>) {
        refreshBadges()
        requestedAlbums = newAlbums.toList()
        adSignature = ""
        ensureAdPositions()
    }

    /**
     * Selection may change while a row is off screen, so its controls are redrawn on every attach.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        bindSelectionControls(holder, positionOf(holder))
    }

    /**
     * Redraws only pins, favorites and selection state; ad and folder rows have no album and are
     * skipped.
     */
    private fun bindSelectionControls(holder: RecyclerView.ViewHolder, position: Int) {
        val album = items.getOrNull(sourcePosition(position)) ?: return
        val key = MediaSortUtil.getAlbumKey(album)
        val isSelected = selection?.isSelected(key) == true
        when (holder) {
            is MusicQueueUi.Row -> holder.showSelection(
                alwaysShowSelection || selection?.hasSelection() == true,
                isSelected,
                { selection?.toggle(key) },
            )
            is AlbumViewHolder -> {
                holder.showPinned(pinnedKeys.contains(key))
                holder.showFavorite(favoriteKeys.contains(key))
                holder.showSelectionOverlay(isSelected)
                holder.showSelectionCircle(
                    alwaysShowSelection || selection?.hasSelection() == true,
                    isSelected,
                )
            }
            is AlbumListViewHolder -> {
                holder.showPinned(pinnedKeys.contains(key))
                holder.showFavorite(favoriteKeys.contains(key))
                holder.showSelectionOverlay(isSelected)
                holder.showSelectionCircle(
                    alwaysShowSelection || selection?.hasSelection() == true,
                    isSelected,
                )
            }
        }
    }

    /**
     * Reapplies only the external track-action callback, to list rows in both shared and recycler
     * passes.
     */
    fun refreshTrackActions() {
        sharedHolders.keys.toList().filterIsInstance<AlbumListViewHolder>().forEach { holder ->
            getAlbumForAdapterPosition(positionOf(holder))?.let {
                bindTrackActions?.invoke(holder, it)
            }
        }
        val recyclerView = recycler ?: return
        for (index in 0 until recyclerView.childCount) {
            val holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(index))

            (holder as? AlbumListViewHolder)?.let { listHolder ->
                getAlbumForAdapterPosition(listHolder.bindingAdapterPosition)?.let { album ->
                    bindTrackActions?.invoke(listHolder, album)
                }
            }
        }
    }

    fun refreshSelectionControls() {
        sharedHolders.keys.toList().forEach { bindSelectionControls(it, positionOf(it)) }
        val recyclerView = recycler ?: return
        for (index in 0 until recyclerView.childCount) {
            val holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(index))
            bindSelectionControls(holder, positionOf(holder))
        }
    }

    /**
     * Counts only album rows, one-based and skipping folder headers; with rows [folder, A, B], A
     * is visited at 1 and B at 2, and 2 is returned.
     */
    override fun visitSelectionPositions(
        keys: Set<String>,
        visit: (key: String, collectionPosition: Int, adapterPosition: Int) -> Unit,
    ): Int {
        ensureAdPositions()
        var collectionPosition = 0
        albumRows.forEachIndexed { rowIndex, row ->
            val item = items.getOrNull(row.albumIndex) ?: return@forEachIndexed
            collectionPosition++
            val key = MediaSortUtil.getAlbumKey(item)
            if (key in keys) visit(key, collectionPosition, adPositions.position(rowIndex))
        }
        return collectionPosition
    }

    /**
     * Null for positions outside the committed list.
     */
    override fun displayIdentity(position: Int): String? =
        differ.currentList.getOrNull(position)?.identity

    /**
     * Returns -1 when no committed row has the identity.
     */
    fun positionForDisplayIdentity(key: String): Int =
        differ.currentList.indexOfFirst { it.identity == key }

    /**
     * Counts the committed snapshot's albums, which can differ from the last submitList until the
     * diff commits.
     */
    val albumCount: Int get() = items.size

    val albums: List<Album> get() = items.toList()

    /**
     * Empty for ad rows, folder rows and unresolved positions.
     */
    fun getAlbumKey(position: Int): String =
        getAlbumForAdapterPosition(position)
            ?.let(MediaSortUtil::getAlbumKey)
            .orEmpty()

    fun getAlbumForAdapterPosition(position: Int): Album? {
        if (position == RecyclerView.NO_POSITION) return null
        return items.getOrNull(sourcePosition(position))
    }

    /**
     * Finds the first committed album with the key, then its row and that row's display position;
     * the rebuild submitted here may still be diffing, so the lookup uses the committed rows.
     */
    fun getAdapterPositionForAlbumKey(key: String): Int {
        val albumIndex = items.indexOfFirst { MediaSortUtil.getAlbumKey(it) == key }
            .takeIf { it != RecyclerView.NO_POSITION } ?: return RecyclerView.NO_POSITION
        ensureAdPositions()
        val positions = adPositions
        val allRowIndex = albumRows.indexOfFirst { it.albumIndex == albumIndex }
        return positions.position(allRowIndex)
    }

    /**
     * Forces a rebuild so a new view-type preference is applied.
     */
    fun refreshViewType() {
        adSignature = ""
        ensureAdPositions()
    }

    /**
     * Forces a rebuild so new preview counts reach the snapshot and the diff.
     */
    fun refreshPreviewCount() {
        adSignature = ""
        ensureAdPositions()
    }

    /**
     * View types for non-ad rows; ad rows use the separate value returned by getItemViewType.
     */
    private companion object {
        const val VIEW_TYPE_ALBUM = 0
        const val VIEW_TYPE_ALBUM_LIST = 1
        const val VIEW_TYPE_PATH_HEADER = 2
        const val VIEW_TYPE_MUSIC_TRACK = 3
    }
}
