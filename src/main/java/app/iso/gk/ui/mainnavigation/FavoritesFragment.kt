/*
 * Shows the user's favorite media as a grouped, searchable grid with filters for media type,
 * letters and text. It also shows favorite and pinned albums in fixed groups, and supports
 * multi-select actions. View-model observers, preference listeners, header taps and fragment
 * results all end in submitFavorites(). That method snapshots the current state on the main thread
 * and cancels any earlier run. It then loads on background dispatchers, fills the adapter's album
 * groups, filters through the search helper, and commits through the first-screen snapshot.
 * updateCollections() rebuilds the group rows from four fixed groups plus the observed user
 * collections. Scroll, search, letter and group state are written in onSaveInstanceState and read
 * back in onCreate and onViewStateRestored.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import app.iso.gk.model.Album
import app.iso.gk.utils.LibrarySortMode
import kotlinx.coroutines.CoroutineScope
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.TooltipCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.Navigation
import app.iso.gk.R
import app.iso.gk.adapter.LibraryAdapter
import app.iso.gk.databinding.LayoutLibraryBinding
import app.iso.gk.main.App
import app.iso.gk.model.FavoriteCollection
import app.iso.gk.model.MediaItemObj
import app.iso.gk.notes.PinnedSyncData
import app.iso.gk.notes.ToolSyncUi
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.custom.SharedBrowserEmptyState
import app.iso.gk.ui.custom.SharedHeaderSearch
import app.iso.gk.ui.offcanvas.FavoriteCollectionsSheet
import app.iso.gk.ui.offcanvas.RecycleSelectionController
import app.iso.gk.ui.offcanvas.SelectionDrawerController
import app.iso.gk.ui.offcanvas.SelectionOffCanvas
import app.iso.gk.ui.offcanvas.SettingsOffCanvas
import app.iso.gk.utils.AlbumMetadataOwner
import app.iso.gk.utils.AlphabetSearchFilter
import app.iso.gk.utils.AlphabetSearchStrip
import app.iso.gk.utils.CrossAlbumSelection
import app.iso.gk.utils.ExpandedHeaderActions
import app.iso.gk.utils.FavoritesEntry
import app.iso.gk.utils.FirstScreenSnapshot
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.GallerySelection
import app.iso.gk.utils.GridScreenUi
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.MediaSearchHelper
import app.iso.gk.utils.MediaSortUtil
import app.iso.gk.utils.MediaTypeFilterPrefs
import app.iso.gk.utils.MediaVisibility
import app.iso.gk.utils.PinStore
import app.iso.gk.utils.SearchDuplicateScope
import app.iso.gk.utils.SelectionActions
import app.iso.gk.utils.SelectionPositionSource
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.ViewerReturnFocus
import app.iso.gk.utils.ViewerSelectionSync
import app.iso.gk.utils.installSearchBack
import app.iso.gk.utils.setHeaderMediaCount
import app.iso.gk.viewmodel.FavoritesViewModel
import app.iso.gk.viewmodel.LibraryViewModel
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.color.MaterialColors
import dagger.hilt.android.AndroidEntryPoint
import java.io.Closeable
import java.text.NumberFormat
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

@AndroidEntryPoint(androidx.fragment.app.Fragment::class)
class FavoritesFragment : Hilt_FavoritesFragment() {

    /**
     * Assigned in onCreateView; the selection drawer checks isInitialized before reading it,
     * because the drawer can be asked for a root outside the view's lifetime.
     */
    private lateinit var binding: LayoutLibraryBinding
    /**
     * Taken from the App instance rather than a ViewModelProvider. It is lazy, so
     * requireActivity() only runs after the fragment is attached.
     */
    private val libraryViewModel: LibraryViewModel by lazy {
        (requireActivity().application as App).libraryViewModel
    }
    /**
     * Activity-scoped, so the favorites and collections LiveData outlive this fragment's view and
     * are re-delivered to each new view's observers.
     */
    private val viewModel: FavoritesViewModel by activityViewModels()
    /**
     * True while the header search field is open. Whenever it is false, searchQuery is forced
     * empty in onCreate, onViewStateRestored and when the field is collapsed.
     */
    private var searchExpanded = false
    /**
     * Set by each submitFavorites run when any visible album is a favorite or a pin. The no-data
     * checks read it, so album-only favorites still hide the empty state.
     */
    private var hasCollectionAlbums = false

    /**
     * Lives as long as the fragment, not the view. onDestroyView therefore nulls the adapter's
     * collection callbacks so they do not hold the destroyed view.
     */
    internal val adapter: LibraryAdapter by lazy {
        LibraryAdapter(requireActivity(), settingsTarget = SettingsSortTarget.FAVORITES)
    }
    /**
     * Non-null only between onCreateView and onDestroyView. Code that reads scroll state falls
     * back to loopPasses, sharedIndex and sharedOffset when it is null.
     */
    private var sharedCollection: SharedAndroidBrowseCollection? = null
    private lateinit var headerSearch: SharedHeaderSearch
    /**
     * Created in onViewCreated. Search results reach the adapter through its submit() call, and
     * its preview flag blocks collection interaction while it is true.
     */
    private var startup: FirstScreenSnapshot<MediaItemObj>? = null
    /**
     * Bound to the fragment's lifecycleScope, not the view's. It is cancelled explicitly at the
     * start of each submitFavorites run and in onDestroyView.
     */
    private val searchHelper by lazy { MediaSearchHelper.forMedia(lifecycleScope) }
    private val selection = GallerySelection()
    private var alphabetStrip: AlphabetSearchStrip? = null
    /**
     * Invalidated at the start of every submit and at view teardown, and given fresh results only
     * when a search completes. The duplicates screen therefore never sees a list from an older
     * run.
     */
    private val duplicateScope = SearchDuplicateScope()
    private var searchQuery = ""
    private var overviewTitle: CharSequence? = null
    /**
     * Kept as a field so that onDestroyView can remove the same listener instance it added. Each
     * app bar offset change recomputes the collapsing title.
     */
    private val sharedTitleOffset = AppBarLayout.OnOffsetChangedListener { _, _ ->
        updateSharedTitle()
    }
    private val alphabet = AlphabetSearchFilter()
    /**
     * Not stored in the fragment. Each read and write goes to MediaTypeFilterPrefs under the
     * "favorites" scope, so the filter persists across views and needs an attached context.
     */
    private var activeMediaTypeFilter: Int?
        get() = MediaTypeFilterPrefs.get(requireContext(), mediaFilterScope)
        set(value) { MediaTypeFilterPrefs.set(requireContext(), mediaFilterScope, value) }
    private var collections: List<FavoriteCollection> = emptyList()
    private val collectionPrefs by lazy {
        requireContext().getSharedPreferences("favorite_collections_ui", Context.MODE_PRIVATE)
    }
    /**
     * Reacts to any key change in the collection UI preferences by only rebuilding the group rows,
     * without reloading media.
     */
    private val collectionPrefListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            updateCollections()
        }
    private val pinPrefs by lazy {
        requireContext().getSharedPreferences("ordered_pins", Context.MODE_PRIVATE)
    }
    /**
     * Only the "media" key triggers a full resubmit, because pinned media keys feed the PinStore
     * snapshot read in submitFavorites.
     */
    private val pinPrefListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "media") submitFavorites()
        }
    /**
     * Group ids toggled during this visit. Membership decides each group's collapsed flag in
     * updateCollections. It is cleared when FavoritesEntry.generation moves on and is saved across
     * recreation.
     */
    private val expandedOnThisVisit = mutableSetOf<String>()
    /**
     * Compared with FavoritesEntry.generation in onResume. A mismatch means the screen was entered
     * anew, so the toggled groups are reset.
     */
    private var entryGeneration = FavoritesEntry.generation
    private val viewerReturnFocus = ViewerReturnFocus(this)
    /**
     * Latest favorites list from the view model. It is snapshotted by submitFavorites and also
     * turned into the id set given to the adapter's collections.
     */
    private var favoriteItems: List<MediaItemObj> = emptyList()
    /**
     * Result of one preparation pass. The type counts feed the header badges, and total feeds the
     * overview title before any text search narrows the items.
     */
    internal data class PreparedFavorites(
        val items: List<MediaItemObj>,
        val total: Int,
        val photos: Int,
        val videos: Int,
        val songs: Int
    )
    /**
     * Only the newest submit's coroutine is kept. Launching a new one cancels this, so stale
     * results never reach the adapter.
     */
    private var preparationJob: Job? = null
    /**
     * Each loader is built fresh and invoked at once. submitFavorites calls these on
     * Dispatchers.IO with the application context.
     */
    private suspend fun loadAlbumState(context: Context) = FavoritesAlbumStateLoader(context)()
    private suspend fun loadNonVisualPins(context: Context) = FavoritesNonVisualPinsLoader(context)()
    private suspend fun loadReceivedPins(context: Context) = FavoritesReceivedPinsLoader(context)()
    /**
     * Declared on CoroutineScope so it can run inside withContext(Dispatchers.Default) with that
     * block's scope as its receiver.
     */
    private suspend fun CoroutineScope.prepareFavorites(
        recycled: List<MediaItemObj>, favorites: List<MediaItemObj>, library: List<MediaItemObj>, nonVisualPins: List<MediaItemObj>,
        receivedPins: Pair<List<MediaItemObj>, List<Album>>, sort: LibrarySortMode, pinnedKeys: HashSet<String>, profileRoots: Set<String>?,
        context: Context, mediaType: Int?, visibility: MediaVisibility,
    ) = FavoritesPreparedLoader(recycled, favorites, library, nonVisualPins, receivedPins, sort, pinnedKeys, profileRoots, context, mediaType, visibility)(this)

    /**
     * Search counts as active with non-blank text or at least one selected letter. It hides empty
     * groups, changes the title and skips the startup snapshot cache.
     */
    private val hasSearchFilter get() = searchQuery.isNotBlank() || alphabet.selected.isNotEmpty()
    /**
     * Records the current entry generation, forgets all groups toggled in the previous visit, and
     * redraws the group rows.
     */
    fun collapseGroupsForEntry() {
        entryGeneration = FavoritesEntry.generation
        expandedOnThisVisit.clear()
        updateCollections()
    }

    private fun updateCollections() {
        // Called from preference listeners and callbacks that can fire without a view. Returning
        // here avoids touching requireContext() and the adapter's rows then.
        if (view == null) return
        // Row for favorites that belong to no user collection. Like the system groups, its
        // collapsed flag comes from membership in expandedOnThisVisit.
        val ungrouped = FavoriteCollection(
            "",
            "Uncollected",
            "",
            createdAt = 0,
            collapsed = "" in expandedOnThisVisit
        )
        // The four fixed groups always come first, followed by the user collections in observed
        // order. Empty groups are hidden while text, letter, media-type or profile filtering is
        // active, so a filtered view shows only groups with matches.
        adapter.setFavoriteCollections(
            listOf(
                ungrouped,
                FavoriteCollection(
                    "system:pinned",
                    "Pinned",
                    "",
                    createdAt = 0,
                    collapsed = "system:pinned" in expandedOnThisVisit
                ),
                FavoriteCollection(
                    "system:albums",
                    getString(R.string.albums),
                    "",
                    createdAt = 0,
                    collapsed = "system:albums" in expandedOnThisVisit
                ),
                FavoriteCollection(
                    "system:music",
                    "Music",
                    "",
                    createdAt = 0,
                    collapsed = "system:music" in expandedOnThisVisit
                )
            ) + collections.map {
                // Copies each observed collection with only its collapsed flag replaced, so the
                // view model's objects stay unchanged.
                it.copy(collapsed = it.id in expandedOnThisVisit)
            },
            hideEmpty = hasSearchFilter || activeMediaTypeFilter != null ||
                GalleryProfiles.scope(requireContext()) != null,
            favoriteIds = favoriteItems.map { it.id }.toHashSet()
        )
    }

    /**
     * Runs before the view exists. It restores plain fields only; the view-backed parts read them
     * later in onCreateView and onViewCreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Defaults to one pass and position 0/0 when there is no saved state, matching the field
        // initializers.
        loopPasses = savedInstanceState?.getInt("grid.loop.passes", 1) ?: 1
        sharedIndex = savedInstanceState?.getInt("favorites.shared.index") ?: 0
        sharedOffset = savedInstanceState?.getInt("favorites.shared.offset") ?: 0
        expandedOnThisVisit += savedInstanceState?.getStringArrayList("favorites.expanded.groups").orEmpty()
        entryGeneration = savedInstanceState?.getLong("favorites.entry.generation")
            ?: FavoritesEntry.generation
        searchQuery = savedInstanceState?.getString("search.query").orEmpty()
        searchExpanded = savedInstanceState?.getBoolean("search.expanded") ?: false
        // A query saved while the field was collapsed is discarded, so a hidden search box never
        // filters the list.
        if (!searchExpanded) searchQuery = ""
        // Each saved letter is toggled once into the empty filter, which rebuilds the same
        // selection.
        savedInstanceState?.getStringArrayList("search.letters")
            ?.forEach(alphabet::toggle)
        // Reusing the saved key keeps the fragment result listener registered in onViewCreated
        // matched to a chooser sheet that was opened before recreation.
        collectionAssignmentKey =
            savedInstanceState?.getString("collectionAssignmentKey")
                ?: collectionAssignmentKey
    }

    /**
     * Prefers the live scroll state. When the view is already destroyed, it writes the values that
     * onDestroyView copied into the fields.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("grid.loop.passes", sharedCollection?.passes ?: loopPasses)
        outState.putInt(
            "favorites.shared.index",
            sharedCollection?.state?.firstVisibleItemIndex ?: sharedIndex
        )
        outState.putInt(
            "favorites.shared.offset",
            sharedCollection?.state?.firstVisibleItemScrollOffset ?: sharedOffset
        )
        outState.putStringArrayList(
            "favorites.expanded.groups",
            ArrayList(expandedOnThisVisit)
        )
        outState.putLong("favorites.entry.generation", entryGeneration)
        outState.putString("search.query", searchQuery)
        outState.putBoolean("search.expanded", searchExpanded)
        outState.putStringArrayList("search.letters", ArrayList(alphabet.selected))
        outState.putString("collectionAssignmentKey", collectionAssignmentKey)
    }

    /**
     * Random per fragment instance, so results from the collection chooser only reach the screen
     * that opened it.
     */
    private var collectionAssignmentKey =
        "collection-assignment-${UUID.randomUUID()}"

    /**
     * Runs when the collection chooser reports back. It clears the global viewer multi-select
     * state, this screen's selection and the drawer.
     */
    private fun finishCollectionAssignment() {
        App.viewerMultiSelectActive = false
        App.viewerSelectedMediaIds.clear()
        selection.clear()
        selectionDrawer.dismiss()
        adapter.refreshMultiSelectControls()
        // Controls are refreshed again on the next frame, guarded by view != null, because the
        // view may be gone by the time the posted block runs.
        binding.root.post { if (view != null) adapter.refreshMultiSelectControls() }
    }

    /**
     * Runs after onViewCreated, so headerSearch exists here. The header is rendered from the
     * restored search state before the first submit.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedInstanceState?.let {
            searchQuery = it.getString("search.query").orEmpty()
            searchExpanded = it.getBoolean("search.expanded")
            if (!searchExpanded) searchQuery = ""
        }
        renderSearchHeader()
        submitFavorites()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = LayoutLibraryBinding.inflate(inflater, container, false)

        // Uses the last computed overview title on view re-creation, for example "Favorites
        // 1,234", so the header does not flash the bare label.
        binding.collapsingToolbar.title = overviewTitle ?: getString(R.string.favorites)
        binding.layoutNoData.apply {
            icon.setImageResource(R.drawable.ic_favorites)
            txtNoData.text = getString(R.string.no_favorites)
        }
        // The retry action simply replays a click on the no-data root.
        SharedBrowserEmptyState(
            binding.layoutNoData,
            R.drawable.ic_favorites,
            binding.layoutNoData.txtNoData.text.toString()
        ).onRetry = { binding.layoutNoData.root.performClick() }
        // Scroll restoration uses loopPasses, sharedIndex and sharedOffset, which come either from
        // the saved bundle or from the previous onDestroyView.
        sharedCollection = installSharedMediaCollection(
            binding,
            adapter,
            viewLifecycleOwner.lifecycleScope,
            SettingsSortTarget.FAVORITES,
            "FavoritesForwardLoop",
            "shared.favorites.collection",
            loopPasses,
            sharedIndex,
            sharedOffset,
            ::updateSharedTitle,
            {
                // On row changes, selection drawer positions, the viewer return anchor and the
                // section title are all recomputed against the new layout.
                selectionDrawer.refreshPositions()
                viewerReturnFocus.rowsChanged()
                updateSharedTitle()
            },
            { startup?.preview != true }
        )
        // The settings menu button is hidden on this screen while search is shown. Its click
        // listener in setListeners stays installed.
        binding.btnMenu.visibility = View.GONE
        binding.btnSearch.visibility = View.VISIBLE
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must follow onCreateView's install, since attach needs the shared collection.
        sharedCollection?.let { viewerReturnFocus.attach(adapter, it) }
        binding.appBar.addOnOffsetChangedListener(sharedTitleOffset)
        updateHeaderFilterState()
        setUpCollectionsShortcut()
        // Built before the observers, so every observer-driven submit goes through it. Each page
        // it delivers also decides the empty-state visibility using the current collections.
        startup = FirstScreenSnapshot(this, "favorites", {adapter.currentList.isNotEmpty()}) { page ->
            adapter.collectionInteractive = startup?.preview != true
            adapter.submitList(page)
            binding.layoutNoData.root.visibility =
                if (page.isEmpty() && collections.isEmpty() && !hasCollectionAlbums)
                    View.VISIBLE else View.GONE
        }
        // Only a changed query resubmits. Repeated callbacks with the same text cost nothing.
        headerSearch = SharedHeaderSearch(
            binding.headerSearchView, binding.appBar
        ) { query ->
            if (query != searchQuery) {
                searchQuery = query
                submitFavorites()
            }
        }
        setObservers()
        setUpTracker()
        // Created after headerSearch, which it uses. Letter changes trigger a full resubmit.
        alphabetStrip = AlphabetSearchStrip(
            binding.appBar,
            headerSearch,
            alphabet,
            visibilityScope = "favorites",
            hideKeyboard = headerSearch::hideKeyboard,
            changed = { submitFavorites() }
        )
        setListeners()
        installSearchBack(headerSearch) { toggleHeaderSearch() }
        setSortingListener()
        // Both preference listeners are unregistered in onDestroyView, matching this per-view
        // registration.
        collectionPrefs.registerOnSharedPreferenceChangeListener(collectionPrefListener)
        pinPrefs.registerOnSharedPreferenceChangeListener(pinPrefListener)
        // The returned Closeable is closed in onDestroyView. Metadata changes resubmit only while
        // a view exists.
        albumMetadataObserver = AlbumMetadataOwner.observe(requireContext()) {
            if (view != null) submitFavorites()
        }
        // Hands the album's media through the App-wide field before navigating. The album info
        // screen is addressed by name and folder path.
        adapter.onCollectionAlbumOpen = { album ->
            App.mediaItems = album.mediaItems
            Navigation.findNavController(binding.root).navigate(
                R.id.albumInfoFragment,
                bundleOf("albumNameKey" to album.name, "albumFolderKey" to album.folderPath)
            )
        }
        // expanded == true removes the id from the per-visit set, and false adds it. The rows are
        // then rebuilt.
        adapter.onCollectionToggle = { id, expanded ->
            if (expanded) expandedOnThisVisit.remove(id) else expandedOnThisVisit += id
            updateCollections()
        }
        adapter.onCollectionManage = { openCollections() }
        // Registered on the activity's fragment manager with the view lifecycle, so results
        // arriving while the view is gone are not delivered to a dead binding.
        requireActivity().supportFragmentManager.setFragmentResultListener(
            collectionAssignmentKey, viewLifecycleOwner
        ) { _, _ -> finishCollectionAssignment() }
        updateCollections()
    }

    private fun openCollections() {
        // The tag check stops a double tap from stacking two collection sheets.
        if (parentFragmentManager.findFragmentByTag("favorite_collections") == null) {
            FavoriteCollectionsSheet().show(
                parentFragmentManager,
                "favorite_collections"
            )
        }
    }

    /**
     * Builds three 48dp icon buttons (collections, duplicates, sync) in a horizontal tray and
     * hands it to ExpandedHeaderActions for the expanded app bar.
     */
    private fun setUpCollectionsShortcut() {
        val context = requireContext()
        val groups = AppCompatImageButton(context).apply {
            id = R.id.btnFavoriteCollections
            setImageResource(R.drawable.ic_favorite_collections)
            contentDescription = getString(R.string.favorites_collections)
            imageTintList = ColorStateList.valueOf(
                MaterialColors.getColor(
                    this,
                    android.R.attr.textColorSecondary
                )
            )
            // 12dp padding inside a 48dp button leaves a 24dp icon area. For example, at density
            // 2.75 this is 33px of padding in a 132px button.
            setPadding(12.dp(), 12.dp(), 12.dp(), 12.dp())
            TypedValue().also { context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, it, true) }
                .let { setBackgroundResource(it.resourceId) }
            TooltipCompat.setTooltipText(this, contentDescription)
            setOnClickListener { openCollections() }
        }
        val duplicates = AppCompatImageButton(context).apply {
            id = R.id.btnFindDuplicates
            setImageResource(R.drawable.ic_duplicates)
            contentDescription = getString(R.string.duplicates)
            setPadding(12.dp(), 12.dp(), 12.dp(), 12.dp())
            imageTintList = ColorStateList.valueOf(
                MaterialColors.getColor(
                    this,
                    android.R.attr.textColorSecondary
                )
            )
            TypedValue().also { context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, it, true) }
                .let { setBackgroundResource(it.resourceId) }
            setOnClickListener { openSearchDuplicates() }
        }

        // Sync Favorites button
        val syncFavorites = AppCompatImageButton(context).apply {
            setImageResource(R.drawable.ic_device_sync)
            contentDescription = "Sync Favorites"
            setPadding(12.dp(), 12.dp(), 12.dp(), 12.dp())
            // Reuses the collections button's resolved tint instead of resolving the theme color
            // again.
            imageTintList = groups.imageTintList
            TypedValue().also { context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, it, true) }
                .let { setBackgroundResource(it.resourceId) }
            TooltipCompat.setTooltipText(this, contentDescription)
            setOnClickListener {
                ToolSyncUi.show(requireActivity(), "favorites")
            }
        }

        // --- Assemble Horizontal Tray ---
        val tray = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(groups, LinearLayout.LayoutParams(48.dp(), 48.dp()))
            addView(duplicates, LinearLayout.LayoutParams(48.dp(), 48.dp()))
            addView(syncFavorites, LinearLayout.LayoutParams(48.dp(), 48.dp()))
        }

        ExpandedHeaderActions(viewLifecycleOwner, binding.appBar, binding.collapsingToolbar, tray)
    }

    /**
     * Converts dp to pixels by truncation, for example 12 at density 2.75 gives 33.0, then 33.
     */
    private fun Int.dp(): Int = (this * resources.displayMetrics.density).toInt()

    /**
     * Selection may span albums and the viewer, so it is resolved through CrossAlbumSelection
     * against the current list.
     */
    internal fun selectedMedia(): List<MediaItemObj> =
        CrossAlbumSelection.selected(adapter.currentList)

    private fun setUpTracker() {
        adapter.selection = selection
        // Every change is mirrored into the cross-album state first. The drawer then counts
        // App.viewerSelectedMediaIds, not this screen's keys.
        selection.onChanged = {
            CrossAlbumSelection.sync(adapter.currentList, selection)
            selectionDrawer.update(App.viewerSelectedMediaIds.size)
            adapter.refreshMultiSelectControls()
        }
    }

    private fun shareMedias() {
        SelectionActions.shareSelected(this, adapter.currentList, selection)
    }

    private fun deleteFavorites() {
        val ids = selection.keys
        // Selection keys are media ids as strings, the same form used by select-all. Only items
        // still in the current list are unfavorited.
        adapter.currentList.filter { it.id.toString() in ids }
            .forEach { viewModel.deleteFavorite(it) }
        selection.clear()
    }

    /**
     * Shows the current section's name and count once the list has scrolled or the app bar has
     * moved up. Otherwise it falls back to the overview title, then to the plain label.
     */
    private fun updateSharedTitle() {
        val title = sharedCollection?.let { shared ->
            val currentHeader = if (shared.state.canScrollBackward ||
                binding.appBar.top < 0
            ) {
                // When no source position is reported, the last adapter position is used instead.
                adapter.sectionAtAdapterPosition(
                    shared.firstSource() ?: adapter.itemCount - 1
                )
            } else null
            // For example, a section named "Pinned" with 1234 items gives "Pinned 1,234" in an
            // English locale.
            currentHeader?.let { "${it.name} ${formatCount(it.count)}" }
        } ?: overviewTitle ?: getString(R.string.favorites)
        binding.collapsingToolbar.title = title
    }

    private fun setObservers() {
        viewModel.collections.observe(viewLifecycleOwner) { rows ->
            collections = rows
            updateCollections()
            // A new collections list can change the empty state on its own, so visibility is
            // rechecked without waiting for a resubmit.
            binding.layoutNoData.root.visibility =
                if (adapter.currentList.isEmpty() && collections.isEmpty() &&
                    !hasCollectionAlbums
                ) View.VISIBLE else View.GONE
        }
        libraryViewModel.albums.observe(viewLifecycleOwner) { submitFavorites() }
        libraryViewModel.mediaItems.observe(viewLifecycleOwner) { submitFavorites() }
        libraryViewModel.recycleBinItems.observe(viewLifecycleOwner) { submitFavorites() }
        // The title first shows the raw favorites count. submitFavorites later replaces it with
        // the prepared total.
        viewModel.favorites.observe(viewLifecycleOwner) {
            favoriteItems = it
            setOverviewTitle(getString(R.string.favorites) + " " + formatCount(it.size))
            submitFavorites()
        }
    }

    private fun setOverviewTitle(title: CharSequence) {
        overviewTitle = title
        updateSharedTitle()
    }

    /**
     * Uses the default locale's grouping, for example 1234 becomes "1,234" in English or "1.234"
     * in German.
     */
    private fun formatCount(count: Int): String =
        NumberFormat.getIntegerInstance().format(count)

    private fun setSortingListener() {
        requireActivity().supportFragmentManager.setFragmentResultListener(
            "settingsOffCanvasSortChanged",
            viewLifecycleOwner
        ) { _, result ->
            if (result.getString("sortTarget") == "FAVORITES") {
                submitFavorites()
            }
        }
        requireActivity().supportFragmentManager.setFragmentResultListener(
            "settingsOffCanvasViewTypeChanged",
            viewLifecycleOwner
        ) { _, _ -> sharedCollection?.refreshGeometry() }
    }

    private fun setListeners() {
        binding.btnMenu.setOnClickListener {
            activity?.let { activity ->
                SettingsOffCanvas.newInstance(SettingsSortTarget.FAVORITES)
                    .show(activity.supportFragmentManager, "settings")
            }
        }
        binding.btnSearch.setOnClickListener {
            toggleHeaderSearch()
        }
        // Each header toggles its media type filter on and off.
        binding.layoutHeaderMusic.setOnClickListener {
            // Tapping the active header again clears the filter. For example: null, tap music
            // gives 2, tap music again gives null, tap videos gives 3.
            activeMediaTypeFilter = if (activeMediaTypeFilter == 2) null else 2
            updateHeaderFilterState()
            submitFavorites()
        }
        binding.layoutHeaderPhotos.setOnClickListener {
            activeMediaTypeFilter = if (activeMediaTypeFilter == 1) null else 1
            updateHeaderFilterState()
            submitFavorites()
        }
        binding.layoutHeaderVideos.setOnClickListener {
            activeMediaTypeFilter = if (activeMediaTypeFilter == 3) null else 3
            updateHeaderFilterState()
            submitFavorites()
        }
    }

    /**
     * Pushes the stored query into the field and shows or hides it. The counts row, search button
     * and letter strip follow the expanded state.
     */
    private fun renderSearchHeader(showKeyboard: Boolean = false) {
        headerSearch.query = searchQuery
        headerSearch.show(searchExpanded, showKeyboard)
        GridScreenUi.renderSearchChrome(
            binding.layoutHeaderMediaCounts,
            binding.btnSearch,
            searchExpanded,
            alphabetStrip
        )
    }

    private fun toggleHeaderSearch() {
        searchExpanded = !searchExpanded
        // Collapsing empties the field's text, so the query callback can reset the filter.
        if (!searchExpanded) headerSearch.query = ""
        renderSearchHeader(showKeyboard = searchExpanded)
    }

    private fun updateHeaderFilterState() {
        GridScreenUi.renderMediaFilters(binding, activeMediaTypeFilter)
    }

    /**
     * A selection is passed only when this screen or the viewer has one. Otherwise the duplicate
     * search covers the current search scope.
     */
    private fun openSearchDuplicates() {
        duplicateScope.open(
            fragment = this,
            title = getString(R.string.favorites),
            query = searchQuery,
            letters = alphabet.selected,
            searching = hasSearchFilter,
            selected = if (selection.hasSelection() || App.viewerMultiSelectActive) selectedMedia() else null
        )
    }

    /**
     * Central reload path. Every input that can change the visible list calls this, and each call
     * replaces the previous run.
     */
    private fun submitFavorites() {
        duplicateScope.invalidate()
        searchHelper.cancel()
        preparationJob?.cancel()
        (activity as? MainActivity)?.setFavoritesRendering(true)
        // All inputs are read here on the main thread, so the background steps work on a stable
        // snapshot even if state changes meanwhile.
        val savedProfileRoots = GalleryProfiles.scope(requireContext())
        val savedAlbums = libraryViewModel.albums.value.orEmpty()
        val applicationContext = requireContext().applicationContext
        val savedFavorites = favoriteItems
        val savedPinnedKeys = PinStore.media(requireContext()).toHashSet()
        val savedLibrary = libraryViewModel.mediaItems.value.orEmpty()
        val savedRecycleBin = libraryViewModel.recycleBinItems.value.orEmpty()
        val savedMediaType = activeMediaTypeFilter
        val savedLetters = alphabet.selected.toSet()
        val savedQuery = searchQuery
        val savedSort = SettingsSharedPrefs.getSortMode(SettingsSortTarget.FAVORITES, requireContext())
        val preferences = MediaVisibility(requireContext())
        // Launched in the view's lifecycle scope, so destroying the view cancels it along with the
        // explicit cancel in onDestroyView.
        preparationJob = viewLifecycleOwner.lifecycleScope.launch {
            // Yield once before starting the loads.
            yield()
            // On failure, the current list is left as is, a toast is shown, and the run stops
            // before anything is replaced.
            val albumState = try {
                withContext(Dispatchers.IO) { loadAlbumState(applicationContext) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                (activity as? MainActivity)?.setFavoritesRendering(false)
                Toast.makeText(
                    applicationContext,
                    error.message ?: "Could not load album favorites; saved data was retained",
                    Toast.LENGTH_LONG
                ).show()
                return@launch
            }
            val nonVisualPins = withContext(Dispatchers.IO) { loadNonVisualPins(applicationContext) }
            val receivedPins = withContext(Dispatchers.IO) { loadReceivedPins(applicationContext) }
            val albumFavorites = albumState.favorites
            val albumPins = albumState.pins
            // Library albums come first, so distinctBy keeps the library copy when a received
            // album has the same folder path. Each album must pass the profile or import check,
            // the case-insensitive name query, the letters and the media type. For example, query
            // "bea" keeps "Beach", and media type 1 keeps only albums holding an item of type 1.
            val collectionAlbums = (savedAlbums + receivedPins.second)
                .distinctBy { it.folderPath }
                .filter {
                    (GalleryProfiles.allows(savedProfileRoots, it.folderPath) ||
                            PinnedSyncData.isImportedFor(
                                applicationContext,
                                GalleryProfiles.active(applicationContext).id,
                                it.folderPath
                            )) &&
                        (savedQuery.isBlank() || it.name.contains(savedQuery, ignoreCase = true)) &&
                        (savedLetters.isEmpty() ||
                            AlphabetSearchFilter.matchesMediaName(
                                it.name, it.name, savedLetters
                            )) &&
                        (
                            savedMediaType == null || it.mediaItems.any { media ->
                                media.mediaType == savedMediaType
                            }
                        )
                }
            // The albums group shows favorited album keys, and the pinned group shows pinned ones.
            // An album can appear in both.
            adapter.setCollectionAlbums(
                mapOf(
                    "system:albums" to
                        collectionAlbums.filter { MediaSortUtil.getAlbumKey(it) in albumFavorites },
                    "system:pinned" to
                        collectionAlbums.filter { MediaSortUtil.getAlbumKey(it) in albumPins }
                )
            )
            // Taken from the filtered albums, so a search that hides every album also lets the
            // empty state show.
            hasCollectionAlbums = collectionAlbums.any {
                MediaSortUtil.getAlbumKey(it) in albumFavorites ||
                    MediaSortUtil.getAlbumKey(it) in albumPins
            }
            val prepareStarted = SystemClock.elapsedRealtime()
            // The CPU-bound merge, sort and count pass runs off the main thread on the snapshot
            // taken above.
            val prepared = withContext(Dispatchers.Default) {
                prepareFavorites(
                    savedRecycleBin, savedFavorites, savedLibrary,
                    nonVisualPins, receivedPins, savedSort, savedPinnedKeys,
                    savedProfileRoots, applicationContext, savedMediaType, preferences
                )
            }
            LibraryDebugLog.mark(
                requireContext(), "favorites.prepare.done",
                "favorites=${savedFavorites.size} library=${savedLibrary.size} " +
                    "elapsedMs=${SystemClock.elapsedRealtime() - prepareStarted}"
            )
            updateHeaderFilterState()
            setHeaderMediaCount(
                binding.layoutHeaderMusic, binding.txtHeaderMusicCount,
                prepared.songs
            )
            setHeaderMediaCount(
                binding.layoutHeaderPhotos, binding.txtHeaderPhotoCount,
                prepared.photos
            )
            setHeaderMediaCount(
                binding.layoutHeaderVideos, binding.txtHeaderVideoCount,
                prepared.videos
            )
            setOverviewTitle(
                getString(R.string.favorites) + " " + formatCount(prepared.total)
            )
            // Without selected letters no predicate is passed, so only the text query narrows the
            // prepared items.
            val predicate = if (savedLetters.isEmpty()) null else {
                { media: MediaItemObj ->
                    AlphabetSearchFilter.matchesMediaName(
                        media.nameRaw, media.name, savedLetters
                    )
                }
            }
            searchHelper.search(prepared.items, savedQuery, predicate) { finalResults ->
                (activity as? MainActivity)?.setFavoritesRendering(false)
                // The callback can arrive after the view is destroyed, so nothing view-bound runs
                // then.
                if (view == null) return@search
                duplicateScope.publish(finalResults)
                updateCollections()
                // The third argument is false while searching, so filtered lists are not treated
                // as the unfiltered snapshot. When there is no snapshot, the result counts as
                // committed.
                val committed = startup?.submit(
                    finalResults,
                    libraryViewModel.isLoadingMediaItemsMLD.value != false,
                    !hasSearchFilter
                ) ?: true
                // An uncommitted page leaves the title, selection and empty state unchanged.
                if (!committed) return@search
                if (hasSearchFilter) {
                    setOverviewTitle(
                        getString(R.string.search_results_count, formatCount(finalResults.size))
                    )
                }
                restoreViewerSelection()
                // The empty state hides when albums match, results exist, or (unfiltered) user
                // collections exist. For example, a type filter with no matching media and no
                // albums shows it even with collections.
                binding.layoutNoData.root.visibility =
                    if (hasCollectionAlbums || finalResults.isNotEmpty() ||
                        (!hasSearchFilter && savedMediaType == null && collections.isNotEmpty())
                    ) View.GONE else View.VISIBLE
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // A changed global entry generation means the screen was entered again, so toggled groups
        // reset before the viewer selection is restored.
        if (entryGeneration != FavoritesEntry.generation) collapseGroupsForEntry()
        viewerReturnFocus.onResume()
        restoreViewerSelection()
    }

    private fun restoreViewerSelection() {
        ViewerSelectionSync.restore(
            this, binding.root, adapter, selection,
            selectionDrawer::update
        )
    }

    /**
     * Copies the scroll state into fields before closing the shared collection, so
     * onSaveInstanceState and the next onCreateView can still use it.
     */
    override fun onDestroyView() {
        binding.appBar.removeOnOffsetChangedListener(sharedTitleOffset)
        sharedCollection?.let { shared ->
            loopPasses = shared.passes
            sharedIndex = shared.state.firstVisibleItemIndex
            sharedOffset = shared.state.firstVisibleItemScrollOffset
            shared.close()
        }
        sharedCollection = null
        viewerReturnFocus.detach()
        adapter.releaseNativeAds()
        duplicateScope.invalidate()
        alphabetStrip = null
        (activity as? MainActivity)?.setFavoritesRendering(false)
        collectionPrefs.unregisterOnSharedPreferenceChangeListener(collectionPrefListener)
        pinPrefs.unregisterOnSharedPreferenceChangeListener(pinPrefListener)
        albumMetadataObserver?.close()
        albumMetadataObserver = null
        adapter.onCollectionAlbumOpen = null
        adapter.onCollectionToggle = null
        adapter.onCollectionManage = null
        // Cancelling here stops any run still in flight from reaching the adapter or binding of
        // the destroyed view.
        preparationJob?.cancel()
        preparationJob = null
        searchHelper.cancel()
        // The selection listener is detached before clearing, so the clear does not push updates
        // into a dismissed drawer.
        selection.onChanged = null
        selectionDrawer.dismiss()
        selection.clear()
        super.onDestroyView()
    }
    /**
     * Scroll state held between views. Kept as fields because the shared collection is closed with
     * each view.
     */
    private var loopPasses = 1
    private var sharedIndex = 0
    private var sharedOffset = 0
    private var albumMetadataObserver: Closeable? = null
    private val mediaFilterScope: String get() = "favorites"
    /**
     * Lazy, so it is built only when first used. It gets callbacks for actions, labels, clearing,
     * root lookup and scrolling, instead of direct references to the view.
     */
    private val selectionDrawer: SelectionDrawerController by lazy {
        SelectionDrawerController(
            this,
            ::buildSelectionActions,
            {
                // Label for the selected count, for example 1 gives "1 item" and 3 gives "3
                // items".
                val noun = if (it == 1) R.string.item else R.string.items
                "$it ${getString(noun)}"
            },
            ::onSelectionAction,
            {
                // Clearing from the drawer resets both the cross-album state and this screen's
                // keys.
                CrossAlbumSelection.clear()
                selection.clear()
            },
            { if (::binding.isInitialized) binding.root else null },
            { null },
            selection,
            { selectedMedia() },
            selectionPositions = { adapter as? SelectionPositionSource },
            scrollToSelection = { sharedCollection?.scrollTo(it) },
            selectionInsetChanged = { sharedCollection?.selectionInset = it }
        )
    }

    /**
     * Dispatches a drawer action. Actions that clear the selection read selectedMedia() first, so
     * they act on the items selected at tap time.
     */
    internal fun onSelectionAction(id: Int) {
        when (id) {
            R.id.actionCreateVideo -> {
                val selected = selectedMedia()
                selection.clear()
                SelectionActions.createVideo(this, selected)
            }

            R.id.actionShare -> shareMedias()
            R.id.actionRename -> {
                val selected = selectedMedia()
                selection.clear()
                SelectionActions.renameMedia(this, selected) {}
            }

            R.id.btnDetails -> SelectionActions.details(this, selectedMedia())
            R.id.actionDelete -> {
                // The selected items are passed before the selection is cleared.
                RecycleSelectionController.confirm(this, selectedMedia())
                selection.clear()
            }

            R.id.actionDeleteFavorite -> deleteFavorites()
            // The chooser is sent this instance's assignment key. Its result then reaches
            // finishCollectionAssignment through the listener in onViewCreated.
            R.id.actionMoveToCollection ->
                FavoriteCollectionsSheet.choose(
                    selectedMedia().map(MediaItemObj::id), collectionAssignmentKey
                ).show(requireActivity().supportFragmentManager, "choose_favorite_collection")
            // Selects every id in the current list, in the same string form the selection keys
            // use.
            R.id.actionSelectAll -> selection.selectAll(
                adapter.currentList.map { it.id.toString() }.toSet()
            )
        }
    }

    /**
     * The create-video label is computed from the current selection each time this list is built.
     */
    private fun buildSelectionActions() = listOf(
        SelectionOffCanvas.Action(
            R.id.actionMoveToCollection,
            R.drawable.ic_favorite_collections,
            R.string.move_to_collection
        ),
        SelectionOffCanvas.Action(R.id.actionSelectAll, R.drawable.ic_check, R.string.select_all),
        SelectionOffCanvas.Action(
            R.id.actionDeleteFavorite,
            R.drawable.ic_action_favorite_border,
            R.string.favorites
        ),
        SelectionOffCanvas.Action(R.id.actionRename, R.drawable.ic_rename, R.string.rename),
        SelectionOffCanvas.Action(
            R.id.actionCreateVideo,
            R.drawable.ic_create_video,
            SelectionActions.editActionLabel(selectedMedia())
        ),
        SelectionOffCanvas.Action(R.id.actionShare, R.drawable.ic_share, R.string.share),
        SelectionOffCanvas.Action(R.id.btnDetails, R.drawable.ic_info, R.string.details),
        SelectionOffCanvas.Action(R.id.actionDelete, R.drawable.ic_delete, R.string.delete)
    )
}
