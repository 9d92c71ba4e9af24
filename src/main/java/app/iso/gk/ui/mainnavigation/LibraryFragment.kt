/*
 * Runs the Library screen, which shows the device's visual media in a shared scrolling collection.
 * Items come from an application-wide view model and pass through submitLibraryItems. That method
 * applies the gallery-profile scope and the media-type filter and builds the pin and favorite
 * ordering off the main thread. It then hands the result to the search helper, whose callback sets
 * the title, the empty state and the startup snapshot. Every path first checks media access and
 * falls back to permissionsDenied. Observers are installed once per view and torn down in
 * onDestroyView. Search, letter and scroll state survive through the saved-instance bundle.
 */
package app.iso.gk.ui.mainnavigation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.adapter.LibraryAdapter
import app.iso.gk.databinding.LayoutLibraryBinding
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.sync.installStreamShelf
import app.iso.gk.ui.custom.SharedBrowserEmptyState
import app.iso.gk.ui.custom.SharedHeaderSearch
import app.iso.gk.ui.edit.AlbumsDestinationSheet
import app.iso.gk.ui.offcanvas.SelectionDrawerController
import app.iso.gk.ui.offcanvas.SelectionOffCanvas
import app.iso.gk.ui.offcanvas.SettingsOffCanvas
import app.iso.gk.utils.AlbumMetadataOwner
import app.iso.gk.utils.AlphabetSearchFilter
import app.iso.gk.utils.AlphabetSearchStrip
import app.iso.gk.utils.AppAppearance
import app.iso.gk.utils.CrossAlbumSelection
import app.iso.gk.utils.FirstScreenSnapshot
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.GallerySelection
import app.iso.gk.utils.GridRecyclePermissions
import app.iso.gk.utils.GridScreenUi
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.MediaArrivals
import app.iso.gk.utils.MediaSearchHelper
import app.iso.gk.utils.MediaTypeFilterPrefs
import app.iso.gk.utils.PinStore
import app.iso.gk.utils.PriorityHeader
import app.iso.gk.utils.PrioritySorting
import app.iso.gk.utils.SearchDuplicateScope
import app.iso.gk.utils.SelectionActions
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.ViewerReturnFocus
import app.iso.gk.utils.ViewerSelectionSync
import app.iso.gk.utils.hasLimitedVisualMediaAccess
import app.iso.gk.utils.hasVisualMediaAccess
import app.iso.gk.utils.visualMediaPermissions
import app.iso.gk.utils.installSearchBack
import app.iso.gk.utils.showDeleteMedias
import app.iso.gk.utils.setHeaderMediaCount
import app.iso.gk.viewmodel.FavoritesViewModel
import app.iso.gk.viewmodel.LibraryViewModel
import app.iso.gk.viewmodel.MoveMediaViewModel
import app.iso.gk.viewmodel.MoveOrigin
import app.obvoto.shared.screens.showPullRefreshIndicator
import dagger.hilt.android.AndroidEntryPoint
import java.io.Closeable
import java.text.NumberFormat
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

@AndroidEntryPoint(androidx.fragment.app.Fragment::class)
class LibraryFragment : Hilt_LibraryFragment() {

    private lateinit var binding: LayoutLibraryBinding

    /**
     * Taken from the App instance rather than a fragment-scoped provider, so the loaded media list
     * outlives this fragment and its activity.
     */
    internal val viewModel: LibraryViewModel by lazy {
        (requireActivity().application as App).libraryViewModel
    }

    private val favoritesViewModel: FavoritesViewModel by activityViewModels()
    private val moveMediaViewModel: MoveMediaViewModel by activityViewModels()

    /**
     * Lazy because it needs the activity, which is not attached when fields are initialised.
     */
    private val adapter: LibraryAdapter by lazy { LibraryAdapter(requireActivity()) }
    private val searchHelper by lazy { MediaSearchHelper.forMedia(lifecycleScope) }
    private val selection = GallerySelection()
    /**
     * Built lazily on first use, so its callbacks read sharedCollection and binding as they are at
     * call time; both may be null or uninitialised after the view is destroyed.
     */
    private val selectionDrawer by lazy {
        SelectionDrawerController(
            fragment = this,
            onActionClicked = ::onSelectionAction,
            countTextProvider = { "$it ${if (it == 1) getString(R.string.item) else getString(R.string.items)}" },
            actionsProvider = ::buildSelectionActions,
            onCleared = {
                CrossAlbumSelection.clear()
                selection.clear()
            },
            insetTargetProvider = { if (::binding.isInitialized) binding.root else null },
            gridProvider = { null },
            selection = selection,
            selectedMediaItems = { selectedMedia() },
            selectionPositions = { adapter },
            scrollToSelection = { index -> sharedCollection?.scrollTo(index) },
            selectionInsetChanged = { height -> sharedCollection?.setSelectionInset(height) },
        )
    }

    /**
     * Pin is always offered, while Unpin is spread in only when at least one selected item's
     * identity is already in PinStore. The edit label depends on what is selected, so the list has
     * to be rebuilt whenever the selection changes.
     */
    internal fun buildSelectionActions(): List<SelectionOffCanvas.Action> = listOf(
        SelectionOffCanvas.Action(R.id.actionPin, R.drawable.ic_pin, R.string.pin),
        *if (selectedMedia().any { PinStore.media(requireContext()).contains(MediaArrivals.identity(it)) }) {
            arrayOf(SelectionOffCanvas.Action(R.id.actionUnpin, R.drawable.ic_unpin, R.string.unpin))
        } else {
            emptyArray<SelectionOffCanvas.Action>()
        },
        SelectionOffCanvas.Action(R.id.actionFavorite, R.drawable.ic_action_favorite, R.string.selection_favorite),
        SelectionOffCanvas.Action(R.id.actionSelectAll, R.drawable.ic_check, R.string.select_all),
        SelectionOffCanvas.Action(R.id.btnCopy, R.drawable.ic_copy_media, R.string.copy_media),
        SelectionOffCanvas.Action(R.id.actionMove, R.drawable.ic_move, R.string.move),
        SelectionOffCanvas.Action(R.id.actionRename, R.drawable.ic_rename, R.string.rename),
        SelectionOffCanvas.Action(
            R.id.actionCreateVideo,
            R.drawable.ic_create_video,
            SelectionActions.editActionLabel(selectedMedia()),
        ),
        SelectionOffCanvas.Action(R.id.actionHide, R.drawable.ic_hide, R.string.hide),
        SelectionOffCanvas.Action(R.id.actionExclude, R.drawable.ic_exclude, R.string.exclude),
        SelectionOffCanvas.Action(R.id.actionShare, R.drawable.ic_share, R.string.share),
        SelectionOffCanvas.Action(R.id.btnDetails, R.drawable.ic_info, R.string.details),
        SelectionOffCanvas.Action(R.id.actionDelete, R.drawable.ic_delete, R.string.delete),
    )

    /**
     * Resolves the selection through CrossAlbumSelection against the adapter's current list, so
     * the result depends on what that helper keeps across albums.
     */
    internal fun selectedMedia(): List<MediaItemObj> =
        CrossAlbumSelection.selected(adapter.currentList)

    /**
     * Dispatches drawer taps by view id. Pin, rename and favorite keep the selection when
     * CrossAlbumSelection asks to keep the drawer open, while hide and exclude always clear it.
     */
    internal fun onSelectionAction(id: Int) {
        when (id) {
            R.id.actionFavorite -> addToFavorites()
            R.id.actionPin, R.id.actionUnpin -> {
                // Captured before launching, so a selection change while the coroutine waits does
                // not alter which items are updated.
                val ids = selectedMedia()
                viewLifecycleOwner.lifecycleScope.launch {
                    PinStore.updateMedia(requireContext(), ids, id == R.id.actionPin)
                    if (!CrossAlbumSelection.keepsDrawerOpen()) selection.clear()
                    // Resubmits after the store update so pin-first ordering picks up the new
                    // pins.
                    submitLibraryItems(viewModel.mediaItems.value.orEmpty())
                }
            }
            R.id.actionMove -> moveSelectedMedia()
            R.id.btnCopy -> moveSelectedMedia(copy = true)
            R.id.actionShare -> shareMedias()
            R.id.actionRename -> {
                val ids = selectedMedia()
                // The selection is cleared before the rename dialog opens, which is why the ids
                // are captured first.
                if (!CrossAlbumSelection.keepsDrawerOpen()) selection.clear()
                SelectionActions.renameMedia(this, ids) { }
            }
            R.id.actionDelete -> deleteMedia()
            R.id.actionHide, R.id.actionExclude -> {
                val ids = selectedMedia()
                SelectionActions.conceal(requireContext(), ids, id == R.id.actionHide)
                selection.clear()
                // Removes the concealed items from the shared list right away instead of waiting
                // for a reload.
                viewModel.removeMediaItems(ids)
            }
            R.id.actionCreateVideo -> viewerReturnFocus.edit(selectedMedia())
            R.id.btnDetails -> SelectionActions.details(this, selectedMedia())
            R.id.actionSelectAll -> selectAllMedia()
        }
    }

    /**
     * Registered at construction time, as the result API requires. The callback may arrive when no
     * view exists, so it returns early then.
     */
    private val requestMultiplePermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        if (view == null) return@registerForActivityResult
        // Always refreshes with true here, since the user has just answered a permission prompt.
        viewModel.refreshVisualMediaAccess(true)
        if (requireContext().hasVisualMediaAccess()) activateMediaAccess() else permissionsDenied()
    }

    private val viewerReturnFocus = ViewerReturnFocus(this)
    /**
     * Set in onViewCreated and queried with ?. elsewhere. While its preview is showing, collection
     * interaction is disabled.
     */
    private var startup: FirstScreenSnapshot<MediaItemObj>? = null
    /**
     * The one in-flight preparation coroutine; each new submit cancels it so only the latest input
     * is rendered.
     */
    private var preparationJob: Job? = null
    private var observersInstalled = false

    private val alphabet = AlphabetSearchFilter()
    private var alphabetStrip: AlphabetSearchStrip? = null
    /**
     * Starts true so the empty view can show before the first result arrives; the loading observer
     * reads it to decide visibility.
     */
    private var libraryResultIsEmpty = true
    private val duplicateScope = SearchDuplicateScope()
    private lateinit var headerSearch: SharedHeaderSearch
    private lateinit var emptyState: SharedBrowserEmptyState
    /**
     * Scroll position kept outside the collection so it survives view destruction and can seed the
     * next installSharedCollection.
     */
    private var sharedIndex = 0
    private var sharedOffset = 0

    /**
     * When the notification request cannot finish synchronously, this helper holds the pending
     * items and later calls resumeConfirmedDelete, which reruns startConfirmedDelete with
     * itemsToDelete.
     */
    internal val recyclePermissions = GridRecyclePermissions(
        fragment = this,
        pendingItems = { itemsToDelete },
        clearPending = { itemsToDelete = emptyList() },
        resumeConfirmedDelete = { startConfirmedDelete() },
    )

    private var sharedCollection: SharedAndroidBrowseCollection? = null
    /**
     * Loop pass count for the shared collection, defaulting to 1 and restored from state under
     * "grid.loop.passes".
     */
    private var loopPasses = 1
    private var searchQuery = ""
    private var searchExpanded = false

    /**
     * True when there is any search text or any selected letter. It decides whether the title
     * shows the result count or the library total.
     */
    private val hasSearchFilter: Boolean
        get() = searchQuery.isNotBlank() || alphabet.selected.isNotEmpty()

    private val mediaFilterScope: String
        get() = "library"
    /**
     * Stored in MediaTypeFilterPrefs under the "library" scope rather than in the instance bundle,
     * so the chosen filter persists beyond this fragment instance.
     */
    private var activeMediaTypeFilter: Int?
        get() = MediaTypeFilterPrefs.get(requireContext(), mediaFilterScope)
        set(value) = MediaTypeFilterPrefs.set(requireContext(), mediaFilterScope, value)

    /**
     * Only restores plain fields here; views are not created yet.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loopPasses = savedInstanceState?.getInt("grid.loop.passes", 1) ?: 1
        sharedIndex = savedInstanceState?.getInt("library.shared.index") ?: 0
        sharedOffset = savedInstanceState?.getInt("library.shared.offset") ?: 0
        // Search text is kept only while the search bar was expanded, so a collapsed bar always
        // restores with an empty query.
        savedInstanceState?.let { state ->
            searchQuery = state.getString(KEY_SEARCH_QUERY).orEmpty()
            searchExpanded = state.getBoolean(KEY_SEARCH_EXPANDED)
            if (!searchExpanded) searchQuery = ""
            // Letters are restored through toggle only in onCreate; onViewStateRestored does not
            // touch them.
            state.getStringArrayList(KEY_SEARCH_LETTERS)?.forEach(alphabet::toggle)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // After onDestroyView the collection is null, so the values captured there are saved
        // instead.
        outState.putInt("grid.loop.passes", sharedCollection?.passes ?: loopPasses)
        outState.putInt("library.shared.index", sharedCollection?.state?.firstVisibleItemIndex ?: sharedIndex)
        outState.putInt("library.shared.offset", sharedCollection?.state?.firstVisibleItemScrollOffset ?: sharedOffset)
        outState.putString(KEY_SEARCH_QUERY, searchQuery)
        outState.putBoolean(KEY_SEARCH_EXPANDED, searchExpanded)
        outState.putStringArrayList(KEY_SEARCH_LETTERS, ArrayList(alphabet.selected))
    }

    /**
     * Runs after onViewCreated has built headerSearch, so the restored query and expanded flag can
     * be pushed into the controls and the list resubmitted with them.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedInstanceState?.let { state ->
            searchQuery = state.getString(KEY_SEARCH_QUERY).orEmpty()
            searchExpanded = state.getBoolean(KEY_SEARCH_EXPANDED)
            if (!searchExpanded) searchQuery = ""
        }
        renderSearchControls()
        submitLibraryItems(viewModel.mediaItems.value.orEmpty())
    }

    /**
     * Items waiting for delete confirmation. It is shared with recyclePermissions, which reads and
     * clears it through the lambdas above.
     */
    internal var itemsToDelete = emptyList<MediaItemObj>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Binding is created before the empty state and the collection, since both attach to views
        // inside it.
        binding = LayoutLibraryBinding.inflate(inflater, container, false)
        binding.collapsingToolbar.title = getString(R.string.library)
        emptyState = SharedBrowserEmptyState(
            binding = binding.layoutNoData,
            iconResource = R.drawable.ic_library,
            initialMessage = getString(R.string.no_library),
        )
        // Installed in onCreateView rather than onViewCreated so the collection exists before
        // viewerReturnFocus.attach runs.
        installSharedCollection()
        binding.btnMenu.visibility = View.GONE
        return binding.root
    }

    /**
     * Seeds the new collection with the saved passes, index and offset. Row changes refresh
     * selection drawer positions and viewer return focus, because both depend on row layout.
     */
    private fun installSharedCollection() {
        sharedCollection = installSharedMediaCollection(
            binding,
            adapter = adapter,
            scope = viewLifecycleOwner.lifecycleScope,
            target = SettingsSortTarget.LIBRARY,
            loopKey = "LibraryForwardLoop",
            viewTag = "shared.library.collection",
            passes = loopPasses,
            firstIndex = sharedIndex,
            firstOffset = sharedOffset,
            onScroll = ::onSharedScroll,
            onRowsChanged = {
                selectionDrawer.refreshPositions()
                viewerReturnFocus.rowsChanged()
            },
            interactionEnabled = { startup?.preview != true },
            showHeaderColumnControls = true,
        )
    }

    /**
     * Starts at -1, so the first log needs the first visible index to reach 199.
     */
    private var lastLoggedScrollFirstVisible = -1

    internal fun onSharedScroll() {
        val collection = sharedCollection ?: return
        val firstVisible = collection.state.firstVisibleItemIndex
        // Logs only after the first visible item moves at least 200 items from the last logged
        // one. From 0, scrolling to 150 logs nothing, and scrolling to 210 logs and sets the
        // baseline to 210.
        if (abs(firstVisible - lastLoggedScrollFirstVisible) >= SCROLL_LOG_ITEM_INTERVAL) {
            lastLoggedScrollFirstVisible = firstVisible
            val layoutInfo = collection.state.layoutInfo
            val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull()?.index
            LibraryDebugLog.mark(
                requireContext(),
                "fragment.library.scroll",
                "first=$firstVisible last=$lastVisible adapterItems=${adapter.itemCount} mediaItems=${adapter.currentList.size}",
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        installStreamShelf(binding.appBar, true)
        // Attaches only if installSharedCollection produced a collection.
        sharedCollection?.let { viewerReturnFocus.attach(adapter, it) }
        updateHeaderFilterState()
        setupAlphabetStrip()
        // The render lambda is what actually submits items to the adapter. It re-checks access
        // first, so a preview cannot show media after access was lost.
        startup = FirstScreenSnapshot(
            fragment = this,
            scope = "library-visual",
            hasItems = { adapter.currentList.isNotEmpty() },
            render = { items ->
                adapter.collectionInteractive = startup?.preview != true
                if (!requireContext().hasVisualMediaAccess()) permissionsDenied()
                else {
                    // Kept in step with what is rendered so the loading observer shows the right
                    // empty state.
                    libraryResultIsEmpty = items.isEmpty()
                    adapter.submitList(items)
                    binding.layoutNoData.root.visibility = if (items.isNotEmpty()) View.GONE else View.VISIBLE
                }
            },
        )
        // Whenever the priority settings change, the list is resubmitted so ordering is rebuilt.
        PriorityHeader(
            owner = viewLifecycleOwner,
            appBar = binding.appBar,
            header = binding.collapsingToolbar,
            scope = "library",
            findDuplicates = { openLibraryDuplicates() },
            compactHeader = true,
            changed = { submitLibraryItems(viewModel.mediaItems.value.orEmpty()) },
        )

        // Must run after startup and the search controls exist, because activateMediaAccess leads
        // to submitLibraryItems, which uses them.
        checkStoragePermissions()
        setUpTracker()
        setListeners()
        installSearchBack(headerSearch, ::toggleHeaderSearch)

        setSortingListener()
    }

    /**
     * headerSearch is lateinit and is built here, so renderSearchControls and submitLibraryItems
     * must not run before this method.
     */
    private fun setupAlphabetStrip() {
        headerSearch = SharedHeaderSearch(
            placeholder = binding.headerSearchView,
            collapseHeaderOnFocus = binding.appBar,
            onQueryChange = { query ->
                if (searchQuery != query) {
                    // The equality check stops the same query, echoed back when
                    // renderSearchControls sets headerSearch.query, from causing another submit.
                    searchQuery = query
                    submitLibraryItems(viewModel.mediaItems.value.orEmpty())
                }
            },
        )
        // Letter taps go through the shared alphabet filter and then resubmit, with the same
        // effect as a query change.
        alphabetStrip = AlphabetSearchStrip(
            parent = binding.appBar,
            search = headerSearch,
            filter = alphabet,
            visibilityScope = "library",
            hideKeyboard = headerSearch::hideKeyboard,
            changed = { submitLibraryItems(viewModel.mediaItems.value.orEmpty()) },
        )
        renderSearchControls()
    }

    /**
     * The focus flag is true only when search is opened from the button, so restoring state does
     * not pull up the keyboard.
     */
    private fun renderSearchControls(focusSearch: Boolean = false) {
        headerSearch.query = searchQuery
        headerSearch.show(searchExpanded, focusSearch)
        GridScreenUi.renderSearchChrome(binding.layoutHeaderMediaCounts, binding.btnSearch, searchExpanded, alphabetStrip)
    }

    private fun setListeners() {
        binding.layoutHeaderMusic.setOnClickListener {
            // The music header toggles filter value 2 on and off. The photo and video headers do
            // the same through toggleMediaTypeFilter with 1 and 3.
            val nextFilter = if (activeMediaTypeFilter == 2) {
                null
            } else {
                2
            }
            activeMediaTypeFilter = nextFilter
            updateHeaderFilterState()
            submitLibraryItems(viewModel.mediaItems.value.orEmpty())
        }

        binding.layoutHeaderPhotos.setOnClickListener { toggleMediaTypeFilter(1) }
        binding.layoutHeaderVideos.setOnClickListener { toggleMediaTypeFilter(3) }
        binding.btnMenu.setOnClickListener { activity?.let { SettingsOffCanvas.newInstance(SettingsSortTarget.LIBRARY).show(it.supportFragmentManager, "settings") } }
        binding.btnSearch.setOnClickListener { toggleHeaderSearch() }
        binding.swipeRefresh.setOnRefreshListener { viewModel.refreshMediaItems() }
    }

    /**
     * Closing the bar clears the field text; the searchQuery field changes only when headerSearch
     * reports the query.
     */
    private fun toggleHeaderSearch() {
        searchExpanded = !searchExpanded
        if (!searchExpanded) headerSearch.query = ""
        renderSearchControls(searchExpanded)
    }

    /**
     * Listens on the activity's fragment manager because SettingsOffCanvas is shown there. Results
     * for other sort targets are ignored.
     */
    private fun setSortingListener() {
        // Handle sort menu callback (Library section)
        requireActivity().supportFragmentManager.setFragmentResultListener(
            "settingsOffCanvasSortChanged",
            viewLifecycleOwner
        ) { _, bundle ->
            if (bundle.getString("sortTarget") == "LIBRARY") {
                // Reads the sort mode back from SettingsSharedPrefs instead of the bundle, so the
                // saved preference is what gets applied.
                viewModel.applyLibrarySort(
                    SettingsSharedPrefs.getSortMode(
                        SettingsSortTarget.LIBRARY,
                        requireContext()
                    )
                )
            }
        }
        // A view-type change needs only a geometry refresh of the collection, not a resubmit.
        requireActivity().supportFragmentManager.setFragmentResultListener(
            "settingsOffCanvasViewTypeChanged",
            viewLifecycleOwner
        ) { _, _ ->
            sharedCollection?.refreshGeometry()
        }
    }


    /**
     * Each selection change syncs CrossAlbumSelection from the current list, then updates the
     * drawer with the viewer-wide selected count and refreshes the adapter's multi-select
     * controls.
     */
    private fun setUpTracker() {
        adapter.selection = selection
        selection.onChanged = {
            CrossAlbumSelection.sync(adapter.currentList, selection)
            selectionDrawer.update(App.viewerSelectedMediaIds.size, CrossAlbumSelection.keepsDrawerOpen())
            adapter.refreshMultiSelectControls()
        }
    }

    private fun checkStoragePermissions() {
        // When offerSetup returns true, nothing else runs here; the permission check is left to a
        // later onResume or retry.
        if (AppAppearance.offerSetup(requireActivity())) return
        if (requireContext().hasVisualMediaAccess()) activateMediaAccess() else {
            permissionsDenied()
            requestMultiplePermissions.launch(visualMediaPermissions)
        }
    }

    /**
     * Clears any retry handler left by permissionsDenied, then installs observers and starts
     * loading.
     */
    private fun activateMediaAccess() {
        emptyState.message = getString(R.string.no_library)
        emptyState.onRetry = null
        setObservers()
        loadMediaItems()
    }

    /**
     * Cancels all pending preparation and search work before clearing the adapter, so no late
     * callback can fill the list again. The retry handler re-runs the full permission check.
     */
    private fun permissionsDenied() {
        preparationJob?.cancel()
        searchHelper.cancel()
        duplicateScope.invalidate()
        adapter.submitList(emptyList())
        libraryResultIsEmpty = true
        binding.swipeRefresh.isRefreshing = false
        binding.collapsingToolbar.title = getString(R.string.library)
        emptyState.message = "Allow photo and video access to see your library. Tap to try again."
        binding.layoutNoData.root.visibility = View.VISIBLE
        emptyState.onRetry = { checkStoragePermissions() }
    }

    private var albumMarksSubscription: Closeable? = null

    /**
     * Guarded by observersInstalled, which onDestroyView resets, so each new view gets one set of
     * observers bound to its own viewLifecycleOwner.
     */
    private fun setObservers() {
        if (observersInstalled) return
        observersInstalled = true

        // Re-submit the visible list whenever album marks change.
        albumMarksSubscription = AlbumMetadataOwner.observe(requireContext()) {
            // The album-marks subscription is not tied to a lifecycle, so a callback after the
            // view is gone must be ignored.
            if (view == null) return@observe
            submitLibraryItems(viewModel.mediaItems.value.orEmpty())
        }

        viewModel.mediaItems.observe(viewLifecycleOwner) { items ->
            LibraryDebugLog.mark(requireContext(), "fragment.library.observe", "items=${items.size}")
            // With a filter active, the title shows the result count and is set by the search
            // callback instead.
            if (!hasSearchFilter) binding.collapsingToolbar.title = "${getString(R.string.library)} ${items.size.formatCount()}"
            // Empty is shown only when the list is empty and no load is running. A null loading
            // value counts as not loading.
            binding.layoutNoData.root.visibility =
                if (items.isEmpty() && viewModel.isLoadingMediaItemsMLD.value != true) View.VISIBLE else View.GONE

            submitLibraryItems(items)
            restoreViewerSelection()
        }
        // The snapshot in favoriteIds is read by submitLibraryItems for favorites-first ordering,
        // so the list is resubmitted after each change.
        favoritesViewModel.favorites.observe(viewLifecycleOwner) { favorites ->
            favoriteIds = favorites.map { it.id }.toSet()
            adapter.setFavoriteIds(favoriteIds)
            submitLibraryItems(viewModel.mediaItems.value.orEmpty())
        }
        // Access is re-checked on every loading change, since it can be revoked while the screen
        // is open.
        viewModel.isLoadingMediaItemsMLD.observe(viewLifecycleOwner) {
            if (!requireContext().hasVisualMediaAccess()) permissionsDenied()
            else {
                binding.swipeRefresh.isRefreshing =
                    showPullRefreshIndicator(binding.swipeRefresh.isRefreshing, it == true)
                // Hidden while loading or while the last rendered result had items.
                binding.layoutNoData.root.visibility =
                    if (it == true || !libraryResultIsEmpty) View.GONE else View.VISIBLE
            }
        }
    }

    /**
     * Formats counts with locale grouping, for example 12345 as "12,345" in an English locale.
     */
    private fun Int.formatCount() = NumberFormat.getIntegerInstance().format(this)

    /**
     * Tapping the active type clears the filter; tapping another type switches to it.
     */
    private fun toggleMediaTypeFilter(mediaType: Int) {
        activeMediaTypeFilter =
            if (activeMediaTypeFilter == mediaType) null else mediaType
        updateHeaderFilterState()
        submitLibraryItems(viewModel.mediaItems.value.orEmpty())
    }

    private fun updateHeaderFilterState() =
        GridScreenUi.renderMediaFilters(binding, activeMediaTypeFilter)

    /**
     * Passes the current query and letters so duplicates are found within the same filtered result
     * the user sees.
     */
    private fun openLibraryDuplicates() {
        duplicateScope.open(
            fragment = this,
            title = getString(R.string.library),
            query = searchQuery,
            letters = alphabet.selected,
            searching = hasSearchFilter,
        )
    }

    /**
     * Replaced as a new set on every favorites change. submitLibraryItems copies it into a local
     * before launching.
     */
    private var favoriteIds: Set<Long> = emptySet()

    /**
     * Every input is read on the main thread before launch, so the background work uses a
     * consistent snapshot and does not touch the context or fragment fields.
     */
    private fun submitLibraryItems(items: List<MediaItemObj>) {
        // Returns permissionsDenied's Unit, so the list is cleared and the method ends in one
        // step.
        if (!requireContext().hasVisualMediaAccess()) return permissionsDenied()
        duplicateScope.invalidate()
        searchHelper.cancel()
        // Cancelling here means rapid changes such as typing only render the most recent input.
        preparationJob?.cancel()
        val mediaTypeSelection = activeMediaTypeFilter
        val letterSelection = alphabet.selected.toSet()
        val query = searchQuery
        val favoriteIds = favoriteIds
        val favoritesFirst = SettingsSharedPrefs.shouldShowFavoritesFirst(requireContext())
        val priorityContext = requireContext().applicationContext
        val priorityEnabled = PrioritySorting.pins(priorityContext, "library")
        // Pins are loaded only when pin priority is on for the "library" scope; otherwise an empty
        // list is passed.
        val priorityKeys = if (priorityEnabled) PinStore.media(requireContext()) else emptyList()
        val scope = GalleryProfiles.scope(requireContext())

        preparationJob = viewLifecycleOwner.lifecycleScope.launch {
            // Lets other work queued on the main thread run first, so a submit that follows
            // immediately can cancel this job before the heavy filtering starts.
            yield()
            // Filters by the gallery profile's folder scope first. The library total in the title
            // counts this scoped list, not the raw input.
            val scopedItems = withContext(Dispatchers.Default) {
                items.filter { GalleryProfiles.allows(scope, it.folderPath) }
            }
            val prepared = withContext(Dispatchers.Default) {
                prepareLibraryItems(
                    mediaType = mediaTypeSelection,
                    scopedItems = scopedItems,
                    pinsFirst = priorityEnabled,
                    favoritesFirst = favoritesFirst,
                    context = priorityContext,
                    pins = priorityKeys,
                    favorites = favoriteIds,
                )
            }
            updateHeaderFilterState()
            // The prepared result is a nested pair. prepared.second feeds the music header,
            // first.second the photos header and first.third the videos header, while first.first
            // is the ordered list passed to search.
            binding.layoutHeaderMusic.setHeaderMediaCount(binding.txtHeaderMusicCount, prepared.second)
            binding.layoutHeaderPhotos.setHeaderMediaCount(binding.txtHeaderPhotoCount, prepared.first.second)
            binding.layoutHeaderVideos.setHeaderMediaCount(binding.txtHeaderVideoCount, prepared.first.third)

            // The letter filter is passed only when letters are selected, and is null otherwise.
            searchHelper.search(
                source = prepared.first.first,
                query = query,
                filter = letterSelection.takeIf(Set<String>::isNotEmpty)?.let { selected ->
                    { item: MediaItemObj ->
                        AlphabetSearchFilter.matchesMediaName(
                            item.nameRaw,
                            item.name,
                            selected,
                        )
                    }
                },
            ) { items ->
                if (view == null) return@search
                // The callback may run after access was revoked, so access is checked again before
                // publishing results.
                if (!requireContext().hasVisualMediaAccess()) return@search permissionsDenied()
                // Publishes the final results so openLibraryDuplicates works on the same filtered
                // set.
                duplicateScope.publish(items)
                libraryResultIsEmpty = items.isEmpty()
                binding.collapsingToolbar.title = if (hasSearchFilter) getString(R.string.search_results_count, items.size.formatCount())
                else "${getString(R.string.library)} ${scopedItems.size.formatCount()}"
                // While loading is null or true, startup is told results are not final. Filtered
                // results are never cached. A false return leaves the empty view untouched; a null
                // startup counts as not false.
                if (startup?.submit(items, viewModel.isLoadingMediaItemsMLD.value != false, cacheable = !hasSearchFilter) != false) {
                    binding.layoutNoData.root.visibility =
                        if (items.isEmpty() && viewModel.isLoadingMediaItemsMLD.value != true) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                }
            }
        }
    }

    private fun loadMediaItems() {
        viewModel.loadMediaItems()
    }

    /**
     * Access is re-checked on every resume because the user may have changed it in system
     * settings.
     */
    override fun onResume() {
        super.onResume()
        // Read before refreshVisualMediaAccess so the refresh is told whether access was limited
        // when the screen came back.
        val hadLimited = requireContext().hasLimitedVisualMediaAccess()
        if (!requireContext().hasVisualMediaAccess() || hadLimited) {
            searchHelper.cancel()
            startup?.invalidateAccess()
        }
        // Called on every resume, even when access is unchanged.
        viewModel.refreshVisualMediaAccess(hadLimited)
        binding.btnMediaAccess.visibility =
            if (requireContext().hasLimitedVisualMediaAccess()) View.VISIBLE else View.GONE
        binding.btnMediaAccess.setOnClickListener {
            requestMultiplePermissions.launch(visualMediaPermissions)
        }
        // Covers access granted outside the app: with access present and no observers yet, the
        // full activation runs.
        if (!requireContext().hasVisualMediaAccess()) permissionsDenied()
        else if (!observersInstalled) activateMediaAccess()
        viewerReturnFocus.onResume()
        restoreViewerSelection()
    }


    /**
     * Scroll position and pass count are copied to fields before close so onSaveInstanceState and
     * the next installSharedCollection can use them after the collection is gone.
     */
    override fun onDestroyView() {
        sharedCollection?.let { collection ->
            loopPasses = collection.passes
            sharedIndex = collection.state.firstVisibleItemIndex
            sharedOffset = collection.state.firstVisibleItemScrollOffset
            collection.close()
        }
        sharedCollection = null
        albumMarksSubscription?.close()
        albumMarksSubscription = null
        // Reset so setObservers runs again for the next view's lifecycle owner.
        observersInstalled = false
        viewerReturnFocus.detach()
        adapter.releaseNativeAds()
        preparationJob?.cancel()
        preparationJob = null
        searchHelper.cancel()
        alphabetStrip = null
        duplicateScope.invalidate()
        // Detached before clearing so the clear does not run the onChanged drawer and adapter
        // updates against a destroyed view.
        selection.onChanged = null
        selectionDrawer.dismiss()
        selection.clear()
        super.onDestroyView()
    }

    /**
     * Restores selection from the viewer into this grid and updates the drawer with the count it
     * reports.
     */
    private fun restoreViewerSelection() {
        ViewerSelectionSync.restore(this, binding.root, adapter, selection) { count ->
            selectionDrawer.update(count, CrossAlbumSelection.keepsDrawerOpen())
        }
    }

    private fun selectAllMedia() {
        // Selects ids from the adapter's current list only, so with a filter active only the shown
        // items are selected.
        selection.selectAll(adapter.currentList.map { it.id.toString() })
    }

    /**
     * Handles both move and copy. Nothing happens when nothing is selected.
     */
    private fun moveSelectedMedia(copy: Boolean = false) {
        val selectedItems = CrossAlbumSelection.selected(adapter.currentList)
        if (selectedItems.isEmpty()) return

        // The origin is set before startMove. Both selection stores are cleared and the drawer
        // closed before the destination sheet opens.
        moveMediaViewModel.moveOrigin = MoveOrigin.Library
        moveMediaViewModel.startMove(selectedItems.toList(), copy)
        CrossAlbumSelection.clear()
        selection.clear()
        selectionDrawer.dismiss()
        AlbumsDestinationSheet.open(requireActivity().supportFragmentManager)
    }

    private fun deleteMedia() {
        // Matches selection keys against the stringified ids of the current list, so only items in
        // that list can be queued for delete.
        val selectedIds = selection.keys.toSet()
        itemsToDelete =
            adapter.currentList.filter { selectedIds.contains(it.id.toString()) }
        if (itemsToDelete.isEmpty()) return

        // When confirmation is skipped, the delete starts at once if notification permission is
        // ready; otherwise recyclePermissions resumes it later.
        if (SettingsSharedPrefs.shouldSkipDeleteConfirmation(requireContext())) {
            if (recyclePermissions.requestNotificationPermissionIfNeeded()) startConfirmedDelete()
            selection.clear()
            return
        }

        // The dialog shows only while an activity is attached. The selection is cleared right
        // away, since the items are already held in itemsToDelete.
        activity?.run {
            showDeleteMedias(itemsToDelete.size, viewLifecycleOwner) {
                if (recyclePermissions.requestNotificationPermissionIfNeeded()) startConfirmedDelete()
            }
        }
        selection.clear()
    }

    /**
     * Stops if nothing is pending or storage access is not in place. The list is copied so later
     * changes to itemsToDelete do not affect the running delete.
     */
    internal fun startConfirmedDelete() {
        if (itemsToDelete.isEmpty() || !recyclePermissions.ensureStorageAccess()) return
        val items = itemsToDelete.toList()
        val context = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            runConfirmedDelete(context, items)
        }
    }

    private fun shareMedias() {
        SelectionActions.shareSelected(this, adapter.currentList, selection)
    }


    /**
     * Each selected item in the current list is inserted as a favorite. The favorites observer
     * then resubmits the list.
     */
    private fun addToFavorites() {
        val selectedIds = selection.keys.toSet()
        val selectedItems = adapter.currentList.filter { selectedIds.contains(it.id.toString()) }
        selectedItems.forEach { favoritesViewModel.insertFavorite(it) }
        if (!CrossAlbumSelection.keepsDrawerOpen()) {
            selection.clear()
        }
    }


    companion object {
        /**
         * Minimum change in the first visible index between scroll log entries.
         */
        private const val SCROLL_LOG_ITEM_INTERVAL = 200
        private const val KEY_SEARCH_QUERY = "library.search.query"
        private const val KEY_SEARCH_EXPANDED = "library.search.expanded"
        private const val KEY_SEARCH_LETTERS = "library.search.letters"
        var currentPosition = 0
    }

}
