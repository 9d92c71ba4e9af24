/*
 * Shows the contents of one opened album, or of the recycle bin, in a shared scrolling media grid
 * with search, alphabet-letter filtering, media-type filters, pinned/favorite ordering and a
 * multi-select drawer. Fragment arguments pick the mode: a folder or media type narrows library
 * items, the recycle-bin flag without a group shows recycled groups above loose recycled items,
 * and with a group shows that group's items only. Most input changes go through
 * submitOpenedAlbumItems, which filters and sorts off the main thread, runs the search helper and
 * hands the results to a first-screen snapshot that renders them via renderOpenedResults.
 * Permanent deletion collects a pending purge, walks it through system delete prompts in batches,
 * then deletes with a progress dialog. Listeners, jobs and adapter hooks set up in onViewCreated
 * are released in onDestroyView.
 */
package app.iso.gk.ui.album

import kotlin.jvm.internal.Ref
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.SpannableString
import android.text.Spanned
import android.text.format.Formatter
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.collectAsState
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavOptions
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.adapter.AlbumAdapter
import app.iso.gk.adapter.LibraryAdapter
import app.iso.gk.databinding.LayoutLibraryBinding
import app.iso.gk.main.App
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.custom.RecycleSourceTabs
import app.iso.gk.ui.custom.SharedBrowserEmptyState
import app.iso.gk.ui.custom.SharedHeaderSearch
import app.iso.gk.ui.edit.AlbumsDestinationSheet
import app.iso.gk.ui.mainnavigation.SharedAndroidBrowseCollection
import app.iso.gk.ui.mainnavigation.installSharedMediaCollection
import app.iso.gk.ui.offcanvas.SelectionDrawerController
import app.iso.gk.ui.offcanvas.SelectionOffCanvas
import app.iso.gk.ui.offcanvas.SettingsOffCanvas
import app.iso.gk.ui.openSharedDialog
import app.iso.gk.ui.showSharedRecyclePurgeConfirmation
import app.iso.gk.ui.viewer.AdPlacement
import app.iso.gk.ui.viewer.browserMediaItems
import app.iso.gk.utils.AlbumRefreshScope
import app.iso.gk.utils.AlphabetSearchFilter
import app.iso.gk.utils.AlphabetSearchStrip
import app.iso.gk.utils.AppDiagnostics
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.CrossAlbumSelection
import app.iso.gk.utils.DeleteExecution
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.FileAccessPrompt
import app.iso.gk.utils.FirstScreenSnapshot
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.GallerySelection
import app.iso.gk.utils.GridRecyclePermissions
import app.iso.gk.utils.GridScreenUi
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.LibraryViewType
import app.iso.gk.utils.MediaArrivals
import app.iso.gk.utils.MediaSearchHelper
import app.iso.gk.utils.MediaSortUtil
import app.iso.gk.utils.MediaTypeFilterPrefs
import app.iso.gk.utils.NameSearch
import app.iso.gk.utils.PinStore
import app.iso.gk.utils.PriorityHeader
import app.iso.gk.utils.PrioritySorting
import app.iso.gk.utils.RecycleAlbums
import app.iso.gk.utils.RecycleBinUtil
import app.iso.gk.utils.RecycleMediaState
import app.iso.gk.utils.RecycleSources
import app.iso.gk.utils.SearchDuplicateScope
import app.iso.gk.utils.SelectionActions
import app.iso.gk.utils.SelectionPositionSource
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.StartupTabs
import app.iso.gk.utils.ViewerReturnFocus
import app.iso.gk.utils.ViewerSelectionSync
import app.iso.gk.utils.installSearchBack
import app.iso.gk.utils.showDeleteMedias
import app.iso.gk.utils.showMessage
import app.iso.gk.utils.isAppOwnedRecycleFile
import app.iso.gk.utils.hasAllFilesAccess
import app.iso.gk.utils.setHeaderMediaCount
import app.iso.gk.viewmodel.FavoritesViewModel
import app.iso.gk.viewmodel.LibraryViewModel
import app.iso.gk.viewmodel.MoveMediaViewModel
import app.iso.gk.viewmodel.MoveOrigin
import app.obvoto.shared.screens.RecycleDeletionProgress
import app.obvoto.shared.screens.matchesRecycleSource
import app.obvoto.shared.screens.showPullRefreshIndicator
import dagger.hilt.android.AndroidEntryPoint
import java.text.NumberFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * State is split between values kept across view recreation and saved in the bundle (scroll
 * position, search, recycle source, seeded items) and view-scoped helpers that are rebuilt in
 * onViewCreated and dropped in onDestroyView.
 */
@AndroidEntryPoint(androidx.fragment.app.Fragment::class)
class AlbumInfoFragment : Hilt_AlbumInfoFragment() {
    lateinit var binding: LayoutLibraryBinding
    private lateinit var headerSearch: SharedHeaderSearch

    /**
     * Lazy because requireContext cannot be called while the fragment is being constructed.
     */
    private val pinPreferences by lazy { requireContext().getSharedPreferences("ordered_pins", Context.MODE_PRIVATE) }
    /**
     * Resubmits when the "media" key changes, so pin edits made elsewhere reorder this grid; the
     * view check ignores callbacks that arrive while no view exists.
     */
    private val pinOrderListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "media" && view != null) submitOpenedAlbumItems()
    }
    private val viewerReturnFocus = ViewerReturnFocus(this)
    private val duplicateScope = SearchDuplicateScope()
    private var alphabetStrip: AlphabetSearchStrip? = null
    /**
     * Holds text only while search is expanded; onCreate and onViewStateRestored blank it when the
     * search is collapsed.
     */
    private var searchQuery = ""
    private var searchExpanded = false
    private val alphabet = AlphabetSearchFilter()
    /**
     * Null means every recycle source is shown; tapping the selected tab again sets it back to
     * null.
     */
    private var recycleSource: String? = null
    private var recycleSourceTabs: RecycleSourceTabs? = null
    private val recycleSourceRefresh = Runnable { if (view != null) submitOpenedAlbumItems() }
    /**
     * Any write to the two recycle preference stores drops the cached snapshot and schedules one
     * refresh 150 ms later; removing the pending callback first means a burst of writes 100 ms
     * apart produces a single refresh.
     */
    private val recycleSourceListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> recycleSourceSnapshot = null
            view?.removeCallbacks(recycleSourceRefresh)
            view?.postDelayed(recycleSourceRefresh, 150)
        }
    private var recycleSourceSnapshot: RecycleSources.Snapshot? = null
    /**
     * Computes the source snapshot once and reuses it until the listener above clears it.
     */
    private fun recycleSources(): RecycleSources.Snapshot = recycleSourceSnapshot
        ?: RecycleSources.snapshot(requireContext()).also { recycleSourceSnapshot = it }
    /**
     * Only the recycle root filters by source; inside a recycle group or a normal album the list
     * passes through unchanged.
     */
    private fun sourceFilteredItems(items: List<MediaItemObj>): List<MediaItemObj> =
        if (isRecycleRoot) recycleSources().filter(items, recycleSource) else items
    /**
     * Builds recycle groups from the current items and drops any group whose folder path the
     * gallery profile does not allow.
     */
    private fun allRecycleGroups(): List<Album> = RecycleAlbums.albums(requireContext(), openedAlbumItems)
        .filter { GalleryProfiles.allowsRecycleGroup(requireContext(), it.folderPath.orEmpty()) }

    /**
     * If the remembered source is no longer among the available tabs it is reset to null, so the
     * filter cannot stay pinned to a tab that has disappeared.
     */
    private fun refreshRecycleSourceTabs() {
        if (!isRecycleRoot) return
        val tabs = recycleSources().available(openedAlbumItems, allRecycleGroups())
        if (recycleSource !in tabs) recycleSource = null
        recycleSourceTabs?.render(tabs, recycleSource)
    }

    /**
     * Scroll state of the shared collection; copied out in onDestroyView and onSaveInstanceState
     * and passed back into installSharedMediaCollection when the view is rebuilt.
     */
    private var loopPasses = 1
    private var sharedIndex = 0
    private var sharedOffset = 0
    private var sharedCollection: SharedAndroidBrowseCollection? = null
    /**
     * True for a non-blank query or any selected letter; it switches the title to a result count,
     * turns off snapshot caching and makes recycle groups match by name.
     */
    private val hasSearchFilter get() = searchQuery.isNotBlank() || alphabet.selected.isNotEmpty()
    /**
     * Returns true when it consumed a back action. It declines while the cross-album selection
     * keeps the drawer open, or when neither the grid nor the viewer has anything selected;
     * otherwise it clears both selections, closes the drawer and disables the back callback.
     */
    fun clearSelectionForBack(): Boolean {
        if (CrossAlbumSelection.keepsDrawerOpen()) return false
        if (!selection.hasSelection() && !App.viewerMultiSelectActive) return false
        CrossAlbumSelection.clear(); selection.clear(); selectionDrawer.dismiss(); adapter.refreshMultiSelectControls()
        selectionBack?.isEnabled = false
        return true
    }
    private var selectionBack: OnBackPressedCallback? = null
    /**
     * Chooses which stored sort mode and view type apply: the recycle bin target or the
     * opened-album target.
     */
    private val settingsTarget: SettingsSortTarget get() = if (arguments?.getBoolean(RECYCLE_BIN_KEY) == true) SettingsSortTarget.RECYCLE_BIN else SettingsSortTarget.OPENED_ALBUM
    private val recycleGroup get() = arguments?.getString(RECYCLE_GROUP_KEY)
    private val isRecycleScreen get() = arguments?.getBoolean(RECYCLE_BIN_KEY) == true
    /**
     * The recycle root is the recycle bin opened without a group argument; only it shows group
     * rows above loose items.
     */
    private val isRecycleRoot get() = isRecycleScreen && recycleGroup == null
    /**
     * Used only on the recycle root, where its rows sit above the media adapter in the same
     * collection.
     */
    private val recycleAlbumAdapter: AlbumAdapter by lazy {
        AlbumAdapter(requireContext(), showNativeAds = true, adPlacement = AdPlacement.TRASH)
    }
    /**
     * Any structural change in the group list makes the media adapter recompute its view types,
     * because its adPrefix reads the group count.
     */
    private val recycleAdObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() = adapter.refreshViewType()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = adapter.refreshViewType()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = adapter.refreshViewType()
        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = adapter.refreshViewType()
    }
    /**
     * Group rows come first, so their reported positions are used as is and their total height is
     * added to each media row's top; for example, a media row at top 40 below groups totalling 300
     * is reported at 340.
     */
    private val recycleSelectionPositions = object : SelectionPositionSource {
        override fun visitSelectionPositions(keys: Set<String>, visit: (String, Int, Int) -> Unit): Int {
            val albumHeights = recycleAlbumAdapter.visitSelectionPositions(keys, visit)
            return albumHeights + adapter.visitSelectionPositions(keys) { key, top, height ->
                visit(key, albumHeights + top, recycleAlbumAdapter.itemCount + height)
            }
        }
    }
    /**
     * Recycle screens get no album key, so view types are not stored per folder there.
     */
    private val adapter by lazy {
        LibraryAdapter(
            requireActivity(),
            showViewerThumbnailStrip = true,
            settingsTarget = settingsTarget,
            albumKey = if (settingsTarget == SettingsSortTarget.RECYCLE_BIN) null else ::getFolderViewKey
        )
    }
    /**
     * Taken from the App instance rather than scoped to this fragment, so the library list is
     * shared with other screens.
     */
    val viewModel: LibraryViewModel by lazy { (requireActivity().application as App).libraryViewModel }
    private val favoritesViewModel: FavoritesViewModel by activityViewModels()
    private val moveMediaViewModel: MoveMediaViewModel by activityViewModels()
    /**
     * Tied to the fragment's lifecycleScope; submitOpenedAlbumItems and onDestroyView cancel its
     * pending work.
     */
    private val searchHelper: MediaSearchHelper<MediaItemObj> by lazy { MediaSearchHelper.forMedia(lifecycleScope) }
    /**
     * Rebuilt for each view and nulled in onDestroyView, so results that arrive after teardown are
     * dropped by the safe calls.
     */
    private var startup: FirstScreenSnapshot<MediaItemObj>? = null
    /**
     * Each new mediaItems update cancels the previous job, so only the latest selection writes
     * openedAlbumItems.
     */
    private var albumRefreshJob: Job? = null
    /**
     * Cancelled on each resubmit, so results from an older filter state never reach the screen.
     */
    private var openedResultsJob: Job? = null
    /**
     * Caches the result of openFolder so the IO lookup runs once per fragment instance rather than
     * once per view.
     */
    private var openedPriorityScope: String? = null
    /**
     * False while the contents are still unknown; it drives the loading title, the empty-state
     * view and the pull-refresh indicator.
     */
    var openedContentsReady = false
    private var searchResultCount = 0
    private var recycleResultBytes = 0L
    /**
     * Set after the first view creation so that a rebuilt view keeps the current openedAlbumItems
     * instead of reseeding them.
     */
    private var moveReturnInitialized = false
    val selection = GallerySelection()
    /**
     * Wires the drawer to this fragment's action list, count label, action handler, clear
     * callback, root view, selection and scrolling of the shared collection.
     */
    private val selectionDrawer: SelectionDrawerController by lazy {
        SelectionDrawerController(
            this,
            ::buildSelectionActions,
            { "$it ${getString(if (it == 1) R.string.item else R.string.items)}" },
            ::onSelectionAction,
            {
                CrossAlbumSelection.clear()
                selection.clear()
            },
            { if (::binding.isInitialized) binding.root else null },
            { null },
            selection,
            { selectedMedia() },
            selectionPositions = {
                if (isRecycleRoot) recycleSelectionPositions else adapter
            },
            scrollToSelection = { sharedCollection?.scrollTo(it) },
            selectionInsetChanged = { sharedCollection?.setSelectionInset(it) }
        )
    }
    /**
     * Given a getter and a clearer for itemsToDelete, plus a callback that starts the delete once
     * the needed permission is granted.
     */
    val recyclePermissions = GridRecyclePermissions(
        this,
        { itemsToDelete },
        { itemsToDelete = emptyList() },
        { startConfirmedDelete() }
    )
    var itemsToDelete: List<MediaItemObj> = emptyList()
    private var deletingRecycleBin = false
    /**
     * Items waiting for permanent deletion while system delete prompts are shown; non-empty also
     * blocks a second purge from starting.
     */
    private var pendingPurge: List<MediaItemObj> = emptyList()
    private var pendingPurgeGroups: List<String> = emptyList()
    /**
     * The batch of URIs shown in the current system prompt, and the set approved so far across all
     * batches.
     */
    private var purgeRequested: List<Uri> = emptyList()
    private var purgeApproved = emptySet<Uri>()
    /**
     * Registered at construction, as the Activity Result API requires registration before the
     * fragment is started.
     */
    private val purgePermission = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Approval adds the current batch to the approved set, then the loop asks for the next
            // batch or starts deleting.
            purgeApproved = purgeApproved + purgeRequested
            requestNextPurgePermission()
        } else {
            // On cancel, items approved in earlier batches are still deleted; the message appears
            // only if nothing was approved. For example, with 1200 URIs, two approved batches of
            // 500 and a cancelled third, 1000 items are deleted.
            if (!reconcileApprovedPurge()) requireContext().showMessage("Delete canceled. Files were kept.")
        }
    }
    private var favoriteIds = emptySet<Long>()
    internal var openedAlbumItems: List<MediaItemObj> = emptyList()
    private var albumName: String? = null
    private var refreshScope: AlbumRefreshScope? = null
    /**
     * Read from preferences on every access and scoped per album, so each album remembers its own
     * type filter.
     */
    private val activeMediaTypeFilter: Int?
        get() = MediaTypeFilterPrefs.get(requireContext(), mediaFilterScope)

    /**
     * Keyed by folder argument when present, otherwise by album name; the recycle root therefore
     * uses its localized title.
     */
    private val mediaFilterScope: String
        get() = "album:${arguments?.getString(ALBUM_FOLDER_KEY) ?: albumName.orEmpty()}"

    private fun setActiveMediaTypeFilter(value: Int?) = MediaTypeFilterPrefs.set(requireContext(), mediaFilterScope, value)

    /**
     * Fallback chain: folder argument, then the first item's folder path, then "collection:" plus
     * the album name.
     */
    private fun getFolderViewKey(): String =
        arguments?.getString(ALBUM_FOLDER_KEY) ?: openedAlbumItems.firstOrNull()?.folderPath ?: "collection:${albumName.orEmpty()}"

    /**
     * Restores scroll state, recycle source, search query and letters; view-related search state
     * is applied later in onViewStateRestored.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loopPasses = savedInstanceState?.getInt("grid.loop.passes", 1) ?: 1
        sharedIndex = savedInstanceState?.getInt("opened.shared.index") ?: 0
        sharedOffset = savedInstanceState?.getInt("opened.shared.offset") ?: 0
        recycleSource = savedInstanceState?.getString("recycle.source")
        searchQuery = savedInstanceState?.getString("search.query").orEmpty()
        searchExpanded = savedInstanceState?.getBoolean("search.expanded") == true
        // A collapsed search never carries a query over.
        if (!searchExpanded) searchQuery = ""
        savedInstanceState?.getStringArrayList("search.letters")?.forEach { alphabet.toggle(it) }
        // The recycle root takes its title from resources; recycle groups and albums take the name
        // from the arguments.
        albumName = if (arguments?.getBoolean(RECYCLE_BIN_KEY) == true && recycleGroup == null) getString(R.string.recycle_bin) else arguments?.getString(
            ALBUM_NAME_KEY)
    }

    /**
     * Prefers live values from the shared collection and falls back to the fields copied in
     * onDestroyView when no view exists.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("grid.loop.passes", sharedCollection?.passes ?: loopPasses)
        outState.putInt("opened.shared.index", sharedCollection?.state?.firstVisibleItemIndex ?: sharedIndex)
        outState.putInt("opened.shared.offset", sharedCollection?.state?.firstVisibleItemScrollOffset ?: sharedOffset)
        outState.putString("recycle.source", recycleSource)
        outState.putString("search.query", searchQuery)
        outState.putBoolean("search.expanded", searchExpanded)
        outState.putStringArrayList("search.letters", ArrayList(alphabet.selected))
    }

    /**
     * Runs after onViewCreated, so headerSearch exists here; it reapplies the restored search
     * state to the header and resubmits.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedInstanceState?.let {
            searchQuery = it.getString("search.query").orEmpty()
            searchExpanded = it.getBoolean("search.expanded")
            if (!searchExpanded) searchQuery = ""
        }
        headerSearch.query = searchQuery
        renderSearch()
        submitOpenedAlbumItems()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = LayoutLibraryBinding.inflate(inflater, container, false)
        binding.collapsingToolbar.title = albumName
        // The recycle root has no back arrow; every other mode shows one.
        if (isRecycleRoot) binding.toolbar.navigationIcon = null
        else binding.toolbar.setNavigationIcon(R.drawable.ic_go_back)
        binding.layoutNoData.run {
            // The retry action of the empty state forwards to a click on the no-data layout root.
            SharedBrowserEmptyState(this, R.drawable.ic_albums, txtNoData.text.toString())
                .onRetry = { binding.layoutNoData.root.performClick() }
        }
        // The menu button is hidden here although setListeners still attaches its click handler.
        binding.btnMenu.visibility = View.GONE
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts disabled and is enabled by selection changes; when clearSelectionForBack
        // declines, it disables itself and dispatches back again so the next handler runs.
        selectionBack = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() { if (!clearSelectionForBack()) { isEnabled = false; requireActivity().onBackPressedDispatcher.onBackPressed() } }
        }.also { requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, it) }
        updateHeaderFilterState()
        // Must run before installSharedMediaCollection, which receives the group adapter, so the
        // group observer and adPrefix are set up before rows are laid out.
        setUpRecycleGroups()
        val target = settingsTarget
        // Installs the collection with the saved loop passes, index and offset; the enabled lambda
        // reports false while the startup snapshot is showing a preview.
        sharedCollection = installSharedMediaCollection(
            binding, adapter, viewLifecycleOwner.lifecycleScope, target, if (isRecycleScreen) "RecycleForwardLoop" else "OpenedAlbumsForwardLoop", "shared.opened.album.collection", loopPasses, sharedIndex, sharedOffset,
            { }, { onCollectionRowsChanged() }, { startup?.preview != true }, { onCollectionViewType(target) }, { onCollectionViewTypeChanged(target, it) },
            if (isRecycleRoot) recycleAlbumAdapter else null, showHeaderColumnControls = !isRecycleScreen
        )
        // On the recycle root the group rows come before media rows, so the group count is passed
        // as the row offset.
        viewerReturnFocus.attach(adapter, sharedCollection!!) { if (isRecycleRoot) recycleAlbumAdapter.itemCount else 0 }
        // Read only when the key is present, since getInt would otherwise return 0 for a missing
        // key.
        val mediaTypeForFolder = if (arguments?.containsKey(ALBUM_MEDIA_TYPE_KEY) == true) arguments?.getInt(ALBUM_MEDIA_TYPE_KEY) else null
        val folderKey = arguments?.getString(ALBUM_FOLDER_KEY)
        // First seeding: recycle screens from the current recycle list, an album opened without
        // folder or media type from browserMediaItems minus recycled items, any other album empty
        // until the mediaItems observer fills it.
        if (!moveReturnInitialized) openedAlbumItems =
            if (isRecycleScreen) recycleItems(viewModel.recycleBinItems.value ?: emptyList())
            else if (folderKey == null && mediaTypeForFolder == null) browserMediaItems.filter { !RecycleBinUtil.isRecycleBinMedia(it) }
            else emptyList()
        // Ready at once only when the items are already known: the recycle list is loaded, or the
        // album comes from browserMediaItems.
        openedContentsReady = if (isRecycleScreen) viewModel.recycleBinItems.value != null else folderKey == null && mediaTypeForFolder == null
        moveReturnInitialized = true
        // Created once per fragment. The folder comes from the argument or from the only distinct
        // folder among the seeded items; items from two folders give null. A media-type argument
        // replaces the folder with null.
        if (refreshScope == null) {
            val folder = folderKey ?: openedAlbumItems.map { it.folderPath ?: it.folderName }.distinct().singleOrNull()
            refreshScope = AlbumRefreshScope(if (mediaTypeForFolder != null) null else folder, mediaTypeForFolder, openedAlbumItems.map { it.id }.toSet())
        }
        // Scoped by the arguments' string form. While a preview is shown, non-recycle screens
        // reselect the items through refreshScope and drop recycled items before rendering.
        startup = FirstScreenSnapshot(
            fragment = this,
            scope = "opened:${arguments}",
            hasItems = { adapter.currentList.isNotEmpty() },
            render = { items ->
                adapter.collectionInteractive = startup?.preview != true
                if (isRecycleRoot) recycleAlbumAdapter.collectionInteractive = startup?.preview != true
                renderOpenedResults(if (startup?.preview == true && !isRecycleScreen) refreshScope!!.select(items).filter { !RecycleBinUtil.isRecycleBinMedia(it) } else items)
            }
        )
        pinPreferences.registerOnSharedPreferenceChangeListener(pinOrderListener)
        // Resubmits only when the query actually differs from the stored one.
        headerSearch = SharedHeaderSearch(
            placeholder = binding.headerSearchView,
            onQueryChange = { if (searchQuery != it) { searchQuery = it; submitOpenedAlbumItems() } }
        )
        // The recycle root shares a visibility scope for the strip; clearing the query is how it
        // hides the keyboard.
        alphabetStrip = AlphabetSearchStrip(
            binding.appBar, headerSearch, alphabet,
            visibilityScope = if (isRecycleRoot) "recycle" else null,
            hideKeyboard = { headerSearch.query = "" }, changed = ::submitOpenedAlbumItems
        )
        setListeners()
        // A search back action behaves like tapping the search button, which collapses the search.
        installSearchBack(headerSearch) { binding.btnSearch.performClick() }
        setObservers()
        setUpTracker()
        setSortingListener()
        updateAlbumTitle()
        updateHeaderMediaCounts(openedAlbumItems)
        setUpEmptyRecycleBinButton()
        // Recycle screens use the fixed "recycle_bin" scope; albums resolve theirs once on IO,
        // install the PriorityHeader, then resubmit since the priority scope is now known.
        viewLifecycleOwner.lifecycleScope.launch {
            val scope = if (isRecycleScreen) "recycle_bin"
            else {
                val key = arguments?.getString(ALBUM_FOLDER_KEY) ?: albumName.orEmpty()
                openedPriorityScope
                    ?: withContext(Dispatchers.IO) { openFolder(key) }.also { openedPriorityScope = it }
            }
            PriorityHeader(
                viewLifecycleOwner, binding.appBar, binding.collapsingToolbar, scope,
                findDuplicates = ::openSearchDuplicates, changed = { submitOpenedAlbumItems() }
            )
            if (!isRecycleScreen) submitOpenedAlbumItems()
        }
        if (isRecycleRoot) {
            // Selection is cleared before switching source; tapping the active source clears the
            // filter.
            recycleSourceTabs = RecycleSourceTabs(viewLifecycleOwner, binding.appBar) { source ->
                selection.clear(); recycleSource = if (recycleSource == source) null else source
                submitOpenedAlbumItems()
            }
            // Both stores feed the source snapshot, so a change in either rebuilds the tabs;
            // onDestroyView unregisters the same stores.
            listOf("recycle_media_state", "recycled_albums").forEach {
                requireContext().getSharedPreferences(it, Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(recycleSourceListener)
            }
        }
        // Initial render with whatever items were seeded above.
        submitOpenedAlbumItems()
    }

    /**
     * Row changes move drawer anchors and the viewer return position, so both are recomputed.
     */
    private fun onCollectionRowsChanged() { selectionDrawer.refreshPositions(); viewerReturnFocus.rowsChanged() }

    /**
     * Recycle screens store the view type per settings target; albums store it per folder key.
     */
    private fun onCollectionViewType(target: SettingsSortTarget): LibraryViewType =
        if (isRecycleScreen) SettingsSharedPrefs.getLibraryViewType(target, requireContext())
        else SettingsSharedPrefs.getAlbumViewType(getFolderViewKey(), requireContext())

    private fun onCollectionViewTypeChanged(target: SettingsSortTarget, value: LibraryViewType) {
        if (isRecycleScreen) SettingsSharedPrefs.setLibraryViewType(target, value, requireContext())
        else SettingsSharedPrefs.setAlbumViewType(getFolderViewKey(), value, false, requireContext())
    }

    /**
     * Applies the gallery profile first, then, inside a recycle group, keeps only items whose
     * group equals the argument.
     */
    private fun recycleItems(items: List<MediaItemObj>): List<MediaItemObj> {
        val recycled = GalleryProfiles.recycled(requireContext(), items)
        if (recycleGroup == null) return recycled
        return recycled.filter { RecycleAlbums.group(requireContext(), it) == recycleGroup }
    }

    private fun setListeners() {
        // Pull-to-refresh starts only when the collection cannot scroll further back, i.e. it is
        // at its top.
        binding.swipeRefresh.setOnChildScrollUpCallback { _, _ -> sharedCollection?.state?.canScrollBackward == true }
        binding.swipeRefresh.setOnRefreshListener {
            LibraryDebugLog.mark(requireContext(), "album.refresh.gesture")
            viewModel.refreshMediaItems()
        }
        binding.btnSearch.visibility = View.VISIBLE
        // Toggles search; the query is cleared before the chrome is re-rendered.
        binding.btnSearch.setOnClickListener { searchExpanded = !searchExpanded
            // Collapsing the search clears the query.
            if (!searchExpanded) headerSearch.query = ""
            renderSearch(searchExpanded) }
        binding.toolbar.setNavigationOnClickListener {
            // The first back tap clears a selection; only when nothing was cleared does it pop the
            // back stack.
            if (!clearSelectionForBack()) it.findNavController().popBackStack()
        }
        binding.btnMenu.setOnClickListener {
            activity?.let {
                SettingsOffCanvas.newInstance(
                    settingsTarget = settingsTarget,
                    folderViewKey = getFolderViewKey()
                ).show(it.supportFragmentManager, "settings")
            }
        }
        // Tapping the active header clears its filter; music toggles value 2, photos value 1 and
        // videos value 3.
        binding.layoutHeaderMusic.setOnClickListener {
            setActiveMediaTypeFilter(if (activeMediaTypeFilter == 2) null else 2)
            updateHeaderFilterState(); submitOpenedAlbumItems()
        }
        binding.layoutHeaderPhotos.setOnClickListener {
            setActiveMediaTypeFilter(if (activeMediaTypeFilter == 1) null else 1)
            updateHeaderFilterState(); submitOpenedAlbumItems()
        }
        binding.layoutHeaderVideos.setOnClickListener {
            setActiveMediaTypeFilter(if (activeMediaTypeFilter == 3) null else 3)
            updateHeaderFilterState(); submitOpenedAlbumItems()
        }
    }

    /**
     * Only the recycle root has group rows. adPrefix gives the media adapter the group count, the
     * span when albums use list view or 1 otherwise, and the group adapter's ad seed.
     */
    private fun setUpRecycleGroups() {
        if (!isRecycleRoot) return
        adapter.adPrefix = {
            val span = adapter.span
            val albumsAsList = SettingsSharedPrefs.getLibraryViewType(SettingsSortTarget.ALBUMS, requireContext()) == LibraryViewType.LIST
            Triple(recycleAlbumAdapter.albums.size, if (albumsAsList) span else 1, recycleAlbumAdapter.adSeed)
        }
        recycleAlbumAdapter.registerAdapterDataObserver(recycleAdObserver)
        recycleAlbumAdapter.selection = selection
        // Opening a group navigates to this same fragment with the recycle flag and the group's
        // folder path as the group argument.
        recycleAlbumAdapter.onAlbumClick = { album, clicked ->
            clicked.findNavController().navigate(
                R.id.albumInfoFragment,
                Bundle().apply {
                    putBoolean(RECYCLE_BIN_KEY, true)
                    putString(RECYCLE_GROUP_KEY, album.folderPath)
                    putString(ALBUM_NAME_KEY, album.name)
                }
            )
        }
    }

    /**
     * Selected groups with no media; they add no items to selectedMedia, so restore and delete
     * pass them separately.
     */
    private fun selectedEmptyGroups() = if (isRecycleRoot) {
        recycleAlbumAdapter.albums.filter { it.mediaItems.isEmpty() && selection.keys.contains(it.folderPath) }
    } else emptyList()

    private fun setUpEmptyRecycleBinButton() {
        binding.btnEmptyRecycleBin.visibility = if (isRecycleScreen) View.VISIBLE else View.GONE
        binding.btnEmptyRecycleBin.setOnClickListener { emptyRecycleBin() }
    }

    /**
     * When loading ends with an empty library and no refresh job running, no items will arrive, so
     * the screen is marked ready and resubmitted to show the empty state.
     */
    private fun setObservers() {
        viewModel.isLoadingMediaItemsMLD().observe(viewLifecycleOwner) { loading ->
            if (loading == false && !isRecycleScreen && viewModel.mediaItems.value?.isEmpty() == true
                && albumRefreshJob?.isActive != true) {
                openedContentsReady = true
                updateAlbumTitle()
                submitOpenedAlbumItems()
            }
            binding.swipeRefresh.isRefreshing = showPullRefreshIndicator(
                refreshing = binding.swipeRefresh.isRefreshing,
                libraryLoading = loading == true || !openedContentsReady
            )
        }
        // Ignored on non-recycle screens; otherwise replaces the items with the recycled subset
        // for this root or group.
        viewModel.recycleBinItems.observe(viewLifecycleOwner) { items ->
            if (arguments?.getBoolean(RECYCLE_BIN_KEY) != true) return@observe
            openedContentsReady = true
            openedAlbumItems = recycleItems(items)
            updateHeaderMediaCounts(openedAlbumItems)
            submitOpenedAlbumItems()
        }
        // Recycle screens ignore library updates. Each update cancels the previous job and selects
        // the album's items on Default, so large libraries do not block the main thread.
        viewModel.mediaItems.observe(viewLifecycleOwner) { items ->
            val scope = refreshScope ?: return@observe
            if (isRecycleScreen) return@observe
            albumRefreshJob?.cancel()
            albumRefreshJob = viewLifecycleOwner.lifecycleScope.launch {
                val refreshed = withContext(Dispatchers.Default) {
                    scope.select(items).filter { !RecycleBinUtil.isRecycleBinMedia(it) }
                }
                openedAlbumItems = refreshed
                openedContentsReady = true
                updateAlbumTitle()
                updateHeaderMediaCounts(refreshed)
                submitOpenedAlbumItems()
            }
        }
        // Favorite ids are kept locally so the background sort in submitOpenedAlbumItems can use
        // them without touching the view model.
        favoritesViewModel.favorites.observe(viewLifecycleOwner) { items ->
            favoriteIds = items.map { it.id }.toSet()
            adapter.setFavoriteIds(favoriteIds)
            submitOpenedAlbumItems()
        }
    }

    private fun updateHeaderFilterState() {
        GridScreenUi.renderMediaFilters(binding, activeMediaTypeFilter)
    }

    /**
     * Reads all inputs on the main thread into locals before launching, so the background block
     * works on a fixed snapshot. Pipeline: source filter, type filter, sort mode, pin/favorite
     * priority, then query and letter search; results go to the duplicates scope and the startup
     * snapshot.
     */
    internal fun submitOpenedAlbumItems() {
        // The old duplicate set is dropped first; the search callback publishes the new one.
        duplicateScope.invalidate(); refreshRecycleSourceTabs()
        val scopedItems = sourceFilteredItems(openedAlbumItems)
        // On the recycle root the header counts follow the chosen source.
        if (isRecycleRoot) updateHeaderMediaCounts(scopedItems)
        val mediaTypeFilter = activeMediaTypeFilter
        val letters = alphabet.selected.toSet()
        val filterKey = searchQuery
        val appContext = requireContext().applicationContext
        val type = settingsTarget
        val recycle = isRecycleScreen
        val priorityScope = openedPriorityScope
        val favorites = favoriteIds
        // Cancels both the pending search and the previous sort job so only the latest submission
        // produces results.
        searchHelper.cancel()
        openedResultsJob?.cancel()
        openedResultsJob = viewLifecycleOwner.lifecycleScope.launch {
            val sorted = withContext(Dispatchers.Default) {
                val typed = if (mediaTypeFilter == null) scopedItems else scopedItems.filter { it.mediaType == mediaTypeFilter }
                applyFavoritesFirst(
                    MediaSortUtil.sortMediaItems(typed, SettingsSharedPrefs.getSortMode(type, appContext)),
                    appContext, recycle, priorityScope, favorites
                )
            }
            searchHelper.search(
                source = sorted,
                query = filterKey,
                filter = if (letters.isEmpty()) null else
                    { item -> AlphabetSearchFilter.matchesMediaName(item.nameRaw, item.name, letters) },
            ) { result ->
                if (view == null) return@search
                duplicateScope.publish(result)
                startup?.submit(
                    result,
                    loading = !openedContentsReady || viewModel.isLoadingMediaItemsMLD().value != false,
                    cacheable = !hasSearchFilter && mediaTypeFilter == null && recycleSource == null
                )
            }
        }
    }

    /**
     * Filters by source again, then sums sizes for the recycle title with negative sizes counted
     * as 0. Non-root screens just submit the list; the root also builds groups, sorts them and
     * shows only items not in a visible group.
     */
    private fun renderOpenedResults(resultInput: List<MediaItemObj>) {
        val result = sourceFilteredItems(resultInput)
        if (isRecycleScreen) recycleResultBytes = result.sumOf { it.size.coerceAtLeast(0) }
        searchResultCount = result.size
        browserMediaItems = result
        updateAlbumTitle()
        // On the recycle root this visibility is overwritten below once groups are known.
        binding.layoutNoData.root.visibility = if (openedContentsReady && result.isEmpty()) View.VISIBLE else View.GONE
        if (!isRecycleRoot) {
            adapter.submitList(result)
            restoreViewerSelection()
            return
        }

        // A preview builds groups from the previewed results; otherwise from all current items.
        val albums = RecycleAlbums.albums(requireContext(), if (startup?.preview == true) result else openedAlbumItems)
            .filter { GalleryProfiles.allowsRecycleGroup(requireContext(), it.folderPath.orEmpty()) }
        val visibleGroups = visibleRecycleGroups(albums)
        if (startup?.preview != true) {
            // While searching, members of visible groups that match the type filter are published
            // too, so duplicate search covers them.
            duplicateScope.publish(result + if (hasSearchFilter) visibleGroups.flatMap { it.mediaItems }.filter { activeMediaTypeFilter == null || it.mediaType == activeMediaTypeFilter } else emptyList())
        }
        recycleAlbumAdapter.favoriteKeysOverride = RecycleAlbums.flagged(requireContext(), "favorite")
        recycleAlbumAdapter.pinnedKeysOverride = RecycleAlbums.flagged(requireContext(), "pinned")
        // Groups are sorted by the saved mode, then pinned and favorite folders are moved ahead
        // when those options are on for "recycle_bin".
        val sortedGroups = PrioritySorting.sort(
            MediaSortUtil.sortRegularAlbums(visibleGroups, SettingsSharedPrefs.getSortMode(settingsTarget, requireContext())),
            if (PrioritySorting.pins(requireContext(), "recycle_bin")) recycleAlbumAdapter.pinnedKeysOverride!!.toList() else emptyList(),
            recycleAlbumAdapter.favoriteKeysOverride!!, PrioritySorting.pins(requireContext(), "recycle_bin"), PrioritySorting.favorites(requireContext(), "recycle_bin")
        ) { it.folderPath.orEmpty() }
        recycleAlbumAdapter.submitList(sortedGroups)
        // Example: results with ids 1, 2 and 3 and a visible group holding 2 leave 1 and 3 as
        // loose rows.
        val groupedIds = visibleGroups.flatMap { it.mediaItems }.map { it.id }.toSet()
        val loose = result.filter { it.id !in groupedIds }
        binding.layoutNoData.root.visibility = if (loose.isEmpty() && visibleGroups.isEmpty()) View.VISIBLE else View.GONE
        adapter.submitList(loose)
        // The empty-bin button hides only when there are no items and no groups at all.
        binding.btnEmptyRecycleBin.visibility = if (openedAlbumItems.isEmpty() && albums.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * A group is shown when it matches the chosen source, contains the active media type if any,
     * and, while searching, its name matches both the query and the selected letters.
     */
    private fun visibleRecycleGroups(groups: List<Album>): List<Album> {
        val sourceGroups = recycleSources().groups
        return groups.filter { album ->
            matchesRecycleSource(sourceGroups[album.folderPath], recycleSource)
                && (activeMediaTypeFilter == null || album.mediaItems.any { it.mediaType == activeMediaTypeFilter })
                && (!hasSearchFilter || (NameSearch.matches(album.name, searchQuery) && AlphabetSearchFilter.matches(album.name, alphabet.selected)))
        }
    }

    /**
     * Counts the given items by audio, image and video and also refreshes which filter header
     * looks active.
     */
    fun updateHeaderMediaCounts(items: List<MediaItemObj>) {
        updateHeaderFilterState()
        binding.layoutHeaderMusic.setHeaderMediaCount(binding.txtHeaderMusicCount, items.count { it.isAudio })
        binding.layoutHeaderPhotos.setHeaderMediaCount(binding.txtHeaderPhotoCount, items.count { it.isImage })
        binding.layoutHeaderVideos.setHeaderMediaCount(binding.txtHeaderVideoCount, items.count { it.isVideo })
    }

    /**
     * Title: a loading title until ready; on recycle screens "name · count · size" with everything
     * after the name shrunk to 70%; "search results" while searching; otherwise name and count.
     */
    private fun updateAlbumTitle() {
        // Without a type filter the count is all album items; with one it is the filtered result
        // count.
        val filteredCount = if (activeMediaTypeFilter == null) openedAlbumItems.size else searchResultCount
        binding.collapsingToolbar.title = when {
            !openedContentsReady -> getString(R.string.album_loading_title, albumName.orEmpty())
            isRecycleScreen -> SpannableString("${albumName} · ${formatCount(searchResultCount)} · ${
                Formatter.formatFileSize(requireContext(), recycleResultBytes)}").apply {
                setSpan(RelativeSizeSpan(0.7f), albumName.orEmpty().length, length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            hasSearchFilter -> getString(R.string.search_results_count, formatCount(searchResultCount))
            else -> "${albumName} · ${formatCount(filteredCount)}"
        }
    }

    /**
     * Uses the default locale's grouping, e.g. 12345 becomes "12,345" in a US locale.
     */
    private fun formatCount(count: Int): String = NumberFormat.getIntegerInstance().format(count)

    /**
     * Recycle screens sort by recycle state with the "recycle_bin" pin and favorite options.
     * Albums without a priority scope keep the sort order; otherwise pinned media and favorites
     * lead only when enabled for that scope.
     */
    private fun applyFavoritesFirst(
        items: List<MediaItemObj>, context: Context, recycle: Boolean, priorityScope: String?, favoriteSnapshot: Set<Long>
    ): List<MediaItemObj> {
        if (recycle) {
            return RecycleMediaState.prioritySorted(
                context, items, PrioritySorting.pins(context, "recycle_bin"), PrioritySorting.favorites(context, "recycle_bin")
            )
        }
        if (priorityScope == null) return items
        val pinned = if (PrioritySorting.pins(context, priorityScope)) PinStore.media(context) else emptyList()
        val favorites = if (!PrioritySorting.favorites(context, priorityScope)) emptySet() else favoriteSnapshot
        return MediaSortUtil.prioritizeMedia(items, pinned, favorites)
    }

    /**
     * Unregisters and cancels everything tied to this view before super runs, while view and
     * binding are still reachable; scroll state is copied out before the collection is closed.
     */
    override fun onDestroyView() {
        if (isRecycleRoot) {
            listOf("recycle_media_state", "recycled_albums").forEach {
                requireContext().getSharedPreferences(it, Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(recycleSourceListener)
            }
            // The view is still attached here because super.onDestroyView has not run yet.
            view?.removeCallbacks(recycleSourceRefresh)
            recycleSourceTabs = null; recycleSourceSnapshot = null
        }
        sharedCollection?.also {
            loopPasses = it.passes; sharedIndex = it.state.firstVisibleItemIndex
            sharedOffset = it.state.firstVisibleItemScrollOffset; it.close()
        }
        sharedCollection = null
        albumRefreshJob?.cancel()
        albumRefreshJob = null
        openedResultsJob?.cancel()
        openedResultsJob = null
        startup = null
        adapter.releaseNativeAds()
        if (isRecycleRoot) {
            recycleAlbumAdapter.unregisterAdapterDataObserver(recycleAdObserver)
            recycleAlbumAdapter.releaseNativeAds()
            adapter.adPrefix = null
        }
        duplicateScope.invalidate()
        alphabetStrip = null
        pinPreferences.unregisterOnSharedPreferenceChangeListener(pinOrderListener)
        viewerReturnFocus.detach()
        searchHelper.cancel()
        selectionBack = null
        // The selection callback is removed before clearing, so clearing does not touch drawer or
        // adapters of the destroyed view.
        selection.setOnChanged(null)
        selectionDrawer.dismiss()
        selection.clear()
        super.onDestroyView()
    }

    /**
     * After returning from the viewer, focus and the viewer's selection are applied back to the
     * grid.
     */
    override fun onResume() { super.onResume(); viewerReturnFocus.onResume(); restoreViewerSelection() }
    private fun restoreViewerSelection() {
        // The recycle root's combined group and media rows are not synced with the viewer
        // selection.
        if (isRecycleRoot) return
        ViewerSelectionSync.restore(this, binding.root, adapter, selection) {
            selectionDrawer.update(it, CrossAlbumSelection.keepsDrawerOpen())
        }
    }

    /**
     * Every selection change syncs the cross-album selection, enables back handling only while
     * something is selected and the drawer is not held open, updates the drawer count and
     * refreshes selection controls.
     */
    private fun setUpTracker() {
        adapter.selection = selection
        selection.setOnChanged {
            CrossAlbumSelection.sync(adapter.currentList, selection)
            selectionBack?.isEnabled =
                (selection.hasSelection() || App.viewerMultiSelectActive) && !CrossAlbumSelection.keepsDrawerOpen()
            selectionDrawer.update(App.viewerSelectedMediaIds.size, CrossAlbumSelection.keepsDrawerOpen())
            adapter.refreshMultiSelectControls()
            if (isRecycleRoot) recycleAlbumAdapter.refreshSelectionControls()
        }
    }

    /**
     * Shows the keyboard only when the search is opened from the button.
     */
    private fun renderSearch(showKeyboard: Boolean = false) {
        headerSearch.show(searchExpanded, showKeyboard)
        GridScreenUi.renderSearchChrome(binding.layoutHeaderMediaCounts, binding.btnSearch, searchExpanded, alphabetStrip)
    }

    /**
     * Sort changes apply only when their target matches this screen; view-type changes only
     * rebuild the collection geometry.
     */
    private fun setSortingListener() {
        requireActivity().supportFragmentManager.setFragmentResultListener("settingsOffCanvasSortChanged", viewLifecycleOwner) { _, result ->
            if (result.getString("sortTarget") == settingsTarget.name) submitOpenedAlbumItems()
        }
        requireActivity().supportFragmentManager.setFragmentResultListener("settingsOffCanvasViewTypeChanged", viewLifecycleOwner) { _, _ -> sharedCollection?.refreshGeometry() }
    }

    /**
     * Selected media are passed only when the grid or viewer has a selection; otherwise the search
     * scope is used.
     */
    private fun openSearchDuplicates() {
        duplicateScope.open(
            this, albumName ?: "Album", searchQuery, alphabet.selected, hasSearchFilter,
            selection.takeIf { it.hasSelection() || App.viewerMultiSelectActive }?.let { selectedMedia() }
        )
    }

    /**
     * Recycle screens get restore, delete-forever and empty-bin actions, with merge shown only for
     * more than one item. Albums show unpin only when any selected item is in PinStore by its
     * arrival identity.
     */
    fun buildSelectionActions(): List<SelectionOffCanvas.Action> {
        if (isRecycleScreen) return listOf(
            SelectionOffCanvas.Action(R.id.actionRestore, R.drawable.ic_undo, R.string.restore),
            *if (selectedMedia().size > 1) arrayOf(SelectionOffCanvas.Action(R.id.actionCreateVideo, R.drawable.ic_create_video, R.string.selection_merge_media)) else emptyArray(),
            SelectionOffCanvas.Action(R.id.actionSelectAll, R.drawable.ic_check, R.string.select_all),
            SelectionOffCanvas.Action(R.id.actionShare, R.drawable.ic_share, R.string.share),
            SelectionOffCanvas.Action(R.id.btnDetails, R.drawable.ic_info, R.string.details),
            SelectionOffCanvas.Action(R.id.actionDeleteForever, R.drawable.ic_delete, R.string.delete_forever),
            SelectionOffCanvas.Action(R.id.actionEmptyRecycleBin, R.drawable.ic_delete, R.string.empty_recycle_bin)
        )
        return listOf(
            SelectionOffCanvas.Action(R.id.actionPin, R.drawable.ic_pin, R.string.pin),
            *if (selectedMedia().any { PinStore.media(requireContext()).contains(MediaArrivals.identity(it)) })
                arrayOf(SelectionOffCanvas.Action(R.id.actionUnpin, R.drawable.ic_unpin, R.string.unpin)) else emptyArray(),
            SelectionOffCanvas.Action(R.id.actionFavorite, R.drawable.ic_action_favorite, R.string.selection_favorite),
            SelectionOffCanvas.Action(R.id.actionSelectAll, R.drawable.ic_check, R.string.select_all),
            SelectionOffCanvas.Action(R.id.btnCopy, R.drawable.ic_copy_media, R.string.copy_media),
            SelectionOffCanvas.Action(R.id.actionMove, R.drawable.ic_move, R.string.move),
            SelectionOffCanvas.Action(R.id.actionRename, R.drawable.ic_rename, R.string.rename),
            SelectionOffCanvas.Action(R.id.actionCreateVideo, R.drawable.ic_create_video, SelectionActions.editActionLabel(selectedMedia())),
            SelectionOffCanvas.Action(R.id.actionHide, R.drawable.ic_hide, R.string.hide),
            SelectionOffCanvas.Action(R.id.actionExclude, R.drawable.ic_exclude, R.string.exclude),
            SelectionOffCanvas.Action(R.id.actionShare, R.drawable.ic_share, R.string.share),
            SelectionOffCanvas.Action(R.id.btnDetails, R.drawable.ic_info, R.string.details),
            SelectionOffCanvas.Action(R.id.actionDelete, R.drawable.ic_delete, R.string.delete)
        )
    }

    fun onSelectionAction(id: Int) {
        when (id) {
            R.id.btnCopy -> moveSelectedMedia(copy = true)
            R.id.btnDetails -> SelectionActions.details(this, selectedMedia())
            R.id.actionMove -> moveSelectedMedia()
            R.id.actionRestore -> restoreSelectedMedia()
            R.id.actionDeleteForever -> deleteForever()
            R.id.actionEmptyRecycleBin -> emptyRecycleBin()
            R.id.actionFavorite -> addToFavorites()
            // Hide and exclude both conceal the items, differing by the flag, then drop them from
            // the library list.
            R.id.actionExclude, R.id.actionHide -> {
                val items = selectedMedia()
                SelectionActions.conceal(requireContext(), items, id == R.id.actionHide)
                selection.clear()
                viewModel.removeMediaItems(items)
            }
            R.id.actionSelectAll -> selectAllMedia()
            R.id.actionCreateVideo -> viewerReturnFocus.edit(selectedMedia())
            // PinStore is updated inside a coroutine, and the list is resubmitted afterwards so
            // the new pin order shows.
            R.id.actionPin, R.id.actionUnpin -> {
                val items = selectedMedia()
                viewLifecycleOwner.lifecycleScope.launch {
                    PinStore.updateMedia(requireContext(), items, id == R.id.actionPin)
                    if (!CrossAlbumSelection.keepsDrawerOpen()) selection.clear()
                    submitOpenedAlbumItems()
                }
            }
            R.id.actionRename -> {
                val items = selectedMedia()
                if (!CrossAlbumSelection.keepsDrawerOpen()) selection.clear()
                SelectionActions.renameMedia(this, items) { }
            }
            R.id.actionDelete -> deleteMedia()
            R.id.actionShare -> shareMedias()
            else -> Unit
        }
    }

    /**
     * Uses the cross-album selection. The move origin takes the first item's folder path or name.
     * Selections are cleared before the destination sheet opens, and the open is posted and
     * skipped if the fragment has detached.
     */
    private fun moveSelectedMedia(copy: Boolean = false) {
        val items = CrossAlbumSelection.selected(adapter.currentList)
        if (items.isEmpty()) return
        moveMediaViewModel.setMoveOrigin(
            MoveOrigin.OpenedAlbum(
                albumName ?: "",
                items.first().let { it.folderPath ?: it.folderName }.orEmpty())
        )
        moveMediaViewModel.startMove(items.toList(), copy)
        CrossAlbumSelection.clear()
        selection.clear()
        selectionDrawer.dismiss()
        LibraryDebugLog.mark(requireContext(), "move.destination.open", "items=${items.size}")
        binding.root.post {
            if (isAdded && view != null) AlbumsDestinationSheet.open(requireActivity().supportFragmentManager)
        }
    }
    /**
     * On the recycle root, selected loose items are merged with every item of each selected group
     * and deduplicated by id; elsewhere the cross-album selection is used.
     */
    private val selectedMedia: List<MediaItemObj>
        get() {
            val mediaItems = adapter.currentList.filter { selection.keys.contains(it.id.toString()) }
            return if (isRecycleRoot) (mediaItems + recycleAlbumAdapter.albums.filter { selection.keys.contains(it.folderPath) }
                .flatMap { it.mediaItems }).distinctBy { it.id } else CrossAlbumSelection.selected(adapter.currentList)
        }
    internal fun selectedMedia() = selectedMedia
    /**
     * Selection keys are media ids as strings plus, on the recycle root, group folder paths.
     */
    private fun selectAllMedia() = selection.selectAll(adapter.currentList.map { it.id.toString() } +
        if (isRecycleRoot) recycleAlbumAdapter.albums.mapNotNull { it.folderPath } else emptyList())
    /**
     * Proceeds when either media or empty groups are selected; the work runs with the application
     * context.
     */
    private fun restoreSelectedMedia() {
        val items = selectedMedia()
        val emptyGroups = selectedEmptyGroups()
        if (items.isEmpty() && emptyGroups.isEmpty()) return
        requireContext().showMessage(getString(R.string.restoring))
        requireContext().applicationContext.let { ctx ->
            viewLifecycleOwner.lifecycleScope.launch {
                restoreSelectedMedia(emptyGroups.toMutableList(), items.toMutableList(), ctx)
            }
        }
    }

    private fun deleteForever() {
        val items = selectedMedia()
        val emptyGroups = selectedEmptyGroups()
        // The && binds before ||, so this returns when nothing is selected or a deletion is
        // already running.
        if (items.isEmpty() && emptyGroups.isEmpty() || deletingRecycleBin) return
        confirmPermanentRecycleDelete(items, emptyGroups.mapNotNull { it.folderPath })
        selection.clear()
    }

    /**
     * Covers only the current view: source-filtered items plus visible empty groups; search and
     * type filters do not narrow the items.
     */
    private fun emptyRecycleBin() {
        if (deletingRecycleBin) return
        val emptyGroups = if (isRecycleRoot) visibleRecycleGroups(allRecycleGroups())
            .filter { it.mediaItems.isEmpty() }.mapNotNull { it.folderPath } else emptyList()
        val items = sourceFilteredItems(openedAlbumItems).toList()
        if (items.isEmpty() && emptyGroups.isEmpty()) {
            requireContext().showMessage(
                if (openedContentsReady) "No items to delete in this view"
                else "Recycle Bin is loading"
            )
            return
        }
        confirmPermanentRecycleDelete(items, emptyGroups)
    }

    /**
     * The size label sums item sizes, counting negative sizes as 0; groups add nothing.
     */
    private fun confirmPermanentRecycleDelete(items: List<MediaItemObj>, emptyGroups: List<String>) {
        val title = when {
            emptyGroups.isNotEmpty() -> "Delete ${items.size} files and ${emptyGroups.size} empty folders?"
            items.size == 1 -> "Delete 1 Item?"
            else -> "Delete ${items.size} Items?"
        }
        val size = Formatter.formatFileSize(requireActivity(), items.sumOf { it.size.coerceAtLeast(0) })
        showSharedRecyclePurgeConfirmation(
            requireActivity(), viewLifecycleOwner, title, size
        ) { requestPermanentRecycleDelete(items, emptyGroups) }
    }

    /**
     * Deletes only items whose URI was approved, drops the pending groups, and reports whether
     * anything was approved.
     */
    private fun reconcileApprovedPurge(): Boolean {
        val approved = pendingPurge.filter { it.uri in purgeApproved }
        val approvedUris = purgeApproved; clearPendingPurge()
        if (approved.isNotEmpty()) permanentlyDeleteRecycleItems(approved, emptyList(), approvedUris)
        return approved.isNotEmpty()
    }

    private fun clearPendingPurge() {
        pendingPurge = emptyList(); pendingPurgeGroups = emptyList()
        purgeRequested = emptyList(); purgeApproved = emptySet()
    }

    /**
     * One purge at a time, none while a deletion runs, and only when backup read-only mode allows
     * it. Below Android 11 file access is always required.
     */
    private fun requestPermanentRecycleDelete(items: List<MediaItemObj>, emptyGroups: List<String>) {
        if (pendingPurge.isNotEmpty() || deletingRecycleBin || !BackupReadOnly.allow(
                requireContext())) return
        // Items in the media store recycle bin or app-owned recycle files need no extra file access.
        val needsFileAccess = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            items.any {
                !(it.uri?.authority == "media" && RecycleBinUtil.isRecycleBinMedia(it)) &&
                    !(it.uri?.scheme != "content" && isAppOwnedRecycleFile(it))
            }
        } else true
        if (needsFileAccess && !FileAccessPrompt.requireAccess(requireContext(), "permanently deleting Recycle Bin items")) return
        pendingPurge = items; pendingPurgeGroups = emptyGroups; purgeApproved = emptySet()
        requestNextPurgePermission()
    }

    private fun requestNextPurgePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !hasAllFilesAccess()) {
            // Up to 500 not-yet-approved media-authority URIs per prompt; for 1200 such URIs the
            // prompts cover 500, 500 and 200. Other URIs are never prompted.
            purgeRequested = pendingPurge.mapNotNull { it.uri }.filter { it.authority == "media" && it !in purgeApproved }.distinct().take(500)
            if (purgeRequested.isNotEmpty()) {
                try {
                    purgePermission.launch(IntentSenderRequest.Builder(
                        MediaStore.createDeleteRequest(requireContext().contentResolver, purgeRequested).intentSender
                    ).build())
                    return
                } catch (error: Exception) {
                    AppDiagnostics.report("RecycleBin.requestDelete", error)
                    reconcileApprovedPurge()
                    requireContext().showMessage("Could not request permission for remaining files. Please try again.")
                    return
                }
            }
        }
        // With nothing left to ask, the pending state is copied and cleared before deleting, so a
        // new purge can start afterwards.
        val items = pendingPurge; val groups = pendingPurgeGroups; val approved = purgeApproved
        clearPendingPurge()
        permanentlyDeleteRecycleItems(items, groups, approved)
    }

    /**
     * Marks a deletion as running, shows a progress dialog counting items plus groups, deletes on
     * the delete dispatcher and then updates the list, messages and navigation.
     */
    private fun permanentlyDeleteRecycleItems(
        items: List<MediaItemObj>, emptyGroups: List<String> = emptyList(), approvedUris: Set<Uri> = emptySet()
    ) {
        val appContext = requireContext().applicationContext
        deletingRecycleBin = true
        binding.btnEmptyRecycleBin.isEnabled = false
        val progress = MutableStateFlow(0)
        val closeProgress = openSharedDialog(requireActivity(), viewLifecycleOwner, "recycle-deletion") {
            RecycleDeletionProgress(progress.collectAsState().value, items.size + emptyGroups.size)
        }
        LibraryDebugLog.mark(appContext, "recycle.empty.start", "items=${items.size}")
        viewLifecycleOwner.lifecycleScope.launch {
            val deleted = ArrayList<MediaItemObj>()
            viewModel.beginKnownDeletionBatch()
            try {
                val removedItems = withContext(DeleteExecution.dispatcher) {
                    // Counts removed groups; written on the worker and read after it returns.
                    val deletedGroups = Ref.IntRef()
                    deleteRecycleItems(emptyGroups.toMutableList(), deletedGroups, progress, items.toMutableList(), deleted, appContext, approvedUris)
                    deletedGroups.element
                }
                // Example: 10 items with 8 deleted and 3 groups with 2 removed gives 2 + 1 = 3
                // failures.
                val failed = items.size - deleted.size + emptyGroups.size - removedItems
                if (deleted.isNotEmpty()) removeDeletedItemsFromAlbum(deleted, false)
                LibraryDebugLog.mark(
                    appContext, "recycle.empty.done",
                    "deleted=${deleted.size} failed=$failed remaining=${openedAlbumItems.size}"
                )
                if (failed > 0) {
                    appContext.showMessage("Deleted ${deleted.size + removedItems}; could not delete $failed item(s).")
                } else DuplicateScanCompletion.success(getString(R.string.deleted), "Delete complete")
                // After a full success that leaves the screen empty, it returns to the landing
                // tab, popping back to it or navigating there single-top.
                if (failed == 0 && openedAlbumItems.isEmpty()) {
                    val navigation = binding.root.findNavController()
                    val destination = StartupTabs.landingId(appContext)
                    if (!navigation.popBackStack(destination, false)) {
                        navigation.navigate(
                            destination, null,
                            NavOptions.Builder()
                                .setPopUpTo(navigation.currentDestination?.id ?: R.id.recycleBinNavItem, true)
                                .setLaunchSingleTop(true).build()
                        )
                    }
                    LibraryDebugLog.mark(appContext, "recycle.empty.return_default", "destination=$destination")
                }
                if (emptyGroups.isNotEmpty()) viewModel.refreshAlbumMetadata()
            } finally {
                // Runs even when the job is cancelled, so items already deleted leave the list;
                // filtering by id makes a repeat removal harmless.
                withContext(NonCancellable + Dispatchers.Main) {
                    removeDeletedItemsFromAlbum(deleted, updateLibrary = false)
                }
                closeProgress?.invoke()
                deletingRecycleBin = false
                if (view != null) binding.btnEmptyRecycleBin.isEnabled = true
            }
        }
    }

    /**
     * Takes only items in the visible adapter list. Recycle screens always confirm; albums confirm
     * unless the skip setting is on. The delete starts only after the notification permission
     * check passes; the selection is cleared while itemsToDelete is kept.
     */
    private fun deleteMedia() {
        itemsToDelete = adapter.currentList.filter { selection.keys.contains(it.id.toString()) }
        if (itemsToDelete.isEmpty()) return
        if (isRecycleScreen || !SettingsSharedPrefs.shouldSkipDeleteConfirmation(requireContext())) {
            activity?.showDeleteMedias(itemsToDelete.size, viewLifecycleOwner, isRecycleScreen) { if (recyclePermissions.requestNotificationPermissionIfNeeded()) startConfirmedDelete() }
        } else if (recyclePermissions.requestNotificationPermissionIfNeeded()) {
            startConfirmedDelete()
        }
        selection.clear()
    }

    /**
     * Requires storage access and copies the list before launching so later changes to
     * itemsToDelete do not affect this run.
     */
    fun startConfirmedDelete() {
        if (itemsToDelete.isEmpty() || !recyclePermissions.ensureStorageAccess()) return
        val items = itemsToDelete.toList()
        val appContext = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            runConfirmedDelete(appContext, items)
        }
    }

    /**
     * By default removes the pending itemsToDelete; updateLibrary also removes them from the
     * shared library list.
     */
    internal fun removeDeletedItemsFromAlbum(items: List<MediaItemObj> = itemsToDelete, updateLibrary: Boolean = true) {
        if (updateLibrary) viewModel.removeMediaItems(items)
        val deletedIds = items.map { it.id }.toSet()
        openedAlbumItems = openedAlbumItems.filter { it.id !in deletedIds }
        submitOpenedAlbumItems()
    }

    private fun shareMedias() = SelectionActions.shareSelected(this, adapter.currentList, selection)

    /**
     * Inserts each selected visible item as a favorite and clears the selection unless the drawer
     * is held open.
     */
    private fun addToFavorites() {
        adapter.currentList.filter { selection.keys.contains(it.id.toString()) }.forEach { favoritesViewModel.insertFavorite(it) }
        if (!CrossAlbumSelection.keepsDrawerOpen()) selection.clear()
    }

    /**
     * Argument keys read by this fragment; group navigation above writes the recycle flag, group
     * and name keys.
     */
    companion object {
        const val ALBUM_FOLDER_KEY = "albumFolderKey"
        const val ALBUM_MEDIA_TYPE_KEY = "albumMediaTypeKey"
        const val ALBUM_NAME_KEY = "albumNameKey"
        const val RECYCLE_BIN_KEY = "isRecycleBin"
        const val RECYCLE_GROUP_KEY = "recycleGroup"
    }
}
