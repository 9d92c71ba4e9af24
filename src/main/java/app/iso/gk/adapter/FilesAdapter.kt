/*
 * Turns a submitted list of file entries into display rows for a list or grid file browser. Each
 * rebuild creates one immutable Snapshot holding per-entry styles, heights and a placement plan
 * that can mix in native ad rows and spacer rows, and AsyncListDiffer publishes one Row per
 * planned position. Changes to layout, location, the ad switch, folder preferences and view
 * geometry all lead to rebuild, which does nothing when neither the entry list instance nor the
 * derived Options changed. The adapter runs either inside a RecyclerView or under a separate
 * collection host (attachCollection plus updateCollectionGeometry), and both paths register the
 * same preference listener and recreate the coroutine scope. After each commit it bumps
 * collectionRevision, reports a location change once an earlier commit exists, and serves any
 * pending focusPath.
 */
package app.iso.gk.adapter

import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.TooltipCompat
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.view.isVisible
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.iso.gk.R
import app.iso.gk.databinding.CardAlbumBinding
import app.iso.gk.databinding.CardAlbumListBinding
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.custom.RecyclerViewScale
import app.iso.gk.ui.mainnavigation.AndroidBrowseRows
import app.iso.gk.ui.viewer.AdPlacement
import app.iso.gk.ui.viewer.GridNativeAds
import app.iso.gk.utils.DocumentKind
import app.iso.gk.utils.ExternalStorageColors
import app.iso.gk.utils.FileBrowser
import app.iso.gk.utils.FilesFolderLayouts
import app.iso.gk.utils.FolderGridLayout
import app.iso.gk.utils.GallerySelection
import app.iso.gk.utils.GridAdPositions
import app.iso.gk.utils.GroupScrollTitle
import app.iso.gk.utils.LibraryViewType
import app.iso.gk.utils.MediaSpanLookup
import app.iso.gk.utils.MediaTypeSupport
import app.iso.gk.utils.SelectionPositionSource
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.StorageLocationBadge
import app.iso.gk.utils.setMediaThumbnail
import app.iso.gk.viewholder.AlbumViewHolder
import app.obvoto.shared.controls.FileSummaryPart

import com.bumptech.glide.Glide
import com.google.android.material.color.MaterialColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

import kotlin.random.Random

// File browser row adapter for flat or folder-grouped rows
class FilesAdapter(
  private val selection: GallerySelection,
  private val open: (FileBrowser.Entry) -> Unit,
  private val expand: (FileBrowser.Entry) -> Unit,
  private val create: (FileBrowser.Entry) -> Unit
) :
  RecyclerView.Adapter<RecyclerView.ViewHolder>(),
  SelectionPositionSource, AndroidBrowseRows {

  /**
   * Host used when no RecyclerView is attached; rebuild, ensureAds and folderStyle fall back to
   * it, and collectionHeight requires it to be set.
   */
  private var collectionHost: View? = null
  private var collectionLandscape = false
  /**
   * Only used for sizing while recycler is null; with a RecyclerView the view's inner width is
   * read instead.
   */
  private var collectionWidth = 0
  /**
   * Together with hasCommittedLocation, records the location of the last committed snapshot so
   * that onLocationCommitted fires only on a later commit for a different location, never on the
   * first one.
   */
  private var committedPath: String? = null
  /**
   * Path to reveal after the next commit; focusRequested clears it only once a display position is
   * found, so it waits across commits until the entry shows up.
   */
  var focusPath: String? = null
  private var hasCommittedLocation = false
  private var location: String? = null
  /**
   * Created lazily by ensureAds, and closed and dropped on location change and on either detach,
   * because its placement depends on location.
   */
  private var nativeAds: GridNativeAds? = null
  internal var onFocusPosition: ((Int) -> Unit)? = null
  var onItemActions: ((FileBrowser.Entry) -> Unit)? = null
  internal var onLocationCommitted: (() -> Unit)? = null
  /**
   * Compared by identity with requested, while previousOptions is compared by equality; when both
   * match, rebuild skips resubmitting.
   */
  private var previousEntries: List<FileBrowser.Entry>? = null
  private var previousOptions: Options? = null
  private var recycler: RecyclerView? = null
  /**
   * Set during submitLocation so that the rebuilds from setLocation, configure and submitList are
   * suppressed and replaced by a single one.
   */
  private var updatingLocation = false

  /**
   * Must differ from the other view types getItemViewType returns (0, 1 and the ad type).
   */
  private val spacerType = -190_332

  private val differ: AsyncListDiffer<Row> =
    AsyncListDiffer(this, object : DiffUtil.ItemCallback<Row>() {
      // Keys are the entry path, a SpacerKey or an AdKey, so entry rows keep their identity across
      // snapshots even when ads shift their positions.
      override fun areItemsTheSame(oldItem: Row, newItem: Row): Boolean = oldItem.key == newItem.key

      // Compares the values derived from each snapshot rather than the snapshot itself, so
      // unchanged rows are not rebound when only another part of the plan changed.
      override fun areContentsTheSame(oldItem: Row, newItem: Row): Boolean =
        oldItem.entry == newItem.entry && oldItem.placement == newItem.placement &&
          oldItem.style == newItem.style && oldItem.height == newItem.height
    }).apply {
      // Span positions are cached by the grid, so they go stale with every new list
      addListListener { _, _ ->
        (recycler?.layoutManager as? GridLayoutManager)?.spanSizeLookup?.let {
          it.invalidateSpanIndexCache()
          it.invalidateSpanGroupIndexCache()
        }
      }
    }

  /**
   * Changing this does not rebuild rows; it only bumps collectionRevision so the collection host
   * refreshes, and the new value applies to rows as they bind.
   */
  var allowSelection = true
    set(value) {
      if (field != value) {
        field = value
        collectionRevision += 1
      }
    }
  /**
   * A copy of the last submitted entries; directories, entryGroups and headings are parallel lists
   * with the same indices.
   */
  private var requested = emptyList<FileBrowser.Entry>()
  private var headings = emptyList<GroupScrollTitle.Heading>()
  private var entryGroups = emptyList<String>()
  private var directories = emptyList<Boolean>()
  /**
   * Maps storage root paths to display names for headings. setStorageRoots does not rebuild, so
   * new names appear from the next submitList on.
   */
  private var storageNames = emptyMap<String, String>()
  /**
   * Fixed per adapter instance so ad placement stays stable across rebuilds; nested folders mix in
   * the location hash.
   */
  private val seed = Random.nextInt()
  private var collectionColumns = 1

  /**
   * Compose int state, so composables reading it recompose on every bump: after each commit and
   * each allowSelection change.
   */
  override var collectionRevision: Int by mutableIntStateOf(0)
    private set

  /**
   * Rebuilds on per-folder layout keys and on the FILES span count keys; all other preference
   * changes are ignored.
   */
  private val folderPreferences =
    SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
      if (
        key?.startsWith("filesFolderLayout:") == true ||
          key == SettingsSharedPrefs.portraitSpanCountPrefKey(SettingsSortTarget.FILES) ||
          key == SettingsSharedPrefs.landscapeSpanCountPrefKey(SettingsSortTarget.FILES)
      ) {
        rebuild()
      }
    }
  /**
   * Fires on every layout pass; the Options comparison in rebuild keeps repeated calls cheap when
   * the width did not change.
   */
  private val geometry =
    View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> rebuild() }

  init {
    // The differ fills the list asynchronously, so scroll state is restored only once rows exist.
    stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
  }

  /**
   * Setting the same value does nothing; any change rebuilds with the new default style.
   */
  var layout: LibraryViewType = LibraryViewType.LIST
    set(value) {
      if (field != value) {
        field = value
        rebuild()
      }
    }

  /**
   * PATH reads as not grid, and setting false always gives LIST, even when the layout was PATH
   * before.
   */
  var grid: Boolean
    get() = layout == LibraryViewType.GRID
    set(value) {
      layout = if (value) LibraryViewType.GRID else LibraryViewType.LIST
    }

  /**
   * Setting this does not rebuild; it is copied into Options on the next rebuild and then decides
   * the expand or collapse wording of each icon.
   */
  var expanded: Set<String> = emptySet()

  /**
   * SupervisorJob keeps one failed thumbnail job from cancelling the others; the scope is
   * cancelled on detach and recreated on the next attach.
   */
  private var scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  /**
   * Loaded thumbnail items keyed by path, modification time and size, holding at most 128 of them;
   * emptied on detach.
   */
  private val metadata = LruCache<String, MediaItemObj>(128)
  /**
   * Lets at most two coroutines hold a permit at the same time.
   */
  internal val metadataReaders = Semaphore(2)

  // Display row at [position] of a snapshot's placement plan
  data class Row(val snapshot: Snapshot, val position: Int) {
    // Looks up this row's plan entry by adapter position, so a Row is only valid together with its
    // own snapshot.
    val placement: GridAdPositions.Row
      get() = snapshot.positions.rows[position]

    // Null when placement.source is not a valid entry index; ad rows and spacers bind no entry.
    val entry: FileBrowser.Entry?
      get() = snapshot.entries.getOrNull(placement.source)

    // A spacer is keyed by the path of the entry it precedes, and an ad by location and slot, so
    // the same ad slot in the same folder keeps its identity across rebuilds.
    val key: Any
      get() = if (placement.spacerBefore >= 0) {
        SpacerKey(snapshot.entries.getOrNull(placement.spacerBefore)?.path)
      } else entry?.path ?: AdKey(snapshot.location, placement.slot)

    // Rows without an entry style fall back to the snapshot-wide layout and column count.
    val style: FolderGridLayout.Style
      get() = snapshot.styles.getOrNull(placement.source)
        ?: FolderGridLayout.Style(snapshot.layout, snapshot.columns)

    // Falls back to the snapshot's default row height for non-entry rows.
    val height: Int
      get() = snapshot.heights.getOrNull(placement.source) ?: snapshot.height
  }

  /**
   * One holder class serves both styles: albumGrid and gridBinding are set only for grid rows,
   * location only for list rows.
   */
  class Holder(
    val row: FrameLayout,
    val circle: ImageView,
    val icon: ImageView,
    val name: TextView,
    val detail: TextView,
    val arrow: ImageButton,
    val plus: ImageButton,
    val location: TextView?,
    val albumGrid: AlbumViewHolder? = null,
    val gridBinding: CardAlbumBinding? = null
  ) : RecyclerView.ViewHolder(row) {
    internal var summary: SharedFileEntrySummary? = null
    internal var actions: SharedFilesActions? = null
    /**
     * Cleared on recycle; the thumbnail job compares it with its entry path before showing a
     * result on a reused holder.
     */
    var boundPath: String? = null
    var thumbnailJob: Job? = null
  }

  private class SpacerHolder(view: View) : RecyclerView.ViewHolder(view)

  private data class AdKey(val location: String?, val slot: Int)

  private data class SpacerKey(val before: String?)

  /**
   * Every input that shapes the plan; a data class so rebuild can skip when all fields are equal.
   * Both sets are copied, so later changes to the sources do not affect the comparison.
   */
  private data class Options(
    val columns: Int,
    val width: Int,
    val height: Int,
    val layout: LibraryViewType,
    val expanded: Set<String>,
    val location: String?,
    val enabled: Boolean,
    val omitted: Set<Int>,
    val styles: Map<String, FolderGridLayout.Style>
  )

  /**
   * Shared by all Rows of one submission. entries, headings, styles, heights and folderGroups are
   * indexed by entry index, while positions maps adapter positions to entries.
   */
  data class Snapshot(
    val entries: List<FileBrowser.Entry>,
    val headings: List<GroupScrollTitle.Heading>,
    val positions: GridAdPositions,
    val layout: LibraryViewType,
    val columns: Int,
    val height: Int,
    val expanded: Set<String>,
    val location: String?,
    val hasAds: Boolean,
    val styles: List<FolderGridLayout.Style>,
    val heights: IntArray,
    val folderGroups: List<String>
  )

  /**
   * Read from the first row, so it is null whenever the committed plan has no rows, and then
   * currentList is empty too.
   */
  private val snapshot: Snapshot?
    get() = differ.currentList.firstOrNull()?.snapshot

  val currentList: List<FileBrowser.Entry>
    get() = snapshot?.entries ?: emptyList()

  /**
   * Quietly does nothing when no host gives a context yet; the created ads rebuild the adapter
   * through the callback when their state changes.
   */
  private fun ensureAds() {
    if (nativeAds == null) {
      val context = recycler?.context ?: collectionHost?.context ?: return
      nativeAds = GridNativeAds(context, adPlacement) { rebuild() }
    }
  }

  /**
   * Chosen from location at each read, which is why setLocation replaces nativeAds.
   */
  val adPlacement: AdPlacement
    get() = if (location == null) AdPlacement.FILES_HOME else AdPlacement.FILES_OPEN_FOLDER

  var showNativeAds = false
    set(value) {
      if (field != value) {
        field = value
        rebuild()
      }
    }

  /**
   * The scope may have been cancelled by an earlier detach, so it is recreated before any
   * thumbnail job is launched.
   */
  internal fun attachCollection(host: View) {
    collectionHost = host
    if (!scope.isActive) scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    ensureAds()
    host.context.getSharedPreferences("Settings", 0)
      .registerOnSharedPreferenceChangeListener(folderPreferences)
  }

  /**
   * Stores all three values before one rebuild; at home, a changed column count then changes
   * Options and the plan.
   */
  internal fun updateCollectionGeometry(width: Int, columns: Int, landscape: Boolean) {
    collectionWidth = width
    collectionColumns = columns
    collectionLandscape = landscape
    rebuild()
  }

  /**
   * Mirrors attachCollection. Resetting previousOptions makes the next rebuild resubmit even with
   * unchanged input.
   */
  internal fun detachCollection() {
    collectionHost?.context?.getSharedPreferences("Settings", 0)
      ?.unregisterOnSharedPreferenceChangeListener(folderPreferences)
    collectionHost = null
    onFocusPosition = null
    onLocationCommitted = null
    scope.cancel()
    nativeAds?.close()
    nativeAds = null
    metadata.evictAll()
    previousOptions = null
  }

  override val collectionCount: Int
    get() = itemCount

  override val collectionContentCount: Int
    get() = currentList.size

  /**
   * Empty until a snapshot has been committed.
   */
  override fun displayRows(): List<GridAdPositions.Row> = snapshot?.positions?.rows.orEmpty()

  /**
   * Spacers take no height. An ad row sizes itself after the next entry row's style, for example a
   * width of 1080 and 3 columns at density 2.75 give 360 - 5 = 355 px, and a list style gives 84
   * dp.
   */
  override fun collectionHeight(position: Int): Int {
    val row = differ.currentList.getOrNull(position) ?: return 0
    if (row.placement.spacerBefore >= 0) return 0
    if (row.entry == null) {
      val style =
        differ.currentList.asSequence().drop(position + 1).firstOrNull { it.entry != null }?.style
          ?: row.style
      return if (style.grid) {
        val width = collectionWidth / style.effectiveColumns
        (width - dp(checkNotNull(collectionHost), 2)).coerceAtLeast(1)
      } else {
        dp(checkNotNull(collectionHost), 84)
      }
    }
    return row.height
  }

  /**
   * Returns the column count last set through updateCollectionGeometry, not the RecyclerView's
   * preference.
   */
  internal fun preferredFileColumns(): Int {
    return collectionColumns
  }

  /**
   * Rebinds only the selection state of entry rows; ad and spacer holders are ignored.
   */
  override fun updateCollectionSelection(holder: RecyclerView.ViewHolder, position: Int) {
    if (holder is Holder) {
      getEntryForAdapterPosition(position)?.let { bindSelection(holder, it) }
    }
  }

  fun refreshFolderLayouts() = rebuild()

  /**
   * Columns come from the RecyclerView if it can report them, else from the collection host
   * geometry.
   */
  private fun defaultStyle(): FolderGridLayout.Style {
    return FolderGridLayout.Style(
      layout,
      (recycler as? RecyclerViewScale)?.preferredColumns() ?: collectionColumns
    )
  }

  /**
   * Without any view there is no context for the preferences, so the default style is returned.
   */
  fun folderStyle(path: String): FolderGridLayout.Style {
    val view = recycler ?: collectionHost ?: return defaultStyle()
    return FilesFolderLayouts.read(
      view.context,
      path,
      (view as? RecyclerViewScale)?.landscapeColumns() ?: collectionLandscape,
      defaultStyle()
    )
  }

  /**
   * Null for ad and spacer rows; for entries, the layout group computed by FolderGridLayout.group
   * in submitList.
   */
  fun folderAt(position: Int): String? {
    val row = differ.currentList.getOrNull(position) ?: return null
    return if (row.entry == null) null else row.snapshot.folderGroups.getOrNull(row.placement.source)
  }

  /**
   * The flag suppresses the rebuilds inside, and the one rebuild after finally runs only when all
   * three steps return normally.
   */
  fun submitLocation(path: String?, entries: List<FileBrowser.Entry>, configure: () -> Unit) {
    updatingLocation = true
    try {
      setLocation(path)
      configure()
      submitList(entries)
    } finally {
      updatingLocation = false
    }
    rebuild()
  }

  /**
   * Closes and recreates the ads because adPlacement depends on location; setting the same path
   * does nothing.
   */
  fun setLocation(path: String?) {
    if (location == path) return
    nativeAds?.close()
    nativeAds = null
    location = path
    ensureAds()
    rebuild()
  }

  /**
   * The list is copied, so later changes by the caller cannot change what is shown.
   */
  fun submitList(entries: List<FileBrowser.Entry>) {
    requested = entries.toList()
    directories = requested.map(FileBrowser.Entry::directory)
    // Equal group strings are shared as one instance per group across entries.
    val uniqueGroups = HashMap<String, String>()
    entryGroups = buildList(requested.size) {
      for (entry in requested) {
        val group = FolderGridLayout.group(entry.path, entry.directory)
        add(uniqueGroups.getOrPut(group) { group })
      }
    }
    // Counts entries per parent path, e.g. /a/x and /a/y both count toward /a, giving 2.
    val directorySizes = requested.groupingBy { it.path.substringBeforeLast('/', "/") }.eachCount()
    val folders = requested.filter(FileBrowser.Entry::directory).associateBy(FileBrowser.Entry::path)
    // A directory heads with its own name and child count; a file uses its listed parent folder,
    // else the storage root name, else the last segment of the parent path.
    headings = requested.map { entry ->
      val folderPath = entry.path.substringBeforeLast('/', "/")
      if (entry.directory) {
        GroupScrollTitle.Heading(entry.name, entry.childCount)
      } else {
        val folder = folders[folderPath]
        GroupScrollTitle.Heading(
          folder?.name ?: storageNames[folderPath] ?: folderPath.substringAfterLast('/'),
          folder?.childCount ?: directorySizes[folderPath]
        )
      }
    }
    rebuild()
  }

  fun setStorageRoots(roots: List<FileBrowser.Entry>) {
    storageNames = roots.associate { it.path to it.name }
  }

  /**
   * Builds styles, heights and a placement plan from the current inputs and submits one Row per
   * planned position; it needs a view for context and density, and returns early while
   * updatingLocation is set.
   */
  private fun rebuild() {
    if (updatingLocation) return
    val view = recycler ?: collectionHost ?: return
    val columns = (view as? RecyclerViewScale)?.preferredColumns() ?: collectionColumns
    val nested = location != null
    // At least 1, so later width divisions never work with zero or a negative width.
    val width = (if (recycler == null) collectionWidth else view.width - view.paddingLeft - view.paddingRight)
      .coerceAtLeast(1)
    val fallback = defaultStyle()
    // Per-folder layout preferences apply only inside a location; at home every row uses the
    // fallback style.
    val overrides =
      if (nested) {
        entryGroups.distinct().associateWith {
          FilesFolderLayouts.read(view.context, it, (view as? RecyclerViewScale)?.landscapeColumns() ?: collectionLandscape, fallback)
        }
      } else {
        emptyMap()
      }
    val styles = FolderGridLayout.rowStyles(directories, entryGroups, overrides, fallback, nested)
    // Grid rows are a square cell minus 2 dp, list rows are 112 dp for folders and 84 dp for
    // files; e.g. width 1080 with 4 columns at density 2.75 gives 270 - 5 = 265 px.
    val heights = IntArray(styles.size) { index ->
      val style = styles[index]
      if (style.grid) {
        ((width / style.effectiveColumns) - dp(view, 2)).coerceAtLeast(1)
      } else {
        dp(view, if (requested[index].directory) 112 else 84)
      }
    }
    val gridHeight = if (fallback.grid) {
      ((width / fallback.effectiveColumns) - dp(view, 2)).coerceAtLeast(1)
    } else {
      dp(view, 84)
    }
    val options = Options(
      columns = columns,
      width = width,
      height = gridHeight,
      layout = layout,
      expanded = expanded.toSet(),
      location = location,
      enabled = showNativeAds && nativeAds?.enabled == true &&
        (nested || !fallback.grid || gridHeight / view.resources.displayMetrics.density >= 48f),
      omitted = nativeAds?.omitted?.toSet() ?: emptySet(),
      styles = overrides
    )
    // The identity check works because requested is replaced only by submitList.
    if (previousEntries === requested && previousOptions == options) return
    previousEntries = requested
    previousOptions = options
    val positions = if (nested) {
      // The predicate allows an ad slot only where a row is at least 48 dp tall, measured in dp.
      FolderGridLayout.folderPositions(
        directories,
        entryGroups,
        styles,
        fallback,
        seed xor (location?.hashCode() ?: 0),
        options.enabled,
        options.omitted
      ) { heights[it] / view.resources.displayMetrics.density >= 48f }
    } else {
      FolderGridLayout.homePositions(
        requested.size,
        fallback,
        columns,
        seed,
        options.enabled,
        options.omitted
      )
    }
    val snapshot = Snapshot(
      entries = requested,
      headings = headings,
      positions = positions,
      layout = layout,
      columns = columns,
      height = gridHeight,
      expanded = options.expanded,
      location = location,
      hasAds = positions.rows.any { it.slot >= 0 },
      styles = styles,
      heights = heights,
      folderGroups = entryGroups
    )
    // The callback runs after the diff is applied, so currentList and positions already reflect
    // this snapshot when focus is resolved.
    differ.submitList(positions.rows.indices.map { Row(snapshot, it) }) {
      // Computed before committedPath is overwritten; false on the first commit and when only
      // content changed.
      val commit = hasCommittedLocation && committedPath != snapshot.location
      committedPath = snapshot.location
      hasCommittedLocation = true
      collectionRevision += 1
      if (commit) {
        onLocationCommitted?.invoke()
      }
      focusRequested()
    }
  }

  /**
   * Maps an index in currentList to an adapter position, or -1 before any snapshot exists.
   */
  fun positionForEntryIndex(index: Int) = snapshot?.positions?.position(index) ?: -1

  override fun displayIdentity(position: Int): Any? = differ.currentList.getOrNull(position)?.key

  fun positionForDisplayIdentity(key: Any): Int {
    return differ.currentList.indexOfFirst { it.key == key }
  }

  /**
   * Ad and spacer rows have no source, so they take the heading of the row above, and index 0 is
   * used when neither row maps to an entry.
   */
  fun pathHeadingAt(position: Int): GroupScrollTitle.Heading? {
    val snapshot = snapshot ?: return null
    val index = snapshot.positions.source(position)
      .takeIf { it >= 0 }
      ?: snapshot.positions.source(position - 1).takeIf { it >= 0 }
      ?: 0
    return snapshot.headings.getOrNull(index)
  }

  fun getEntryForAdapterPosition(position: Int): FileBrowser.Entry? =
    differ.currentList.getOrNull(position)?.entry

  override fun getItemCount() = differ.currentList.size

  private fun dp(v: View, n: Int): Int = (n * v.resources.displayMetrics.density).toInt()

  /**
   * Spacer, ad, grid entry (1) and list entry (0); a position out of range reports 0.
   */
  override fun getItemViewType(position: Int): Int {
    val row = differ.currentList.getOrNull(position) ?: return 0
    return when {
      row.placement.spacerBefore >= 0 -> spacerType
      row.entry == null -> 192841
      row.style.grid -> 1
      else -> 0
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
    if (type == spacerType) {
      // A zero-height, full-width view that accessibility services skip.
      return SpacerHolder(
        View(parent.context)
          .apply {
            layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, 0)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
          }
      )
    }
    if (type == 192841) {
      // Called first so an ad holder can still be created after the ads were dropped.
      ensureAds()
      return nativeAds!!.create(parent)
    }
    val context = parent.context
    val inflater = LayoutInflater.from(context)
    val root = FrameLayout(context)
    root.layoutParams = RecyclerView.LayoutParams(
      RecyclerView.LayoutParams.MATCH_PARENT,
      RecyclerView.LayoutParams.WRAP_CONTENT
    )
    val grid = type == 1
    val list = if (grid) null else CardAlbumListBinding.inflate(inflater, root, false)

    // Strips the album card's background, elevation, stroke and count badges so a file cell shows
    // only its icon, name and summary.
    val holder = if (grid) {
      val binding = CardAlbumBinding.inflate(inflater, root, false)
      root.addView(binding.root)
      binding.albumCover.setCardBackgroundColor(Color.TRANSPARENT)
      binding.albumCover.cardElevation = 0f
      binding.albumCover.strokeWidth = 0
      binding.albumPreviewGrid.setBackgroundColor(Color.TRANSPARENT)
      listOf(
        binding.layout1.root,
        binding.layout2.root,
        binding.layout3.root,
        binding.layout4.root
      ).forEach { it.background = null }
      binding.albumInfoPanel.background = null
      val text = MaterialColors.getColor(root, R.attr.colorOnSurface)
      binding.txtName.setTextColor(text)
      binding.txtNrItems.setTextColor(text)
      binding.iconPhotoCount.isVisible = false
      binding.iconVideoCount.isVisible = false
      binding.txtPhotoCount.isVisible = false
      binding.txtVideoCount.isVisible = false
      // Made before the AlbumViewHolder so the Compose content slot renders this summary.
      val summary = SharedFileEntrySummary(binding.txtNrItems, binding.txtName)
      val actions = ImageButton(context)
      val arrow = ImageButton(context)
      val album =
        AlbumViewHolder(binding, false, true) {
          Box(Modifier.padding(5.dp)) {
            summary.Content()
          }
        }
      Holder(
        root,
        binding.selectionCircle,
        binding.layout1.thumbnail,
        binding.txtName,
        binding.txtNrItems,
        actions,
        arrow,
        null,
        album,
        binding
      ).apply { this.summary = summary }
    } else {
      checkNotNull(list)
      root.addView(list.root)
      list.thumbnail.parent.let { it as View }
        .apply {
          background = null
        }
      list.root.setPaddingRelative(dp(root, 12), dp(root, 8), dp(root, 104), dp(root, 8))
      list.iconPhotoCount.isVisible = false
      list.iconVideoCount.isVisible = false
      list.txtPhotoCount.isVisible = false
      list.txtVideoCount.isVisible = false
      Holder(
        root,
        list.selectionCircle,
        list.thumbnail,
        list.txtName,
        list.txtDetails,
        ImageButton(context),
        ImageButton(context),
        list.txtLocation,
        null,
        null
      )
    }
    // Grid holders already have a summary; list holders get one that also drives the location
    // text.
    if (holder.summary == null) {
      holder.summary = SharedFileEntrySummary(holder.detail, holder.name, holder.location)
    }
    // Grid holders pass ImageButtons that are not in any layout, and SharedFilesActions decides
    // how to place them.
    holder.actions = SharedFilesActions(
      root,
      listOf(holder.plus, holder.arrow),
      type == 1,
      list == null
    )
    // Only list rows are wired through SharedFilesListRow.
    if (list != null) {
      SharedFilesListRow(list, holder.row, checkNotNull(holder.summary), checkNotNull(holder.actions))
    }
    return holder
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    val item = differ.currentList.getOrNull(position) ?: return
    if (holder is SpacerHolder) return
    // An ad row left over from a previous location is handed back instead of bound.
    if (holder is GridNativeAds.Holder) {
      if (item.snapshot.location != location) {
        nativeAds?.recycle(holder)
        return
      }
      // Skips over consecutive ad and spacer rows to find the next entry row, whose style decides
      // the ad's height, as in collectionHeight.
      var next = position + 1
      while (
        next < differ.currentList.size &&
          differ.currentList[next].entry == null
      ) {
        next++
      }
      val style =
        differ.currentList.getOrNull(next)?.style ?: item.style
      val height =
        if (style.grid) {
          ((recycler?.let { it.width - it.paddingLeft - it.paddingRight } ?: collectionWidth) / style.effectiveColumns -
            dp(holder.itemView, 2)).coerceAtLeast(1)
        } else {
          dp(holder.itemView, 84)
        }
      // The last two flags are true for a list style or at least three columns, and for a grid ad
      // that spans twice the style's span.
      nativeAds?.bind(
        holder,
        item.placement.slot,
        true,
        height,
        !style.grid || style.effectiveColumns >= 3,
        style.grid && item.placement.span == style.span * 2
      )
      return
    }
    holder as Holder
    val entry = item.entry ?: return
    holder.boundPath = entry.path
    holder.name.text = entry.name
    // Only directories get type parts, sorted by filter key; filter 9 with named other types
    // becomes one part per type, e.g. 1 csv gives "1 csv file" and 2 give "2 csv files".
    val summaryParts =
      if (!entry.directory) {
        emptyList()
      } else {
        entry.typeCounts.entries.sortedBy { it.key }.flatMap { (filter, count) ->
          val documentKind = DocumentKind.entries.find { it.filter == filter }
          if (filter == 9 && entry.otherTypeCounts.isNotEmpty()) {
            entry.otherTypeCounts.entries.sortedBy { it.key }.map { (name, nested) ->
              FileSummaryPart((documentKind?.icon ?: R.drawable.ic_file_text).toString(), "$nested $name file${if (nested == 1) "" else "s"}")
            }
          } else {
            val label = when (filter) {
              0 -> "Folders"
              1 -> "Photos"
              2 -> "Audio"
              3 -> "Videos"
              else -> documentKind?.label ?: "Files"
            }
            val icon = when (filter) {
              0 -> R.drawable.ic_files_folder
              1 -> R.drawable.ic_photos
              2 -> R.drawable.ic_audiotrack
              3 -> R.drawable.ic_videos
              else -> documentKind?.icon ?: R.drawable.ic_file_text
            }
            listOf(FileSummaryPart(icon.toString(), "$count $label"))
          }
        }
      }
    // The third value is 3 for directories and 1 for files, and the path is passed only in PATH
    // layout.
    holder.summary?.value = SharedFileEntrySummary.Value(
      entry.detail,
      summaryParts,
      if (entry.directory) 3 else 1,
      entry.name,
      if (item.style.layout == LibraryViewType.PATH) entry.path else null
    )
    holder.row.findViewById<View>(R.id.pinBadge)?.isVisible = entry.pinned
    holder.row.findViewById<View>(R.id.favoriteBadge)?.isVisible = entry.favorite
    // Indents list rows by 20 dp per depth level, capped at 8 levels (160 dp); grid rows get no
    // indent.
    holder.row.setPadding(if (item.style.grid) 0 else dp(holder.row, entry.depth.coerceAtMost(8) * 20), 0, 0, 0)
    val primary = MaterialColors.getColor(holder.row, R.attr.colorPrimary)
    holder.plus.isVisible = entry.directory
    holder.plus.imageTintList = ColorStateList.valueOf(primary)
    holder.plus.contentDescription = "Create folder inside ${entry.name}"
    holder.plus.setOnClickListener { create(entry) }
    // Hidden for storage roots and whenever selection is not allowed, since the actions work on
    // selectable entries.
    holder.arrow.isVisible = !entry.storage && allowSelection
    holder.arrow.rotation = 0f
    holder.arrow.imageTintList = ColorStateList.valueOf(primary)
    holder.arrow.contentDescription = "Actions for ${entry.name}"
    holder.arrow.setOnClickListener { onItemActions?.invoke(entry) }
    holder.actions?.update()
    holder.row.contentDescription = "${entry.name}, ${entry.detail}"
    // Returning false for storage or disabled selection lets the long press pass on unhandled.
    holder.row.setOnLongClickListener {
      if (entry.storage || !allowSelection) return@setOnLongClickListener false
      selection.startRange(entry.path)
      true
    }
    // While a selection exists, taps on non-storage rows change the selection instead of opening.
    val openOrSelect = {
      if (selection.hasSelection() && !entry.storage) select(entry) else open(entry)
    }
    holder.row.setOnClickListener { openOrSelect() }
    holder.name.setOnClickListener { openOrSelect() }
    holder.name.contentDescription = "Open ${entry.name}"
    // Name and icon forward long presses to the row so every part starts the same range selection.
    holder.name.setOnLongClickListener { holder.row.performLongClick() }
    TooltipCompat.setTooltipText(holder.icon, null)
    // Unlike the row, the icon expands directories instead of opening them when nothing is
    // selected.
    holder.icon.setOnClickListener {
      when {
        selection.hasSelection() && !entry.storage -> select(entry)
        entry.directory -> expand(entry)
        else -> open(entry)
      }
    }
    holder.icon.contentDescription =
      if (entry.directory) {
        "${if (entry.path in item.snapshot.expanded) "Collapse" else "Expand"} ${entry.name}"
      } else {
        "Open ${entry.name}"
      }
    holder.icon.setOnLongClickListener { holder.row.performLongClick() }

    bindThumbnail(holder, entry)
    bindSelection(holder, entry)
    // Runs after thumbnail and selection binding so the storage badge is applied last.
    if (entry.storage) {
      StorageLocationBadge.bind(holder.icon, entry.path)
    }
  }

  /**
   * At home, and for storage and directories, only the placeholder is shown. Other files need a
   * media or PDF type guessed from the extension; cached items are shown at once, otherwise the
   * placeholder stays until the background load finishes.
   */
  private fun bindThumbnail(holder: Holder, entry: FileBrowser.Entry) {
    holder.thumbnailJob?.cancel()
    if (
      location == null || entry.storage || entry.directory
    ) {
      fallback(holder, entry)
      return
    }
    val mime =
      MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(entry.name.substringAfterLast('.', "").lowercase()).orEmpty()
    if (!mime.startsWith("image/") && !mime.startsWith("video/") && !mime.startsWith("audio/") && !MediaTypeSupport.isPdf(mime, entry.name)) {
      fallback(holder, entry)
      return
    }
    val key = "${entry.path}:${entry.modified}:${entry.size}"
    val cached = metadata.get(key)
    if (cached != null) {
      showThumbnails(holder, listOf(cached))
      return
    }
    // The placeholder replaces any previous entry's image while the load runs.
    fallback(holder, entry)
    holder.thumbnailJob = scope.launch {
      val item = withContext(Dispatchers.IO) { loadThumbnailItem(this@FilesAdapter, holder, entry) }
        ?: return@launch
      // A job cancelled during the IO step by a rebind or recycle stops here, before caching or
      // showing anything.
      ensureActive()
      metadata.put(key, item)
      // The holder may have been rebound to another entry while loading; the result is still
      // cached for that entry.
      if (holder.boundPath == entry.path) {
        showThumbnails(holder, listOf(item))
      }
    }
  }

  /**
   * Undoes the placeholder's padding and tint; grid holders show the item through the album grid
   * instead of the icon.
   */
  private fun showThumbnails(holder: Holder, items: List<MediaItemObj>) {
    holder.icon.setPadding(0, 0, 0, 0)
    holder.icon.imageTintList = null
    holder.icon.scaleType = ImageView.ScaleType.CENTER_CROP
    if (holder.albumGrid != null) {
      holder.albumGrid.setThumbnails(items, 1)
      return
    }
    holder.icon.setMediaThumbnail(items.first())
  }

  /**
   * Clears Glide requests and the bound-thumbnail tag so an earlier image cannot come back over
   * the placeholder.
   */
  private fun fallback(holder: Holder, entry: FileBrowser.Entry) {

    holder.albumGrid?.clearThumbnails(holder.row.context.applicationContext)
    holder.albumGrid?.showPlaceholderCover()
    Glide.with(holder.row.context.applicationContext).clear(holder.icon)
    holder.icon.setTag(R.id.boundMediaThumbnailKey, null)

    // Padding around the placeholder icon
    holder.icon.scaleType = ImageView.ScaleType.CENTER_INSIDE
    holder.icon.setPadding(
      /* left */ dp(holder.row, 8),
      /* top */ dp(holder.row, 8),
      /* right */ dp(holder.row, 8),
      /* bottom */ if (holder.gridBinding == null) {
        dp(holder.row, 8)
      } else {
        // In grid cells the bottom padding is the smaller of 64 dp and a third of a cell width,
        // e.g. 1080/3 = 360, a third is 120, which is under 176 (64 dp at density 2.75).
        dp(holder.row, 64).coerceAtMost(((recycler?.width ?: collectionWidth.coerceAtLeast(1)) / ((recycler as? RecyclerViewScale)?.preferredColumns() ?: collectionColumns)) / 3)
      }
    )
    // Icon: storage, folder or the file's document kind
    holder.icon.setImageResource(
      when {
        entry.storage -> R.drawable.ic_sd_storage
        entry.directory -> R.drawable.ic_files_classic_folder
        else ->
          DocumentKind.of(null, entry.name)?.icon ?: R.drawable.ic_system_file_picker
      }
    )
    // Tint with the theme's primary color
    holder.icon.imageTintList = ColorStateList.valueOf(MaterialColors.getColor(holder.row, R.attr.colorPrimary))
    // Only the first preview tile holds the placeholder icon; the other three are hidden.
    holder.gridBinding?.let {
      it.layout1.root.isVisible = true
      it.layout2.root.isVisible = false
      it.layout3.root.isVisible = false
      it.layout4.root.isVisible = false
    }
    // Applied only to volumes that ExternalStorageColors recognises, over the primary tint set
    // above.
    if (entry.storage && ExternalStorageColors.volume(entry.path) != null) {
      ExternalStorageColors.bind(holder.icon, entry.path)
    }
  }

  /**
   * Passes the selectable paths in list order, so the range covers entries between the anchor and
   * this one and leaves out storage roots.
   */
  private fun select(entry: FileBrowser.Entry) {
    selection.selectRange(entry.path, currentList.filterNot(FileBrowser.Entry::storage).map { it.path })
  }

  /**
   * The circle shows only while a selection exists and never for storage roots; checked state and
   * row activation follow isSelected.
   */
  private fun bindSelection(holder: Holder, entry: FileBrowser.Entry) {
    holder.circle.isVisible = selection.hasSelection() && !entry.storage
    holder.circle.setImageResource(
      if (selection.isSelected(entry.path)) R.drawable.ic_select_checked else R.drawable.ic_select_unchecked
    )
    holder.circle.isSelected = selection.isSelected(entry.path)
    holder.circle.setOnClickListener { selection.toggle(entry.path) }

    holder.row.isActivated = selection.isSelected(entry.path)
  }

  /**
   * Rebinds only attached children; off-screen holders pick up the state in onViewAttachedToWindow
   * or when bound.
   */
  fun refreshSelection() {
    val rv = recycler ?: return
    for (index in 0 until rv.childCount) {
      val holder = rv.getChildViewHolder(rv.getChildAt(index)) as? Holder ?: continue
      getEntryForAdapterPosition(holder.bindingAdapterPosition)?.let { bindSelection(holder, it) }
    }
  }

  /**
   * Cancels the thumbnail job and clears boundPath first, so a late result cannot land on the
   * reused view.
   */
  override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
    if (holder is GridNativeAds.Holder) nativeAds?.recycle(holder)
    if (holder is Holder) {
      holder.thumbnailJob?.cancel()
      holder.boundPath = null
      holder.albumGrid?.clearThumbnails(holder.row.context.applicationContext)
      Glide.with(holder.row.context.applicationContext).clear(holder.icon)
      holder.icon.setTag(R.id.boundMediaThumbnailKey, null)
    }
    super.onViewRecycled(holder)
  }

  /**
   * Selection may have changed while the view was detached, so its state is rebound each time it
   * attaches.
   */
  override fun onViewAttachedToWindow(h: RecyclerView.ViewHolder) {
    super.onViewAttachedToWindow(h)
    (h as? Holder)?.let { handle ->
      getEntryForAdapterPosition(handle.bindingAdapterPosition)?.let { bindSelection(handle, it) }
    }
  }

  /**
   * Mirrors attachCollection and installs a span lookup that reads spans, span indices and groups
   * from the current snapshot, capping spans at the manager's span count.
   */
  override fun onAttachedToRecyclerView(r: RecyclerView) {
    super.onAttachedToRecyclerView(r)
    recycler = r
    if (!scope.isActive) scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    ensureAds()
    r.addOnLayoutChangeListener(geometry)
    r.context.getSharedPreferences("Settings", 0)
      .registerOnSharedPreferenceChangeListener(folderPreferences)
    (r.layoutManager as? GridLayoutManager)?.let { manager ->
      manager.spanSizeLookup = MediaSpanLookup(
        { position ->
          (snapshot?.positions?.rows?.getOrNull(position)?.span ?: 1).coerceAtMost(manager.spanCount)
        },
        { null },
        { position -> snapshot?.positions?.spanIndex(position) ?: 0 },
        { position -> snapshot?.positions?.spanGroup(position) ?: 0 }
      )
    }
    rebuild()
  }

  /**
   * Visible children are run through onViewRecycled by hand so their jobs are cancelled and their
   * images cleared; previousOptions is reset so the next attach resubmits.
   */
  override fun onDetachedFromRecyclerView(r: RecyclerView) {
    r.context.getSharedPreferences("Settings", 0)
      .unregisterOnSharedPreferenceChangeListener(folderPreferences)
    r.removeOnLayoutChangeListener(geometry)
    scope.cancel()
    nativeAds?.close()
    nativeAds = null
    previousOptions = null
    for (i in 0 until r.childCount) {
      onViewRecycled(r.getChildViewHolder(r.getChildAt(i)))
    }
    metadata.evictAll()
    recycler = null
    super.onDetachedFromRecyclerView(r)
  }

  /**
   * Ordinals count non-storage entries from 1 in list order, e.g. [storage, a, b] with keys {b}
   * visits b with ordinal 2; the return value is the number of selectable entries.
   */
  override fun visitSelectionPositions(
    keys: Set<String>,
    visit: (path: String, ordinal: Int, position: Int) -> Unit
  ): Int {
    var ordinal = 0
    currentList.forEachIndexed { index, entry ->
      if (!entry.storage) {
        ordinal++
        if (entry.path in keys) visit(entry.path, ordinal, positionForEntryIndex(index))
      }
    }
    return ordinal
  }

  /**
   * With onFocusPosition set, the host handles the request; otherwise the RecyclerView scrolls,
   * focuses and highlights the row. Either way focusPath stays until the entry has a position.
   */
  private fun focusRequested() {
    val focus = onFocusPosition
    if (focus != null) {
      val path = focusPath ?: return
      val request = positionForEntryIndex(currentList.indexOfFirst { it.path == path })
      if (request >= 0) {
        focusPath = null
        focus(request)
      }
      return
    }
    val rv = recycler ?: return
    val path = focusPath ?: return
    val index = currentList.indexOfFirst { it.path == path }
    if (index < 0) return
    val request = positionForEntryIndex(index)
    if (request < 0) return
    focusPath = null
    rv.scrollToPosition(request)
    // Waits 250 ms so the row scrolled into place is laid out before it is looked up; if it is
    // still not bound, nothing is highlighted.
    rv.postDelayed(
      {
        val view = rv.findViewHolderForAdapterPosition(request)?.itemView ?: return@postDelayed
        view.requestFocus()
        val primaryColor = MaterialColors.getColor(view, R.attr.colorPrimary)

        // Kept so the highlight can be removed again
        val originalForeground = view.foreground

        // Outline drawn over the focused row
        val highlight = GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
            setStroke(
                /* width */ (3 * view.resources.displayMetrics.density).toInt(),
                /* color */ primaryColor
            )
            cornerRadius = 12 * view.resources.displayMetrics.density
        }

        view.foreground = highlight

        // Brief scale pulse
        view.animate().scaleX(1.04f).scaleY(1.04f).setDuration(180).withEndAction {
            view.animate().scaleX(1f).scaleY(1f).setDuration(180).start()
        }.start()

         // Restore the original foreground after 2.2 seconds
         view.postDelayed({
             // Restores only if the highlight is still in place, so a foreground set by someone
             // else in the meantime is kept.
             if (view.foreground == highlight) view.foreground = originalForeground
         }, 2200)
      },
      250
    )
  }

}
