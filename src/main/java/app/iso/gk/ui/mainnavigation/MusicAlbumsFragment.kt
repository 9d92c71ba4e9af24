/*
 * Presents the device's music as one scrolling collection that switches between categories such as
 * Albums, Tracks, Favorites and Playlist. Data moves in stages. load reads the catalog on the IO
 * dispatcher. rebuildCategories turns that catalog into rows for the current category on the
 * Default dispatcher. render sorts those rows by sort mode, pins and favorites, filters them by
 * query and alphabet scope, and submits them to the adapter. Each stage cancels its previous job,
 * so only the newest result reaches the screen. Selection actions and the
 * MusicPlayerActionsSheet.Host callbacks work on selectedAlbums or settingsSong. The staged work
 * is only useful while viewBinding is non-null; onDestroyView saves the scroll position and then
 * clears it.
 */
package app.iso.gk.ui.mainnavigation

import android.Manifest
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.adapter.AlbumAdapter
import app.iso.gk.databinding.LayoutAlbumsBinding
import app.iso.gk.main.App
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.model.isAudio
import app.iso.gk.sync.installStreamShelf
import app.iso.gk.ui.custom.SharedBrowserEmptyState
import app.iso.gk.ui.custom.SharedHeaderMediaCounts
import app.iso.gk.ui.custom.SharedHeaderSearch
import app.iso.gk.ui.edit.AlbumsDestinationSheet
import app.iso.gk.ui.offcanvas.MusicPlayerActionsSheet
import app.iso.gk.ui.offcanvas.ProfileAlbumsSheet
import app.iso.gk.ui.offcanvas.RecycleSelectionController
import app.iso.gk.ui.offcanvas.SelectionDrawerController
import app.iso.gk.ui.offcanvas.SelectionOffCanvas
import app.iso.gk.ui.offcanvas.SettingsOffCanvas
import app.iso.gk.ui.showSharedConfirmation
import app.iso.gk.ui.showSharedTrackSelectionDialog
import app.iso.gk.ui.showSharedValidatedNameDialog
import app.iso.gk.ui.viewer.AdPlacement
import app.iso.gk.ui.viewer.MusicCatalog
import app.iso.gk.ui.viewer.MusicPlaybackState
import app.iso.gk.ui.viewer.MusicPlayerActivity
import app.iso.gk.ui.viewer.MusicPlaylists
import app.iso.gk.ui.viewer.MusicQueue
import app.iso.gk.ui.viewer.MusicQueueUi
import app.iso.gk.ui.viewer.MusicSongOrder
import app.iso.gk.ui.viewer.MusicTagsActivity
import app.iso.gk.utils.AlbumFavorites
import app.iso.gk.utils.AlbumSelectionActions
import app.iso.gk.utils.AlphabetSearchFilter
import app.iso.gk.utils.AlphabetSearchStrip
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.GallerySelection
import app.iso.gk.utils.GridScreenUi
import app.iso.gk.utils.LibraryViewType
import app.iso.gk.utils.MediaArrivals
import app.iso.gk.utils.MediaSearchHelper
import app.iso.gk.utils.MediaSharing
import app.iso.gk.utils.MediaSortUtil
import app.iso.gk.utils.PinStore
import app.iso.gk.utils.PriorityHeader
import app.iso.gk.utils.PrioritySorting
import app.iso.gk.utils.RecycleBinUtil
import app.iso.gk.utils.SearchDuplicateScope
import app.iso.gk.utils.SelectionActions
import app.iso.gk.utils.SelectionPositionSource
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.ViewerFavoritesActions
import app.iso.gk.utils.WindowLayoutUtil
import app.iso.gk.utils.installSearchBack
import app.iso.gk.utils.isGranted
import app.iso.gk.utils.setHeaderMediaCount
import app.iso.gk.utils.shareMedia
import app.iso.gk.viewmodel.FavoritesViewModel
import app.iso.gk.viewmodel.MoveMediaViewModel
import app.iso.gk.viewmodel.MoveOrigin
import app.obvoto.shared.controls.isBrowseHeaderCollapsed
import app.obvoto.shared.gestures.FavoriteSongColumns
import app.obvoto.shared.gestures.favoriteSongColumnDrag
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.jvm.internal.Ref

/**
 * Implements MusicPlayerActionsSheet.Host so that the actions sheet, shown on
 * childFragmentManager, can ask about settingsSong and send actions for it back to this fragment.
 */
class MusicAlbumsFragment : Fragment(), MusicPlayerActionsSheet.Host {
    /**
     * adapter is assigned in onCreateView before installSharedCollection, which needs it.
     * FavoritesViewModel is shared at activity scope.
     */
    internal lateinit var adapter: AlbumAdapter; private val favorites: FavoritesViewModel by activityViewModels()
    /**
     * viewBinding is null outside the view lifecycle. Coroutine results check it so they are
     * dropped once the view has gone.
     */
    internal var viewBinding: LayoutAlbumsBinding? = null; private var searchHelper: MediaSearchHelper<Album>? = null
    /**
     * Each job field holds the latest coroutine of its stage, so a new load or render cancels the
     * previous one. expanded records whether header search is open.
     */
    private var loadJob: Job? = null; private var renderJob: Job? = null; private var scopeJob: Job? = null; private var expanded = false
    /**
     * requestedAudioAccess becomes true once the runtime prompt has been launched in this
     * instance. checkMusicAccess uses it to choose between prompting again and offering app
     * settings. settingsSong is the track whose action sheet is currently open.
     */
    private var categoryJob: Job? = null; private var requestedAudioAccess = false; private var trackSheet: BottomSheetDialog? = null; private var settingsSong: MediaItemObj? = null
    private var sharedCollection: SharedAndroidBrowseCollection? = null; private var strip: AlphabetSearchStrip? = null
    /**
     * These fields hold the collection's scroll position across view recreation. They are seeded
     * from saved state, passed to the collection, and written back in onDestroyView.
     */
    private var loopPasses = 1; private var firstIndex = 0; private var firstOffset = 0
    /**
     * offeredProfileMusic stops load from opening the profile albums sheet on its own more than
     * once. It is saved across recreation.
     */
    private var offeredProfileMusic = false
    private lateinit var headerSearch: SharedHeaderSearch
    private val moveModel: MoveMediaViewModel by activityViewModels(); private val selection = GallerySelection()
    /**
     * category drives every mode switch. The mutableStateOf values are read by the Compose header
     * categories, so changing them recomposes that header.
     */
    private var category = "Albums"; private val sharedCategoryTitle = mutableStateOf("Music albums")
    private val sharedHeaderCollapsed = mutableStateOf(false); private val sharedCategory = mutableStateOf("Albums")
    /**
     * In song categories each row wraps a single track, so pins and favorites apply per song
     * rather than per album key.
     */
    private val songCategory get() = category == "Tracks" || category == "Favorites"
    /**
     * catalog is the full list of loaded entries. albums holds the rows built from it for the
     * current category. favoriteIds holds only the ids of audio favorites.
     */
    private var catalog = emptyList<MusicCatalog.Entry>(); private var albums = emptyList<Album>(); private var favoriteIds = emptySet<Long>()
    /**
     * Created lazily on first use. The lambdas supply the action list, a count label such as "3
     * selected", the tracks behind the selected rows, scroll-to-position, and the bottom inset for
     * the collection.
     */
    private val selectionDrawer by lazy {
        SelectionDrawerController(
            this,
            ::selectionActions,
            { "$it selected" },
            ::selectionAction,
            { selection.clear() },
            { viewBinding?.root },
            { null },
            selection,
            { collectTracks(selectedAlbums()) },
            { selectedAttachments() },
            { adapter as SelectionPositionSource },
            { position -> sharedCollection?.scrollTo(position) },
            { inset -> sharedCollection?.selectionInset = inset }
        )
    }
    /**
     * binding throws when the view is destroyed, so code that can run late reads viewBinding
     * instead.
     */
    private val binding get() = requireNotNull(viewBinding)
    private val alphabet = AlphabetSearchFilter()
    /**
     * duplicateScope is invalidated on every render. query holds the current search text.
     */
    internal val duplicateScope = SearchDuplicateScope(); private var query = ""
    /**
     * On grant, this reloads and asks the library view model to refresh. On denial, it swaps in an
     * explanatory empty-state text and still calls load, so anything else that is readable still
     * shows.
     */
    private val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (it) { load(); (requireActivity().application as App).libraryViewModel.refreshMediaItems(false) } else { viewBinding?.layoutNoData?.txtNoData?.text = "Allow music access to see your albums. Tap to try again."; load() }
    }

    /**
     * The isStateSaved check avoids committing the dialog after state has been saved, and the tag
     * lookup prevents a second copy. The musicTracksLayout argument is true only in the Tracks
     * category.
     */
    fun showSettings() {
        val supportFragmentManager = requireActivity().supportFragmentManager
        if (!supportFragmentManager.isStateSaved && supportFragmentManager.findFragmentByTag("settings") == null) {
            val canvas = SettingsOffCanvas.newInstance(SettingsSortTarget.MUSIC)
            canvas.requireArguments().putBoolean("musicTracksLayout", category == "Tracks")
            canvas.show(supportFragmentManager, "settings")
        }
    }

    /**
     * Returns false when there is no profile scope, and callers then fall back to the permission
     * flow. Otherwise it marks the offer as made and opens the music albums sheet for the active
     * profile id.
     */
    private fun chooseProfileMusic(): Boolean {
        val profile = GalleryProfiles.active(requireContext())
        if (GalleryProfiles.scope(requireContext()) == null) return false
        offeredProfileMusic = true; ProfileAlbumsSheet.music(requireActivity().supportFragmentManager, profile.id); return true
    }

    /**
     * Restores saved state before building views, because installSharedCollection reads
     * loopPasses, firstIndex and firstOffset.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, saved: Bundle?): View {
        viewBinding = LayoutAlbumsBinding.inflate(inflater, container, false)
        loopPasses = saved?.getInt("music.loop.passes", 1) ?: loopPasses
        firstIndex = saved?.getInt("music.shared.index") ?: firstIndex
        firstOffset = saved?.getInt("music.shared.offset") ?: firstOffset
        offeredProfileMusic = saved?.getBoolean("music.offeredProfileMusic") ?: offeredProfileMusic
        expanded = if (saved != null) saved.getBoolean("music.search.expanded") else expanded
        // The query is restored only when search was expanded; a closed search starts with an
        // empty query.
        query = if (expanded) saved?.getString("music.query") ?: query else ""
        // A saved "Folders" category is discarded, leaving the current value (initially "Albums").
        category = saved?.getString("music.category")?.takeUnless { it == "Folders" } ?: category
        binding.collapsingToolbar.title = "Music albums"
        // Header controls that belong to other browse screens are hidden here.
        binding.btnMenu.visibility = View.GONE; binding.layoutHeaderPhotos.visibility = View.GONE; binding.layoutHeaderVideos.visibility = View.GONE
        binding.btnHeaderLibrary.visibility = View.GONE; binding.btnCreateAlbum.visibility = View.GONE; binding.btnSystemFolderPicker.visibility = View.GONE
        // With a profile scope, tapping the empty state opens the profile sheet, so the text
        // invites that action instead of stating that nothing exists.
        binding.layoutNoData.icon.setImageResource(R.drawable.ic_audiotrack); binding.layoutNoData.txtNoData.text = if (GalleryProfiles.scope(
                requireContext()
            ) != null
        ) "No music in this profile. Tap to choose music albums or a folder." else "No music albums"
        // Retry performs a click on the empty-state root, which runs the click listener set in
        // onViewCreated.
        SharedBrowserEmptyState(binding.layoutNoData, R.drawable.ic_audiotrack, binding.layoutNoData.txtNoData.text.toString()).onRetry = {
            binding.layoutNoData.root.performClick()
        }
        adapter = AlbumAdapter(requireContext(), true, true, settingsTarget = SettingsSortTarget.MUSIC)
        installSharedCollection()
        return binding.root
    }

    /**
     * Replaces the RecyclerView inside swipeRefresh with a host view whose ComposeView renders
     * collection.Content().
     */
    private fun installSharedCollection() {
        val context = requireContext()
        binding.swipeRefresh.removeView(binding.recyclerView)
        SharedHeaderMediaCounts.install(binding.root)
        // The host receives a supplier rather than the collection itself, because sharedCollection
        // is only assigned after the collection is built.
        val host = SharedAndroidBrowseHost(context, { sharedCollection })
        // The collection is given the restored scroll state and callbacks. On geometry changes it
        // calls updateSharedGeometry with a width, and each pinch step goes to pinchMusic.
        val collection = SharedAndroidBrowseCollection(
            host, adapter, viewLifecycleOwner.lifecycleScope, loopPasses, firstIndex, firstOffset,
            {}, { selectionDrawer.refreshPositions() }, ::updateSharedGeometry, { "music" }, { _, step -> pinchMusic(step) },
            "MusicForwardLoop", { adapter.displayColumns }, false, DetachCollectionRef(adapter)
        )
        sharedCollection = collection
        // Scroll requests coming from the adapter are forwarded to the collection.
        adapter.attachCollection { collection.scrollTo(it) }
        host.addView(ComposeView(context).apply {
            tag = "shared.music.collection"
            // Disposing with the view tree lifecycle ties the composition to this fragment's view
            // rather than to the fragment itself.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            // The column drag gesture is enabled only in Favorites. Reading sharedCategory inside
            // setContent makes it follow category switches. The nested scroll interop lets Compose
            // scrolling collapse the app bar.
            setContent { Box(Modifier.fillMaxSize().favoriteSongColumnDrag(sharedCategory.value == "Favorites", this@MusicAlbumsFragment::pinchMusic)
                .nestedScroll(rememberNestedScrollInteropConnection())) { collection.Content() } }
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        binding.swipeRefresh.addView(host, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The fast scroller is active only when the collection can scroll in either direction. It
        // maps its position to and from a scroll fraction of the collection.
        binding.mediaFastScroll.bindToShared(binding.appBar, { collection.state.canScrollBackward || collection.state.canScrollForward },
            collection::scrollFraction,
            collection::scrollToFraction)
        // Applies the initial column geometry right after installation.
        collection.refreshGeometry()
    }

    /**
     * When this view sits inside one of the viewer browser hosts, orientation is decided from that
     * host's size. Otherwise multi-window mode uses its own rule, and the default is the device's
     * landscape setting.
     */
    private fun landscapeColumns(): Boolean {
        val landscape = WindowLayoutUtil.shouldUseLandscapeColumns(requireContext())
        var parent = binding.root.parent
        while (parent is View) {
            if (parent.id == R.id.viewerBrowserHost || parent.id == R.id.viewerLeftBrowserHost)
                return WindowLayoutUtil.useLandscapeColumns(
                    parent.width,
                    parent.height,
                    landscape
                )
            parent = parent.parent
        }
        val context = requireContext()
        return if (WindowLayoutUtil.isMultiWindow(context)) WindowLayoutUtil.multiWindowLandscape(
            context
        ) else landscape
    }

    /**
     * Reads the column count for the current orientation from the music span settings. Favorites
     * instead uses its own stored count, which defaults to that setting. One column switches the
     * adapter to LIST, more to GRID, and refreshViewType runs only when the override actually
     * changes.
     */
    internal fun updateSharedGeometry(width: Int) {
        val columns =
            if (landscapeColumns()) {
                SettingsSharedPrefs.getLandscapeSpanCount(SettingsSortTarget.MUSIC, requireContext())
            } else {
                SettingsSharedPrefs.getPortraitSpanCount(SettingsSortTarget.MUSIC, requireContext())
            }
        if (category == "Favorites") {
            val favoriteColumns = favoriteColumns(columns)
            val viewType =
                if (favoriteColumns == 1) LibraryViewType.LIST
                else LibraryViewType.GRID
            if (adapter.viewTypeOverride != viewType) {
                adapter.viewTypeOverride = viewType
                adapter.refreshViewType()
            }
            adapter.updateCollectionGeometry(width, favoriteColumns)
        } else {
            adapter.updateCollectionGeometry(width, columns)
        }
    }

    /**
     * Separate preference keys keep the portrait and landscape favorite column counts independent.
     */
    private fun favoriteColumnsKey() = if (landscapeColumns()) "landscape" else "portrait"
    private fun favoriteColumns(defaultColumns: Int) =
        FavoriteSongColumns.bounded(
            requireContext().getSharedPreferences(
                "musicFavoriteColumns",
                android.content.Context.MODE_PRIVATE
            ).getInt(favoriteColumnsKey(), defaultColumns)
        )

    /**
     * Adds the pinch distance to the current column count. In other categories the result is
     * clamped to 1..8, so 3 plus 2 gives 5, and 7 plus 3 gives 8. The result is saved for the
     * current orientation, and refreshGeometry then re-reads it through updateSharedGeometry.
     */
    internal fun pinchMusic(distance: Int) {
        if (category == "Favorites") {
            // Favorites bounds its count with FavoriteSongColumns and stores it apart from the
            // music span settings.
            val nextColumns = FavoriteSongColumns.bounded(adapter.collectionColumns + distance)
            requireContext().getSharedPreferences("musicFavoriteColumns", android.content.Context.MODE_PRIVATE)
                .edit().putInt(favoriteColumnsKey(), nextColumns).apply()
            sharedCollection?.refreshGeometry()
        } else {
            val columns = (adapter.collectionColumns + distance).coerceIn(1, 8)
            if (landscapeColumns()) {
                SettingsSharedPrefs.setLandscapeSpanCount(SettingsSortTarget.MUSIC, columns, requireContext())
            } else {
                SettingsSharedPrefs.setPortraitSpanCount(SettingsSortTarget.MUSIC, columns, requireContext())
            }
            sharedCollection?.refreshGeometry()
        }
    }

    override fun onViewCreated(view: View, saved: Bundle?) {
        super.onViewCreated(
            view,
            saved
        );installStreamShelf(binding.appBar, true, true)
        // The search helper runs in the view lifecycle scope and is cancelled and released in
        // onDestroyView.
        searchHelper = MediaSearchHelper.forAlbums(viewLifecycleOwner.lifecycleScope)
        // Syncs the Compose category state with the category restored in onCreateView.
        sharedCategory.value = category
        installCollapsedCategories()
        adapter.selection = selection
        // Each selection change updates the drawer's count and the selection controls on the rows.
        selection.onChanged = { selectionDrawer.update(selection.size());adapter.refreshSelectionControls() }
        // Back first clears a selection. With nothing selected, the callback disables itself and
        // re-dispatches so the next handler runs, then re-enables so it can catch the next back
        // press.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            if (selection.hasSelection()) selection.clear() else {
                isEnabled =
                    false; requireActivity().onBackPressedDispatcher.onBackPressed(); isEnabled = true
            }
        }
        // Only audio favorites are kept. Favorites rebuilds its rows because membership changes,
        // while Tracks only refreshes the heart state and re-sorts.
        favorites.favorites.observe(viewLifecycleOwner) { rows ->
            favoriteIds = rows.filter { it.isAudio() }.map { it.id }.toSet()
            if (category == "Favorites") rebuildCategories() else if (category == "Tracks") {
                adapter.refreshTrackActions(); render()
            }
        }
        binding.btnCreateAlbum.contentDescription = "Create playlist"
        binding.btnCreateAlbum.setOnClickListener { editPlaylist() }
        // The duplicate search is scoped to the current query and alphabet letters, and its last
        // argument is true when either one is active. Header priority changes re-render.
        PriorityHeader(
            viewLifecycleOwner, binding.appBar, binding.collapsingToolbar, "music",
            compactHeader = true, findDuplicates = {
            duplicateScope.open(
                this,
                "Music",
                query,
                alphabet.selected,
                query.isNotBlank() || alphabet.selected.isNotEmpty()
            )
        }, changed = { render() })
        // Re-renders only when the text actually differs, then seeds the field with the restored
        // query.
        headerSearch = SharedHeaderSearch(binding.headerSearchView) { text ->
            if (query != text) {
                query = text;
                render()
            }
        }.also { it.query = query }
        // The alphabet strip re-renders on letter changes and hides the keyboard through the
        // search field.
        strip = AlphabetSearchStrip(binding.appBar, headerSearch, alphabet, visibilityScope = "music",
            hideKeyboard = headerSearch::clearFocus) { render() }
        // The search button and search back both toggle search. renderMusicSearch then applies the
        // restored expanded state without animation.
        binding.btnSearch.setOnClickListener { toggleSearch() };installSearchBack(
            headerSearch
        ) { toggleSearch() };renderMusicSearch()
        // Pull-to-refresh is allowed only when the collection cannot scroll further back, that is,
        // at the top.
        binding.swipeRefresh.setOnChildScrollUpCallback { _, _ -> sharedCollection?.state?.canScrollBackward == true }
        binding.swipeRefresh.setOnRefreshListener { load() }
        // Only rows whose folderPath starts with "music:track:" get track actions, and the row's
        // first media item is the track. Pin state comes from PinStore by MediaArrivals identity,
        // favorite state from favoriteIds, and the buttons toggle whichever state is current.
        adapter.bindTrackActions = bind@{ holder, item ->
            val id = item.folderPath.orEmpty()
            if (!id.startsWith("music:track:")) return@bind
            val source = item.mediaItems.first()
            holder.bindTrackActions(
                item,
                PinStore.media(requireContext()).contains(MediaArrivals.identity(source)),
                favoriteIds.contains(source.id),
                { setSongPins(listOf(source), !PinStore.media(requireContext()).contains(MediaArrivals.identity(source))) },
                { favorites.setMusicFavorites(listOf(source), !favoriteIds.contains(source.id)) },
                { settingsSong = source; MusicPlayerActionsSheet.show(childFragmentManager) })
        }
        adapter.onTrackSettings = { settingsSong = it; MusicPlayerActionsSheet.show(childFragmentManager) }
        // Play starts at the album's first track in MusicSongOrder, found in the album's own list.
        // If the order is empty, indexOf returns -1 and playAlbum returns without playing. A click
        // plays directly in song categories and opens the track sheet otherwise.
        adapter.onAlbumPlay = { playAlbum(it, it.mediaItems.indexOf(MusicSongOrder.apply(requireContext(), it.mediaItems).firstOrNull())) };adapter.onAlbumClick = { a, _ ->
            if (category == "Tracks" ||
                category == "Favorites"
            ) playAlbum(a, 0) else showAlbumTracks(a)
        }
        // Settings results: a sort change re-renders, a view type change refreshes the layout, and
        // a preview count change only refreshes previews.
        requireActivity().supportFragmentManager.setFragmentResultListener(
            "settingsOffCanvasSortChanged",
            viewLifecycleOwner
        ) { _, _ -> render() }
        requireActivity().supportFragmentManager.setFragmentResultListener(
            "settingsOffCanvasViewTypeChanged",
            viewLifecycleOwner
        ) { _, _ -> refreshCategoryLayout() }
        requireActivity().supportFragmentManager.setFragmentResultListener(
            "settingsOffCanvasPreviewCountChanged",
            viewLifecycleOwner
        ) { _, _ -> adapter.refreshPreviewCount() }
        // The empty state opens the profile sheet when scoped; otherwise it forces the permission
        // prompt. Any change to the library's media list triggers a reload.
        binding.layoutNoData.root.setOnClickListener {
            if (!chooseProfileMusic()) checkMusicAccess(
                true
            )
        };(requireActivity().application as App).libraryViewModel.mediaItems.observe(viewLifecycleOwner) { load() }
    }

    /**
     * Re-checks access on every resume, so a permission granted in system settings takes effect on
     * return.
     */
    override fun onResume() {
        super.onResume(); if (viewBinding != null) checkMusicAccess()
    }

    /**
     * Uses READ_MEDIA_AUDIO on API 33 and above, and READ_EXTERNAL_STORAGE below that. A profile
     * scope counts as access. If the prompt was already launched and no rationale is due, the
     * denial is treated as permanent and app settings are offered. A non-forced check after the
     * first request does nothing.
     */
    private fun checkMusicAccess(forcePrompt: Boolean = false) {
        val audioPermission =
            if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE
        if (isGranted(audioPermission, requireContext()) || GalleryProfiles.scope(requireContext()) != null) load()
        else if (forcePrompt && requestedAudioAccess && !shouldShowRequestPermissionRationale(
                audioPermission
            )
        ) {
            showSharedConfirmation(
                requireActivity(),
                "Music access",
                "Allow music and audio in Android app permissions, or grant a music folder in Storage & access.",
                "Open settings",
                getString(android.R.string.cancel),
                viewLifecycleOwner,
                "music-access-confirmation"
            ) { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:${requireContext().packageName}"))) }
        } else if (forcePrompt || !requestedAudioAccess) {
            requestedAudioAccess = true
            permission.launch(audioPermission)
        }
    }

    /**
     * The listener is kept so onDestroyView can remove it from the app bar.
     */
    private var categoryOffsetListener: AppBarLayout.OnOffsetChangedListener? = null
    private var categoryHeaderCollapsed = false

    /**
     * Adds the Compose category selector into the toolbar at 48dp tall. Screens narrower than
     * 600dp on their smallest side use the compact header.
     */
    private fun installCollapsedCategories() {
        val compactHeader = resources.configuration.smallestScreenWidthDp < 600
        sharedCategoryTitle.value = binding.collapsingToolbar.title.toString()
        sharedHeaderCollapsed.value = false
        binding.toolbar.addView(
            sharedCategories(
                sharedCategory, sharedCategoryTitle, sharedHeaderCollapsed,
                compactHeader, ::selectCategory
            ).apply { tag = "musicHeaderCategories" },
            Toolbar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (48 * resources.displayMetrics.density).toInt()
            ).apply { gravity = Gravity.START or Gravity.CENTER_VERTICAL }
        )
        binding.btnSearch.contentDescription = "Search music"
        // The collapsed title is made transparent so the category selector shows in its place.
        binding.collapsingToolbar.setCollapsedTitleTextColor(ColorStateList.valueOf(Color.TRANSPARENT))
        // Starting from null makes the first offset callback always apply its state.
        var collapsed: Boolean? = null
        // Updates state only when the collapsed flag flips. Media counts stay visible only while
        // search is closed, and on compact screens only while the header is expanded.
        categoryOffsetListener = AppBarLayout.OnOffsetChangedListener { appBar, offset ->
            val isCollapsed = isBrowseHeaderCollapsed(
                abs(offset).toFloat(),
                appBar.totalScrollRange.toFloat()
            );if (isCollapsed != collapsed) {
            collapsed =
                isCollapsed;categoryHeaderCollapsed = isCollapsed; sharedHeaderCollapsed.value =
                isCollapsed; binding.layoutHeaderMediaCounts.visibility =
                if (!expanded && (!compactHeader || !isCollapsed)) View.VISIBLE else View.GONE
        }
        }.also { binding.appBar.addOnOffsetChangedListener(it) }
    }

    /**
     * An index outside the album returns without playing. Song categories queue every track
     * currently listed in the adapter, deduplicated by uri, so playback continues through the
     * visible list. Albums queue the album in MusicSongOrder. The start position is found by uri,
     * and nothing plays when the track is not in the queue.
     */
    private fun playAlbum(album: Album, index: Int) {
        val tracks = album.mediaItems; val current = tracks.getOrNull(
            index
        ) ?: return; val queue =
            if (category == "Favorites" || category == "Tracks") adapter.albums.flatMap {
                it.mediaItems
            }.distinctBy { it.uri } else MusicSongOrder.apply(
                requireContext(),
                tracks
            ); val start = queue.indexOfFirst { it.uri == current.uri }
        if (start >= 0) {
            // The queue is published before the player activity starts, which receives the start
            // index and the tapped item.
            MusicQueue.items = queue
            startActivity(
                Intent(
                    requireContext(),
                    MusicPlayerActivity::class.java
                ).putExtra("queueIndex", start).putExtra("MediaKey", current as Parcelable)
            )
        }
    }

    /**
     * Only one track sheet is shown at a time. Titles come from the catalog by id, falling back to
     * nameRaw and then name. Tapping a song dismisses the sheet and plays from that position in
     * album.mediaItems.
     */
    private fun showAlbumTracks(album: Album) {
        if (trackSheet?.isShowing != true) trackSheet =
            MusicQueueUi.showSongs(
                requireContext(),
                album.name,
                album.mediaItems,
                { item -> catalog.firstOrNull { it.item.id == item.id }?.title ?: item.nameRaw ?: item.name },
                { item -> settingsSong = item;MusicPlayerActionsSheet.show(childFragmentManager) },
                { trackSheet?.dismiss(); playAlbum(album, it) },
                { trackSheet = null }).dialog
    }

    /**
     * Action availability depends on settingsSong having been set by a settings button before the
     * sheet was shown.
     */
    override fun musicActionsAvailable() = settingsSong != null
    override fun musicItemRecycled() = settingsSong?.let(RecycleBinUtil::isRecycleBinMedia)
        ?: false

    /**
     * Playback controls are offered only when the chosen track's uri string matches the key that
     * is currently playing.
     */
    override fun musicControlsAvailable() = settingsSong?.uri?.toString() == MusicPlaybackState.current.value?.key
    /**
     * Dispatches on action labels, and unknown labels are ignored. "Up next" opens the player
     * without a queue change. "Favorite" toggles the current state. Rename and ID3 editing share
     * one editor, and the cover action opens it with the cover flag set. Copy and Move dismiss the
     * track sheet before the transfer starts.
     */
    override fun onMusicAction(action: String) {
        val item = settingsSong ?: return
        when (action) {
            "Up next" -> startActivity(
                Intent(
                    requireContext(),
                    MusicPlayerActivity::class.java
                )
            );"Add to playlist" -> MusicPlaylists.choose(requireContext(), item);"Favorite" -> favorites.setMusicFavorites(
            listOf(
                item
            ), !favoriteIds.contains(item.id)
        );"Albums" -> {
            trackSheet?.dismiss(); selectCategory("Albums")
        };"Rename", "Edit ID3 tags" -> startActivity(
            MusicTagsActivity.intent(
                requireContext(),
                item
            )
        );"Change song cover" -> startActivity(
            MusicTagsActivity.intent(
                requireContext(),
                item,
                true
            )
        );"Share" -> requireActivity().shareMedia(item);"Copy", "Move" -> {
            trackSheet?.dismiss(); ViewerFavoritesActions.transfer(
                requireActivity(),
                listOf(item),
                action == "Copy"
            )
        };"Delete" -> RecycleSelectionController.confirm(
            this,
            listOf(item)
        )
        }
    }

    /**
     * Public entry point that switches back to the Albums category.
     */
    fun returnToMusicAlbums() = selectCategory("Albums")

    /**
     * Always clears the selection and rebuilds, even for the same category. A real change also
     * resets loop passes and scrolls to the top.
     */
    internal fun selectCategory(value: String) {
        selection.clear()
        if (category != value) {
            category = value; loopPasses = 1
            sharedCollection?.resetToTop()
        }; rebuildCategories()
    }

    /**
     * Sets the adapter's category modes. Tracks uses its own saved view type, and the other
     * categories drop the override until updateSharedGeometry sets one for Favorites during
     * refreshGeometry.
     */
    private fun refreshCategoryLayout() {
        adapter.musicCategoryAdPlacement = AdPlacement.forMusicCategory(category)
        adapter.musicTracksMode = category == "Tracks"
        adapter.musicAlbumsMode = category == "Albums"
        adapter.viewTypeOverride = if (category == "Tracks") SettingsSharedPrefs.getMusicTracksViewType(
            requireContext()
        ) else null;adapter.refreshViewType()
        sharedCollection?.refreshGeometry()
    }

    /**
     * Returns while the view is gone. The create button shows only in Playlist. Catalog, favorites
     * and playlists are captured on the main thread; the five-argument rebuildCategories then
     * builds the rows on Default. Cancelling the previous job means that after rapid switches only
     * the last category's rows are published, followed by render.
     */
    private fun rebuildCategories() {
        if (viewBinding == null) return; refreshCategoryLayout(); val currentCategory =
            category; sharedCategory.value = currentCategory; binding.btnCreateAlbum.visibility =
            if (currentCategory == "Playlist") View.VISIBLE else View.GONE; adapter.selection =
            selection

        // The category rows are built off the main thread.
        val catalogSnapshot = catalog; val favoriteSnapshot = favoriteIds
        val playlists = MusicPlaylists.read(requireContext())
        val profileFiltered = GalleryProfiles.scope(requireContext()) != null
        categoryJob?.cancel()
        categoryJob = viewLifecycleOwner.lifecycleScope.launch {
            albums = withContext(Dispatchers.Default) {
                rebuildCategories(
                    currentCategory,
                    catalogSnapshot,
                    playlists,
                    favoriteSnapshot,
                    profileFiltered
                )
            }
            render()
        }
    }

    /**
     * Works in two steps. The name dialog passes each name to checkPlaylistName, and whatever it
     * leaves in the Ref's element is kept as title. The song dialog then preselects catalog
     * entries whose uri string is already in the playlist, and saves the checked entries under the
     * existing id, or as a new playlist when the id is null.
     */
    private fun editPlaylist(playlist: MusicPlaylists.Playlist? = null) {
        val owner = requireActivity()
        val context = requireContext()
        var title = ""
        showSharedValidatedNameDialog(
            owner,
            viewLifecycleOwner,
            if (playlist == null) "New playlist" else "Edit playlist",
            playlist?.name.orEmpty(),
            "Playlist name",
            "Next",
            { name -> title = Ref.ObjectRef<String>().also { checkPlaylistName(name, it) }.element },
            {
                val items = catalog.toList()
                val existing = playlist?.uris.orEmpty()
                val selected =
                    items.indices
                        .filter { existing.contains(items[it].item.uri.toString()) }
                        .toSet()
                showSharedTrackSelectionDialog(
                    owner,
                    "Songs in $title",
                    items.map { it.title },
                    selected
                ) { checked ->
                    MusicPlaylists.save(
                        context,
                        playlist?.id,
                        title,
                        items.filterIndexed { index, _ -> index in checked }.map { it.item })
                    // The save callback can arrive after the view is destroyed, so rows are
                    // rebuilt only while the view exists.
                    if (viewBinding != null) {
                        rebuildCategories()
                    }
                }
            },
            { it.message ?: "Couldn’t edit playlist" }
        )
    }

    /**
     * Captures the application context before launching, so the suspend overload does not depend
     * on the fragment. The work runs in the view lifecycle scope.
     */
    private fun setSongPins(
        items: List<MediaItemObj>,
        pinned: Boolean
    ) {
        val applicationContext = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            setSongPins(
                applicationContext,
                items,
                pinned
            )
        }
    }

    /**
     * Only rows currently in the adapter count, matched by album key against selection.keys.
     */
    internal fun selectedAlbums() = adapter.albums.filter { selection.keys.contains(MediaSortUtil.getAlbumKey(it)) }
    /**
     * The pinned flag checks track identities in PinStore for song categories, and album keys for
     * the rest. The favorite flag is true if any album key or any track id is a favorite. The
     * rename label follows the category, and Playlist keeps only a fixed subset of actions.
     */
    private fun selectionActions(): List<SelectionOffCanvas.Action> {
        val selected = selectedAlbums().flatMap { it.mediaItems }
        val pins = if (songCategory) PinStore.media(requireContext()).toSet() else SettingsSharedPrefs.getPinnedAlbumKeys(requireContext())
        return AlbumSelectionActions.menu(if (songCategory) selected.any { MediaArrivals.identity(it) in pins } else selection.keys.any { it in pins }, selection.keys.any { it in AlbumFavorites.keys(requireContext()) } || selected.any { it.id in favoriteIds }).map { action ->
            if (action.id == R.id.actionRename) action.copy(label = when (category) { "Playlist" -> R.string.music_edit_playlist; "Albums" -> R.string.edit_music_album; else -> R.string.edit_id3_tags }) else action }
            .let { if (category == "Playlist") it.filter { action -> action.id in setOf(R.id.actionPin, R.id.actionUnpin, R.id.actionFavorite, R.id.actionDeleteFavorite, R.id.actionSelectAll, R.id.actionRename, R.id.actionShare, R.id.btnDetails, R.id.actionDelete) } else it }
    }

    /**
     * Albums opens the album editor, a single track opens the track editor, and several tracks
     * open the multi-song editor.
     */
    private fun editSelectedMusic(
        tracks: List<MediaItemObj>,
        focusCover: Boolean = false
    ) {
        if (tracks.isEmpty()) return; val context = requireContext()
        startActivity(
            (if (category == "Albums") MusicTagsActivity.album(
                context,
                tracks
            ) else if (tracks.size == 1) MusicTagsActivity.intent(
                context,
                tracks.first()
            ) else MusicTagsActivity.songs(context, tracks))
            .putExtra("focusCover", focusCover)
        )
    }

    /**
     * Media is the selected rows' tracks, deduplicated by uri. In album categories, metadataAsync
     * may take over the action; when it returns true, this method returns at once and the
     * callback, if the view is still attached, later applies any favorite change to the tracks and
     * refreshes.
     */
    private fun selectionAction(id: Int) {
        val albums = selectedAlbums(); val media = albums.flatMap { it.mediaItems }.distinctBy { it.uri }
        if (!songCategory && AlbumSelectionActions.metadataAsync(requireContext(), id, selection.keys) {
                if (view != null && isAdded) {
                    if (id == R.id.actionDeleteFavorite || id == R.id.actionFavorite) favorites.setMusicFavorites(media, id == R.id.actionFavorite); selection.clear(); adapter.refreshBadges(); render()
                }
            }) return
        when (id) {
            // Select all returns early, so the new selection is not cleared by the common tail.
            R.id.actionSelectAll -> { selection.selectAll(adapter.albums.map { MediaSortUtil.getAlbumKey(it) }); return }
            R.id.actionPin -> if (songCategory) setSongPins(media, true) else SettingsSharedPrefs.pinAlbumKeys(selection.keys, requireContext())
            R.id.actionUnpin -> if (songCategory) setSongPins(media, false) else SettingsSharedPrefs.unpinAlbumKeys(selection.keys, requireContext())
            R.id.btnDetails -> if (songCategory || category == "Playlist") SelectionActions.details(this, media) else AlbumSelectionActions.details(this, albums)
            R.id.actionRename -> {
                // Outside Playlist, rename opens the editor and returns. A playlist edit needs
                // exactly one selected row, whose id is its folderPath without the
                // "music:playlist:" prefix.
                if (category != "Playlist") { editSelectedMusic(media); selection.clear(); return }
                val playlistId = albums.singleOrNull()?.folderPath?.removePrefix("music:playlist:")
                val playlist = MusicPlaylists.read(requireContext()).firstOrNull { it.id == playlistId }
                if (playlist == null) { Toast.makeText(requireContext(), "Select one playlist to edit", Toast.LENGTH_SHORT).show(); return }
                editPlaylist(playlist)
            }
            R.id.actionSetAlbumCover -> editSelectedMusic(media, true)
            // The move origin is set and the destination sheet shown synchronously before the move
            // starts.
            R.id.actionMove, R.id.btnCopy -> {
                moveModel.setMoveOrigin(
                    MoveOrigin.Library
                );AlbumsDestinationSheet().showNow(
                parentFragmentManager,
                "albums_destination_sheet"
            );moveModel.startMove(
                media,
                id == R.id.btnCopy
            )
            }

            R.id.btnFindDuplicates -> duplicateScope.open(
                this,
                "Music",
                query,
                alphabet.selected,
                true,
                media
            )

            R.id.actionShare -> if (media.isNotEmpty()) startActivity(
                MediaSharing.quickShareIntent(
                    requireContext(),
                    MediaSharing.intent(requireContext(), media.distinctBy { it.uri })
                )
            )

            R.id.actionDeleteFavorite -> {
                if (!songCategory) AlbumFavorites.set(
                    requireContext(),
                    selection.keys,
                    false
                );favorites.setMusicFavorites(media, false)
            }

            R.id.actionFavorite -> {
                if (!songCategory) AlbumFavorites.set(
                    requireContext(),
                    selection.keys,
                    true
                );favorites.setMusicFavorites(media, true)
            }

            // Concealed media is removed from the library view model and the catalog reloads; the
            // early return skips the common tail.
            R.id.actionExclude, R.id.actionHide -> {
                SelectionActions.conceal(
                    requireContext(),
                    media,
                    id == R.id.actionHide
                );(requireActivity().application as App).libraryViewModel.removeMediaItems(media);selection.clear();load(); return
            }

            // Deleting playlists removes only the playlist ids and leaves the songs on the device.
            // Other categories go through the recycle confirmation.
            R.id.actionDelete -> if (category ==
                "Playlist"
            ) {
                val names = albums.mapNotNull { it.folderPath?.removePrefix("music:playlist:") }.toSet();
                showSharedConfirmation(
                    requireActivity(),
                    "Delete playlists?",
                    "Only the playlists will be removed. Your songs stay on the device.",
                    "Delete",
                    owner = viewLifecycleOwner,
                    tag = "playlist-delete-confirmation"
                ) { MusicPlaylists.remove(requireContext(), names);rebuildCategories() }
            } else RecycleSelectionController.confirm(this, media)
        }; selection.clear(); adapter.refreshBadges(); render()
    }

    /**
     * renderSearchChrome sets the header chrome; afterwards compact collapsed headers hide the
     * counts, matching the offset listener's rule.
     */
    private fun renderMusicSearch(animate: Boolean = false) {
        headerSearch.show(expanded, animate)
        GridScreenUi.renderSearchChrome(
            binding.layoutHeaderMediaCounts,
            binding.btnSearch,
            expanded,
            strip
        )
        if (resources.configuration.smallestScreenWidthDp < 600 && categoryHeaderCollapsed) {
            binding.layoutHeaderMediaCounts.visibility = View.GONE
        }
    }

    /**
     * Closing search empties the field's query. Animation is used only when opening.
     */
    private fun toggleSearch() {
        val opened = !expanded;expanded =
            opened;if (!opened) headerSearch.query = "";renderMusicSearch(opened)
    }

    /**
     * Shows the refresh spinner, loads entries on IO with the application context, updates the
     * header count and rebuilds rows. A non-empty catalog marks the profile offer as done; an
     * empty one offers the profile sheet only once.
     */
    private fun load() {
        loadJob?.cancel()
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            binding.swipeRefresh.isRefreshing =
                true
            try {
                val applicationContext = requireContext().applicationContext
                val loadedCatalog =
                    withContext(Dispatchers.IO) { loadEntries(applicationContext) }
                catalog = loadedCatalog
                setHeaderMediaCount(binding.layoutHeaderMusic,
                    binding.txtHeaderMusicCount,
                    catalog.size
                )
                binding.layoutHeaderMusic.isSelected = true
                rebuildCategories()
                if (catalog.isNotEmpty()) offeredProfileMusic = true
                if (catalog.isEmpty() && !offeredProfileMusic) chooseProfileMusic()
            } catch (error: CancellationException) {
                throw error
            } catch (loadError: Exception) {
                binding.layoutNoData.txtNoData.text = "Could not load music. Check folder access."
                binding.layoutNoData.root.visibility = View.VISIBLE
            } finally {
                // Uses viewBinding because the view may already be destroyed when the job ends.
                viewBinding?.swipeRefresh?.isRefreshing =
                    false
            }
        }
    }

    /**
     * Cancels the previous render, publish job, duplicate scope and pending search, then snapshots
     * state on the main thread before sorting on Default.
     */
    internal fun render() {
        if (viewBinding == null) return; renderJob?.cancel(); scopeJob?.cancel(); duplicateScope.invalidate()
        searchHelper?.cancel()
        // Snapshot UI state on the main thread; sorting runs on Default.
        val source = albums; val scope = alphabet.selected.toSet(); val q = query
        val songs = songCategory
        val pinnedMore = if (songs) PinStore.media(requireContext()) else emptyList()
        val existingPinned = if (songs) emptySet() else SettingsSharedPrefs.getPinnedAlbumKeys(requireContext())
        val pinnedSort = PrioritySorting.pins(requireContext(), "music")
        // In song categories the favorite keys are those of track rows whose track id is a
        // favorite, overriding album favorites in the adapter.
        val mediaFavoriteKeys = albums.filter { it.folderPath.orEmpty().startsWith("music:track:") && favoriteIds.contains(it.mediaItems.firstOrNull()?.id) }.map(MediaSortUtil::getAlbumKey).toSet()
        adapter.favoriteKeysOverride = if (category == "Tracks" || category == "Favorites") mediaFavoriteKeys else null
        val foregroundFavorites = if (PrioritySorting.favorites(requireContext(), "music")) adapter.favoriteKeysOverride ?: AlbumFavorites.keys(requireContext()) else emptySet()
        val sortMode = SettingsSharedPrefs.getSortMode(SettingsSortTarget.MUSIC, requireContext())
        renderJob = viewLifecycleOwner.lifecycleScope.launch {
            val (filtered, pinsKeys) = withContext(Dispatchers.Default) {
                // Song rows count as pinned when their first track's identity is in PinStore;
                // album rows use the saved pinned keys.
                val pinnedKeys = if (songs) source.filter { album -> album.mediaItems.firstOrNull()?.let { MediaArrivals.identity(it) in pinnedMore } == true }.map(MediaSortUtil::getAlbumKey).toSet() else existingPinned
                // The rows are first sorted by mode, then stable-sorted with pinned first (when
                // pin priority is on), then favorites. Example: mode order A, B, C with B pinned
                // and C a favorite gives B, C, A.
                val sorted = MediaSortUtil.sortAlbums(source, sortMode).sortedWith(
                    compareByDescending<Album> { pinnedSort && MediaSortUtil.getAlbumKey(it) in pinnedKeys }
                        .thenByDescending { MediaSortUtil.getAlbumKey(it) in foregroundFavorites })
                sorted to pinnedKeys
            }
            adapter.pinnedKeysOverride = if (songs) pinsKeys else null
            // The search filters by query and alphabet letters. Each result publishes its tracks
            // in a new job and submits the list. The title reads, for example, "Music Albums 12",
            // "Music Playlists 3" or "Results 5", and the empty state shows for zero rows.
            searchHelper?.search(
                filtered,
                q,
                { album -> AlphabetSearchFilter.matches(album.name, scope) },
                { result ->
                    if (viewBinding != null) {
                        scopeJob = viewLifecycleOwner.lifecycleScope.launch {
                            publishTracks(result)
                        }
                        adapter.submitList(result)
                        binding.collapsingToolbar.title =
                            "${if (q.isBlank() && scope.isEmpty()) "Music ${if (category == "Playlist") "Playlists" else category}" else "Results"} ${result.size}"
                        sharedCategoryTitle.value = binding.collapsingToolbar.title.toString()
                        binding.layoutNoData.root.visibility =
                            if (result.isEmpty()) View.VISIBLE else View.GONE
                    }
                })
        }
    }


    /**
     * Prefers the live collection's scroll values and falls back to the stored fields when the
     * collection is absent.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("music.search.expanded", expanded)
        outState.putBoolean("music.offeredProfileMusic", offeredProfileMusic)
        outState.putInt("music.loop.passes", sharedCollection?.passes ?: loopPasses)
        outState.putInt("music.shared.index", sharedCollection?.state?.firstVisibleItemIndex ?: firstIndex)
        outState.putInt("music.shared.offset", sharedCollection?.state?.firstVisibleItemScrollOffset ?: firstOffset)
        outState.putString("music.query", query)
        outState.putString("music.category", category)
        super.onSaveInstanceState(outState)
    }

    /**
     * Removes the listener and cancels every job. Scroll state is copied from the collection
     * before closing it so the next onCreateView restores it, and the binding is cleared last
     * because earlier steps still use it.
     */
    override fun onDestroyView() {
        categoryOffsetListener?.let(binding.appBar::removeOnOffsetChangedListener)
        categoryOffsetListener = null
        categoryHeaderCollapsed = false
        sharedHeaderCollapsed.value = false
        categoryJob?.cancel()
        selectionDrawer.dismiss();selection.onChanged = null;trackSheet?.dismiss();loadJob?.cancel();renderJob?.cancel();scopeJob?.cancel();searchHelper?.cancel();searchHelper =
            null;sharedCollection?.let {
            loopPasses = it.passes
            firstIndex = it.state.firstVisibleItemIndex
            firstOffset = it.state.firstVisibleItemScrollOffset
            it.close()
        };sharedCollection = null; strip = null;
        viewBinding = null;super.onDestroyView()
    }
}
