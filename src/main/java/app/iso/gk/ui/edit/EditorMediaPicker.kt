/*
 * Shows a bottom sheet for browsing albums and their media. The user picks one or many files, or
 * for notes a whole album, and the result goes to the onPicked callback or to a fragment result
 * under NOTES_RESULT. The factories write the picker's mode into fragment arguments, and getters
 * read it back on every access. onViewCreated wires the adapters, header filters, search and two
 * selection trackers, and every change then runs render, which rebuilds the album or media list
 * from the library view model. finish checks the chosen URIs, sends them and dismisses the sheet.
 */
package app.iso.gk.ui.edit

import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.adapter.AlbumAdapter
import app.iso.gk.adapter.LibraryAdapter
import app.iso.gk.databinding.LayoutAlbumsBinding
import app.iso.gk.main.App
import app.iso.gk.model.Album
import app.iso.gk.sync.QuickSend
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.custom.SharedBrowserEmptyState
import app.iso.gk.ui.custom.SharedHeaderMediaCounts
import app.iso.gk.ui.custom.SharedHeaderSearch
import app.iso.gk.ui.custom.showPickerColumnControls
import app.iso.gk.ui.mainnavigation.AndroidBrowseRows
import app.iso.gk.ui.mainnavigation.SharedAndroidBrowseCollection
import app.iso.gk.ui.mainnavigation.SharedAndroidBrowseHost
import app.iso.gk.ui.offcanvas.SettingsOffCanvas
import app.iso.gk.utils.AlbumFavorites
import app.iso.gk.utils.AlbumMediaFilter
import app.iso.gk.utils.AlbumMediaFilterButtons
import app.iso.gk.utils.AlphabetSearchFilter
import app.iso.gk.utils.AlphabetSearchStrip
import app.iso.gk.utils.FileBrowser
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.GallerySelection
import app.iso.gk.utils.GridColumnTransition
import app.iso.gk.utils.LibraryViewType
import app.iso.gk.utils.MediaSortUtil
import app.iso.gk.utils.PriorityHeader
import app.iso.gk.utils.PrioritySorting
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.installSearchBack
import app.iso.gk.utils.setHeaderMediaCount
import app.obvoto.shared.screens.MediaPickerAlbumAction
import app.obvoto.shared.screens.MediaPickerSelectionAction
import app.obvoto.shared.screens.showPullRefreshIndicator
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.io.File

/** Bottom sheet for picking media, or a whole album for notes. */
// Media types: 0 all, 1 photo, 2 audio, 3 video.
class EditorMediaPicker : BottomSheetDialogFragment() {

    companion object {
        /**
         * Fragment result key shared by two payloads: finish sends a "uris" list, and
         * attachWholeAlbum sends "albumPath" and "albumName" instead.
         */
        const val NOTES_RESULT = "notes-attachment-picker"
        /**
         * Notes pickers are built with type -1, but the notes flag is tested before type in the
         * mime choice and in the per-file filters, so those checks never reach the type.
         */
        fun forNotes(
            multiple: Boolean = true,
            folder: String? = null,
            mediaType: Int = 0,
            libraryMode: Boolean = false
        ): EditorMediaPicker =
            create(-1, multiple).apply {
                // arguments cannot be null here because create has just assigned a fresh Bundle;
                // the getters below read these keys back.
                arguments!!.putBoolean("notes", true)
                arguments!!.putBoolean("libraryMode", libraryMode)
                arguments!!.putString("noteFolder", folder)
                arguments!!.putInt("initialMediaType", mediaType)
            }

        /**
         * multiple defaults to true and libraryMode to false, so albumPicking is true. filesOnly
         * hides the attach-album bar, and quickShare turns on sharedAlbums tracking and changes
         * the 500-file message.
         */
        fun forQuickShare(): EditorMediaPicker =
            forNotes().apply {
                arguments!!.putBoolean("filesOnly", true)
                arguments!!.putBoolean("quickShare", true)
            }
        /**
         * With the defaults this gives a single-pick photo picker (type 1) that reports through
         * onPicked rather than a fragment result.
         */
        fun create(type: Int = 1, multiple: Boolean = false): EditorMediaPicker =
            EditorMediaPicker().apply { arguments = Bundle().apply { putInt("type", type); putBoolean("multiple", multiple) } }
    }

    /**
     * Called only when notes is false. It lives in memory rather than in arguments, so a fragment
     * recreated by the system starts with it null.
     */
    var onPicked: ((List<Uri>) -> Unit)? = null
    /**
     * Media id to URI for the current file selection, rebuilt whenever selection changes; finish
     * returns its values in iteration order, and its keys are what gets saved.
     */
    private val selected = linkedMapOf<Long, Uri>()

    /**
     * requireArguments throws if no Bundle was set, so instances must come from the factories.
     */
    private val type: Int get() = requireArguments().getInt("type", 1)
    private val multiple: Boolean get() = requireArguments().getBoolean("multiple")
    private val notes: Boolean get() = arguments?.getBoolean("notes") == true
    private val libraryMode: Boolean get() = arguments?.getBoolean("libraryMode") == true
    /**
     * Album checkboxes and the bottom Done bar appear only for multi-select notes pickers outside
     * library mode.
     */
    private val albumPicking: Boolean get() = notes && multiple && !libraryMode
    private val quickShare: Boolean get() = arguments?.getBoolean("quickShare") == true
    /**
     * Guard set while the file listener rewrites albumSelection, so the album listener does not
     * push that change back into the file selection.
     */
    private var updatingAlbums = false
    /**
     * Album keys the user ticked during a quick share. They are saved as "quick.albums" and handed
     * to QuickSend.albumPaths in finish.
     */
    private val sharedAlbums = linkedSetOf<String>()
    /** File selection and album selection are tracked separately. */
    private val selection = GallerySelection()
    /**
     * Its keys are folder paths, or folder names when a path is missing, matching the grouping
     * used by the listeners and the synthetic albums.
     */
    private val albumSelection = GallerySelection()

    /**
     * Compose state read by the Done button, so its count recomposes as files are ticked.
     */
    private val selectedCount = mutableIntStateOf(0)
    /**
     * Compose state; the key() in installCollections swaps grids when it flips.
     */
    private val showingAlbums = mutableStateOf(true)
    private lateinit var viewBinding: LayoutAlbumsBinding
    /**
     * Resolved from the App on every access, so it needs the fragment to be attached to an
     * activity.
     */
    private val library get() = (requireActivity().application as App).libraryViewModel
    private lateinit var albums: AlbumAdapter
    private lateinit var media: LibraryAdapter
    private lateinit var albumGrid: SharedAndroidBrowseCollection
    private lateinit var mediaGrid: SharedAndroidBrowseCollection
    private var pickerLayout = LibraryViewType.GRID
    /**
     * One layout and column count is shared by both grids; restored values are held to 1..6 and
     * changed through stepColumns.
     */
    private var pickerColumns = 3
    /** The grid for the current view: albums or media. */
    private val activeGrid: SharedAndroidBrowseCollection get() = if (showingAlbums.value) albumGrid else mediaGrid
    /**
     * Null means the album list is showing, unless libraryMode forces the media view.
     */
    private var folder: Album? = null
    /**
     * 0 means no filter; otherwise only items with this mediaType are listed and added by album
     * ticks.
     */
    private var mediaFilter = 0
    /**
     * Folder path waiting to be reopened; render resolves it to an Album and clears it once media
     * items have loaded.
     */
    private var restoreFolder: String? = null
    /**
     * Set by render to the open folder so the attach bar's label and enabled state follow it.
     */
    private val attachableAlbum = mutableStateOf<Album?>(null)
    private var query = ""
    private var searchExpanded = false
    private lateinit var headerSearch: SharedHeaderSearch
    private val alphabet = AlphabetSearchFilter()
    private var alphabetStrip: AlphabetSearchStrip? = null

    /**
     * Single-document result; a null URI means the user cancelled, and nothing happens.
     */
    private val document = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) finish(listOf(uri)) }
    /**
     * An empty list means the user cancelled; otherwise it is cut to one URI unless multiple is
     * set.
     */
    private val documents = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris -> if (uris.isNotEmpty()) finish(if (multiple) uris else uris.take(1)) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        viewBinding = LayoutAlbumsBinding.inflate(inflater, container, false)
        viewBinding.layoutNoData.apply {
            // The empty-state view reuses the layout's own no-data text as its message.
            SharedBrowserEmptyState(this, R.drawable.ic_albums, txtNoData.text.toString())
        }
        SharedHeaderMediaCounts.install(viewBinding.root)
        return viewBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A folder saved from the running picker wins over the argument, so a folder the user
        // opened survives recreation.
        restoreFolder = savedInstanceState?.getString("note.folder") ?: arguments?.getString("noteFolder")
        savedInstanceState?.getStringArrayList("note.letters")?.forEach(alphabet::toggle)
        query = savedInstanceState?.getString("note.query").orEmpty()
        // If the search flag was never saved it defaults to open when a query was restored; on a
        // fresh start it is closed.
        searchExpanded = savedInstanceState?.getBoolean("picker.search", query.isNotEmpty()) ?: false
        albums = AlbumAdapter(requireContext())
        media = LibraryAdapter(requireActivity())
        // For example, a saved 9 becomes 6 and a saved 0 becomes 1.
        pickerColumns = savedInstanceState?.getInt("picker.columns", 3)?.coerceIn(1, 6) ?: 3
        pickerLayout = if (savedInstanceState?.getBoolean("picker.list") == true) {
            LibraryViewType.LIST
        } else {
            LibraryViewType.GRID
        }
        // Start on albums unless in library mode or reopening a folder.
        showingAlbums.value = !libraryMode && restoreFolder == null
        // Must run before setBottomInset below, which reaches into the lateinit albumGrid and
        // mediaGrid.
        installCollections()
        viewBinding.btnMenu.isVisible = notes
        viewBinding.btnCreateAlbum.isGone = true
        viewBinding.btnMenu.contentDescription = "Album picker settings"
        viewBinding.btnMenu.setOnClickListener {
            SettingsOffCanvas.newInstance(SettingsSortTarget.ALBUMS)
                .show(parentFragmentManager, "picker-settings")
        }
        // A sort change needs a full render, while a preview-count change only refreshes the album
        // adapter.
        parentFragmentManager.setFragmentResultListener("settingsOffCanvasSortChanged", viewLifecycleOwner) { _, _ -> render() }
        parentFragmentManager.setFragmentResultListener("settingsOffCanvasPreviewCountChanged", viewLifecycleOwner) { _, _ -> albums.refreshPreviewCount() }
        // A restored picker keeps its filter; a new one starts from initialMediaType.
        mediaFilter = savedInstanceState?.getInt("picker.type") ?: arguments?.getInt("initialMediaType", 0) ?: 0
        viewBinding.layoutHeaderMusic.isVisible = notes
        viewBinding.layoutHeaderMusic.setOnClickListener {
            // Tapping the active filter clears it: with filter 2, tapping music gives 0; with
            // filter 1, tapping music gives 2.
            mediaFilter = if (mediaFilter == 2) 0 else 2
            render()
        }
        viewBinding.layoutHeaderPhotos.setOnClickListener {
            mediaFilter = if (mediaFilter == 1) 0 else 1
            render()
        }
        viewBinding.layoutHeaderVideos.setOnClickListener {
            mediaFilter = if (mediaFilter == 3) 0 else 3
            render()
        }
        viewBinding.btnSystemFolderPicker.isVisible = true
        viewBinding.btnSystemFolderPicker.contentDescription = "Choose media with system file picker"
        viewBinding.btnSystemFolderPicker.setOnClickListener {
            // Notes with the audio filter ask for audio only and other notes for any type;
            // otherwise type 0 allows images and videos, type 3 videos, and every other type
            // images.
            val mime = when {
                notes && mediaFilter == 2 -> arrayOf("audio/*")
                notes -> arrayOf("*/*")
                type == 0 -> arrayOf("image/*", "video/*")
                type == 3 -> arrayOf("video/*")
                else -> arrayOf("image/*")
            }
            if (multiple) documents.launch(mime) else document.launch(mime)
        }
        viewBinding.btnCancelMove.apply {
            isVisible = true
            contentDescription = "Close media picker"
            // The close button also offers column stepping, which goes through stepColumns.
            showPickerColumnControls(::stepColumns)
            setOnClickListener { dismiss() }
        }
        viewBinding.toolbar.apply {
            setNavigationIcon(R.drawable.ic_go_back)
            // Back first leaves an open folder for the album list and dismisses only from the top
            // level; in library mode folder stays null, so it dismisses.
            setNavigationOnClickListener {
                if (folder != null) {
                    folder = null
                    render()
                } else {
                    dismiss()
                }
            }
        }
        if (multiple) {
            val done = pickerAction {
                // Reading selectedCount.intValue inside the composable ties the count shown to
                // selection changes.
                MediaPickerSelectionAction("Done", selectedCount.intValue, { finish(selected.values.toList()) }, compact = !albumPicking, countInParentheses = true)
            }
            if (albumPicking) {
                val metrics = resources.displayMetrics
                val bottomMargin = (12 * metrics.density).toInt()
                // The full-width bar is 56dp tall with 16dp side margins and 12dp below; at
                // density 2.0 that is 112px tall with 24px below.
                viewBinding.root.addView(done, CoordinatorLayout.LayoutParams(-1, (56 * metrics.density).toInt()).apply {
                    gravity = Gravity.BOTTOM
                    setMargins((16 * metrics.density).toInt(), 0, (16 * metrics.density).toInt(), bottomMargin)
                })
                // An 88dp inset on both grids keeps their last rows clear of the floating Done
                // bar.
                setBottomInset((88 * metrics.density).toInt())
            } else {
                // Without album picking, Done sits centered in the toolbar and needs no inset.
                viewBinding.toolbar.addView(done, Toolbar.LayoutParams(
                    Toolbar.LayoutParams.WRAP_CONTENT,
                    Toolbar.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                ))
            }
        }
        headerSearch = SharedHeaderSearch(
            viewBinding.headerSearchView,
            onQueryChange = { text -> if (query != text) { query = text; render() } }
        )
        headerSearch.query = query
        // Shown without the keyboard because this restores state rather than answering a tap.
        headerSearch.show(searchExpanded, showKeyboard = false)
        // The letter strip takes two rows only for notes in portrait; a letter tap clears the text
        // query, and every letter change re-renders.
        alphabetStrip = AlphabetSearchStrip(
            parent = viewBinding.appBar,
            search = headerSearch,
            filter = alphabet,
            twoLetterRows = notes && resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT,
            hideKeyboard = { headerSearch.query = "" },
            changed = { render() }
        ).also { it.render(expanded = true) }
        // Notes browsing albums can attach the opened album as a whole.
        if (notes && !libraryMode && !albumPicking) {
            // Pickers opened at a folder, and files-only pickers such as quick share, get no
            // attach-album bar.
            if (arguments?.getString("noteFolder") == null && arguments?.getBoolean("filesOnly") != true) {
                val content = pickerAction {
                    // attachableAlbum is read inside the composable, so the label and enabled
                    // state change when render opens or leaves a folder.
                    val album = attachableAlbum.value
                    MediaPickerAlbumAction(
                        label = album?.let { "Attach album · ${it.name}" } ?: "Open an album to attach it",
                        onAttach = { album?.let(::attachWholeAlbum) },
                        enabled = album != null
                    )
                }
                val metrics = resources.displayMetrics
                viewBinding.root.addView(content, CoordinatorLayout.LayoutParams(-1, (52 * metrics.density).toInt()).apply {
                    gravity = Gravity.BOTTOM
                    setMargins((16 * metrics.density).toInt(), 0, (16 * metrics.density).toInt(), (12 * metrics.density).toInt())
                })
                // A 76dp inset clears the 52dp bar plus its 12dp margin.
                setBottomInset((76 * metrics.density).toInt())
            }
        }
        viewBinding.btnSearch.setOnClickListener { toggleSearch() }
        installSearchBack(headerSearch) { toggleSearch() }
        // The media adapter and this picker share one selection object, so taps in the grid reach
        // the listener below.
        media.selection = selection
        selection.setOnChanged {
            // Items come from the same source render uses (GalleryProfiles for notes), so the
            // string keys line up with the ids shown.
            val items = (if (notes) GalleryProfiles.media(requireContext(), library.mediaItems.value.orEmpty())
            else library.mediaItems.value.orEmpty()).associateBy { it.id.toString() }
            // Rebuilt from scratch: keys with no matching item, or whose item has no uri, are
            // dropped from selected.
            selected.clear()
            selection.keys.forEach { key ->
                items[key]?.uri?.let { selected[items[key]!!.id] = it }
            }
            if (albumPicking && !updatingAlbums) {
                updatingAlbums = true
                // An album counts as ticked only when every file with a uri in it that passes
                // mediaFilter is selected; with three files and two selected it stays unticked,
                // and the third tick ticks it.
                val groups = items.values.filter { it.uri != null && (mediaFilter == 0 || it.mediaType == mediaFilter) }.groupBy { it.folderPath ?: it.folderName.orEmpty() }
                albumSelection.replace(groups.filterValues { files -> files.isNotEmpty() && files.all { selection.isSelected(it.id.toString()) } }.keys)
                // Cleared right after replace, so only the album callback that replace raises sees
                // the guard.
                updatingAlbums = false
                albums.refreshSelectionControls()
            }
            media.refreshMultiSelectControls()
            selectedCount.intValue = selected.size
        }
        if (albumPicking) {
            albums.selection = albumSelection
            albums.alwaysShowSelection = true
            // Kept in the closure as the last album set seen, so each change can be split into
            // added and removed albums.
            var previousAlbumKeys = emptySet<String>()
            albumSelection.setOnChanged {
                val albumKeys = albumSelection.keys.toSet()
                if (!updatingAlbums) {
                    val all = GalleryProfiles.media(requireContext(), library.mediaItems.value.orEmpty()).filter { it.uri != null }
                    // Albums ticked since the last change; their matching files are added below.
                    val added = albumKeys - previousAlbumKeys
                    val removed = previousAlbumKeys - albumKeys
                    if (quickShare) {
                        sharedAlbums += added
                        sharedAlbums -= removed
                    }
                    val next = selection.keys.toMutableSet()
                    all.forEach { item ->
                        val path = item.folderPath ?: item.folderName.orEmpty()
                        // Added albums contribute only files that pass mediaFilter, while removed
                        // albums drop all their files. With filter 1, ticking an album of four
                        // photos and two videos adds four ids.
                        if (path in added && (mediaFilter == 0 || item.mediaType == mediaFilter)) next += item.id.toString()
                        if (path in removed) next -= item.id.toString()
                    }
                    previousAlbumKeys = albumKeys
                    selection.replace(next)
                } else {
                    previousAlbumKeys = albumKeys
                    if (quickShare) sharedAlbums.retainAll(albumKeys)
                }
                albums.refreshSelectionControls()
            }
        }
        media.onPickMedia = { item ->
            item.uri?.let { if (multiple) selection.toggle(item.id.toString()) else finish(listOf(it)) }
        }
        // Opening an album starts the media grid at the top and clears the text query and letters,
        // so the folder shows unfiltered.
        albums.onAlbumClick = { item, _ ->
            mediaGrid.resetToTop()
            folder = item
            query = ""
            alphabet.clear()
            alphabetStrip?.render(true)
            headerSearch.query = ""
            render()
        }
        // Both live data sources re-render, so the lists fill in as loading finishes.
        library.albums.observe(viewLifecycleOwner) { render() }
        library.mediaItems.observe(viewLifecycleOwner) { render() }
        viewBinding.swipeRefresh.setOnRefreshListener { library.refreshMediaItems() }
        library.isLoadingMediaItemsMLD.observe(viewLifecycleOwner) {
            viewBinding.swipeRefresh.isRefreshing = showPullRefreshIndicator(viewBinding.swipeRefresh.isRefreshing, it == true)
        }
        // Loading starts only when data is missing; albums are derived from whatever media items
        // are already present.
        if (library.albums.value.isNullOrEmpty()) library.loadAlbums(library.mediaItems.value.orEmpty())
        if (library.mediaItems.value.isNullOrEmpty()) library.loadMediaItems()
        // Restored before the file selection so that the album listener's retainAll sees the saved
        // albums.
        savedInstanceState?.getStringArrayList("quick.albums")?.let(sharedAlbums::addAll)
        // Restore the saved file selection after the selection observer has been installed.
        savedInstanceState?.getLongArray("note.selection")?.map(Long::toString)?.let(selection::selectAll)
        if (notes && !libraryMode) {
            // Shown only for notes outside library mode; a change in the header re-renders with
            // the new priority settings.
            PriorityHeader(viewLifecycleOwner, viewBinding.appBar, viewBinding.collapsingToolbar, "albums", true) { render() }
        }
        render()
    }

    override fun onDestroyView() {
        // isInitialized avoids a crash when the view is destroyed before installCollections has
        // run.
        if (::albumGrid.isInitialized) albumGrid.close()
        if (::mediaGrid.isInitialized) mediaGrid.close()
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("picker.columns", pickerColumns)
        outState.putBoolean("picker.list", pickerLayout == LibraryViewType.LIST)
        outState.putStringArrayList("quick.albums", ArrayList(sharedAlbums))
        outState.putInt("picker.type", mediaFilter)
        // Falls back to the pending restoreFolder, so a folder not yet resolved is still saved.
        outState.putString("note.folder", folder?.folderPath ?: restoreFolder)
        outState.putString("note.query", query)
        outState.putBoolean("picker.search", searchExpanded)
        outState.putStringArrayList("note.letters", ArrayList(alphabet.selected))
        // Only ids present in selected are saved, that is, selected files that still map to an
        // item with a uri.
        outState.putLongArray("note.selection", selected.keys.toLongArray())
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        dialog?.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)?.let { sheet ->
            sheet.layoutParams.height = (resources.displayMetrics.heightPixels * 0.9).toInt()
            BottomSheetBehavior.from(sheet).state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * Both grids share one host view and one ComposeView; the host's lambda and the Compose key
     * decide which grid is live at any moment.
     */
    private fun installCollections() {
        // Replace the layout's RecyclerView with the shared browse host.
        viewBinding.swipeRefresh.removeView(viewBinding.recyclerView)
        val host = SharedAndroidBrowseHost(requireContext(), { activeGrid })
        host.setTag(app.iso.gk.R.id.keyboardPickerGrid, true)
        albumGrid = collection(host, albums, { albums.displayColumns }, albums::notifyDataSetChanged)
        mediaGrid = collection(host, media, { media.displayColumns }, media::notifyDataSetChanged)
        // Album scrolling goes through albumGrid, while the media adapter talks to the host
        // directly.
        albums.attachCollection { albumGrid.scrollTo(it) }
        media.attachCollection(host)
        // Width 0 applies the layout and column count to the adapters before the real width is
        // known.
        updateGeometry(0)
        host.addView(
            ComposeView(requireContext()).apply {
                tag = "shared.editor-media-picker.collection"
                setViewCompositionStrategy(
                    ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
                )
                setContent {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .nestedScroll(rememberNestedScrollInteropConnection()),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Keying on showingAlbums throws away the old grid's composition when the
                        // view switches, so the two grids never share composed state.
                        key(showingAlbums.value) { activeGrid.Content() }
                    }
                }
            },
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
        )
        viewBinding.swipeRefresh.addView(host, ViewGroup.LayoutParams(-1, -1))
        // Pull-to-refresh fires only when the active grid is already at its top.
        viewBinding.swipeRefresh.setOnChildScrollUpCallback { _, _ -> activeGrid.state.canScrollBackward }
        // The fast scroller always acts on whichever grid is active when it is called.
        viewBinding.mediaFastScroll.bindToShared(
            bar = viewBinding.appBar,
            scrollable = { activeGrid.state.canScrollBackward || activeGrid.state.canScrollForward },
            fraction = { activeGrid.scrollFraction() },
            scroll = { activeGrid.scrollToFraction(it) },
        )
    }

    /**
     * Builds a browse collection whose width changes call updateGeometry and whose step gestures
     * call stepColumns; every instance uses the fixed key "editor-media-picker".
     */
    private fun collection(
        host: SharedAndroidBrowseHost,
        rows: AndroidBrowseRows,
        columns: () -> Int,
        onRefresh: () -> Unit,
    ) = SharedAndroidBrowseCollection(
        host,
        rows,
        viewLifecycleOwner.lifecycleScope,
        1,
        0,
        0,
        {},
        {},
        ::updateGeometry,
        { _ -> "editor-media-picker" },
        { _, step -> stepColumns(step) },
        null,
        columns,
        false,
        onRefresh,
    )

    /**
     * Both adapters always get the same layout and columns, so switching between albums and media
     * keeps the same geometry.
     */
    private fun updateGeometry(width: Int) {
        albums.viewTypeOverride = pickerLayout
        media.viewTypeOverride = pickerLayout
        albums.updateCollectionGeometry(width, pickerColumns)
        media.updateCollectionGeometry(width, pickerColumns)
    }

    private fun stepColumns(direction: Int) {
        val next = GridColumnTransition.next(
            pickerLayout,
            pickerColumns,
            direction,
            6,
        ) ?: return
        pickerLayout = next.layout
        pickerColumns = next.columns
        updateGeometry(activeGrid.width)
    }

    private fun setBottomInset(bottom: Int) {
        // Both grids receive the inset so it still holds after switching between albums and media.
        albumGrid.destinationInset = bottom
        mediaGrid.destinationInset = bottom
    }

    private fun toggleSearch() {
        val wasExpanded = searchExpanded
        searchExpanded = !wasExpanded
        // Closing clears the query, while opening keeps any text; only opening raises the
        // keyboard.
        if (wasExpanded) headerSearch.query = ""
        headerSearch.show(searchExpanded, showKeyboard = searchExpanded)
    }

    private fun pickerAction(content: @Composable () -> Unit): ComposeView =
        ComposeView(requireContext()).apply {
            setViewCompositionStrategy(
                    ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )
            // Wraps the action in the shared theme; the composition is disposed with the view
            // tree's lifecycle.
            setContent { SharedAndroidTheme(this, content) }
        }

    private fun attachWholeAlbum(album: Album) {
        parentFragmentManager.setFragmentResult(
            NOTES_RESULT,
            Bundle().apply {
                // No URIs go with an attached album, only its path and name.
                putString("albumPath", album.folderPath)
                putString("albumName", album.name)
            },
        )
        dismiss()
    }

    /**
     * Recomputes the whole screen from the current state: header counts, filter buttons, title,
     * and either the filtered album list or the filtered media list, then the empty state.
     */
    private fun render() {
        // Adapters are created in onViewCreated.
        if (!::media.isInitialized) return
        val all = if (notes) {
            GalleryProfiles.media(requireContext(), library.mediaItems.value.orEmpty())
        } else {
            emptyList()
        }
        val synthetic = if (notes) {
            // Notes build their own albums by grouping files on folderPath, or folderName when the
            // path is missing, and skip blank keys; a folder ending in "Camera" becomes an album
            // named "Camera".
            all.groupBy { it.folderPath ?: it.folderName.orEmpty() }
                .filterKeys(String::isNotBlank)
                .map { (path, items) ->
                    Album(
                        File(path).name,
                        FileBrowser.stableId(path),
                        items,
                        path,
                    )
                }
        } else {
            emptyList()
        }
        // Reopen the folder remembered from saved state or arguments.
        restoreFolder?.let { path ->
            folder = (if (notes) synthetic else library.albums.value.orEmpty()).firstOrNull { it.folderPath == path }
                ?: Album(File(path).name, 0L, emptyList(), path)
            // Kept until media has loaded, so renders that run earlier keep trying to resolve the
            // real album.
            if (library.mediaItems.value.orEmpty().isNotEmpty()) restoreFolder = null
        }
        val rows = if (notes) all else library.mediaItems.value.orEmpty()
        // Notes keep every row; otherwise type 0 keeps photos and videos, and any other type keeps
        // only that exact type.
        val visible = rows.filter {
            notes ||
            (type == 0 && (it.mediaType == 1 || it.mediaType == 3)) ||
            it.mediaType == type
        }
        // Header counts cover every visible row, not just the open folder or search results.
        val photoCount = visible.count { it.mediaType == 1 }
        val videoCount = visible.count { it.mediaType == 3 }
        setHeaderMediaCount(viewBinding.layoutHeaderPhotos, viewBinding.txtHeaderPhotoCount, photoCount)
        setHeaderMediaCount(viewBinding.layoutHeaderVideos, viewBinding.txtHeaderVideoCount, videoCount)
        if (notes) {
            val musicCount = visible.count { it.mediaType == 2 }
            setHeaderMediaCount(viewBinding.layoutHeaderMusic, viewBinding.txtHeaderMusicCount, musicCount)
            // Set visible for notes in onViewCreated, but hidden here unless the picker started
            // with media type 2.
            if (arguments?.getInt("initialMediaType", 0) != 2) viewBinding.layoutHeaderMusic.isGone = true
            // The count text appears only on screens at least 600dp wide.
            viewBinding.txtHeaderMusicCount.isVisible = musicCount > 0 && resources.configuration.screenWidthDp >= 600
            viewBinding.layoutHeaderMusic.contentDescription = "Music · $musicCount files"
        }
        AlbumMediaFilterButtons.renderButtons(
            viewBinding.layoutHeaderPhotos,
            viewBinding.layoutHeaderVideos,
            mediaFilter,
        )
        attachableAlbum.value = folder
        // Recomputed on every render; library mode always shows media.
        showingAlbums.value = folder == null && !libraryMode
        val shown = if (showingAlbums.value) {
            viewBinding.collapsingToolbar.title = "Choose album"
            val albumList = (if (notes) synthetic else library.albums.value.orEmpty())
                .filter {
                    // Matching is case-insensitive and must pass the letters and the picker type.
                    // The audio filter needs audioCount above zero, and the other filters go
                    // through AlbumMediaFilter.
                    it.name.contains(query, true) &&
                    AlphabetSearchFilter.matches(it.name, alphabet.selected) &&
                    AlbumMediaFilter.matches(type, it.photoCount, it.videoCount) &&
                    if (mediaFilter == 2) it.audioCount > 0
                    else AlbumMediaFilter.matches(mediaFilter, it.photoCount, it.videoCount)
                }
            val context = requireContext()
            // Pinned and favourite albums are prioritised when enabled for the albums view.
            albums.submitList(
                MediaSortUtil.sortAlbums(
                    albumList,
                    SettingsSharedPrefs.getSortMode(SettingsSortTarget.ALBUMS, context),
                    if (PrioritySorting.pins(context, "albums")) SettingsSharedPrefs.getPinnedAlbumKeys(context).toSet() else emptySet(),
                    favoriteAlbumKeys = if (PrioritySorting.favorites(context, "albums")) AlbumFavorites.keys(context) else emptySet(),
                )
            )
            // The list size decides the empty state below.
            albumList.size
        } else {
            // folder cannot be null here outside library mode, because showingAlbums is false only
            // when a folder is set or libraryMode is on.
            viewBinding.collapsingToolbar.title = if (libraryMode) "Library" else folder!!.name
            val source = if (notes) all else library.mediaItems.value.orEmpty()
            // The folder is matched by folderPath, falling back to its name, against each item's
            // folderPath or folderName.
            val filter = folder?.folderPath ?: folder?.name
            val mediaList = source.filter {
                (notes || if (type == 0) it.mediaType == 1 || it.mediaType == 3 else it.mediaType == type) &&
                (libraryMode || ((it.folderPath ?: it.folderName) == filter)) &&
                (it.nameRaw ?: it.name.orEmpty()).contains(query, true) &&
                AlphabetSearchFilter.matches(it.nameRaw ?: it.name, alphabet.selected) &&
                (mediaFilter == 0 || it.mediaType == mediaFilter)
            }
            media.submitList(mediaList)
            mediaList.size
        }
        // The empty state appears only when the active list has no rows after filtering.
        viewBinding.layoutNoData.root.visibility = if (shown == 0) View.VISIBLE else View.GONE
    }

    private fun finish(uris: List<Uri>) {
        // An empty list is ignored and the sheet stays open.
        if (uris.isEmpty()) return
        // Notes accept at most 500 URIs per call; 501 shows the message, and the sheet stays open
        // with the selection kept.
        if (notes && uris.size > 500) {
            Toast.makeText(requireContext(), if (quickShare) "Choose up to 500 files per share" else "Choose up to 500 files at a time, or attach the album", Toast.LENGTH_LONG).show()
            return
        }
        if (notes) {
            // Keep read access to content URIs; failures are ignored.
            uris.filter { it.scheme == "content" }.forEach { uri ->
                runCatching {
                    // Errors are swallowed per URI, so one failed grant does not block the others.
                    requireContext().contentResolver.takePersistableUriPermission(
                        uri,
                        android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION,
                    )
                }
            }
            parentFragmentManager.setFragmentResult(NOTES_RESULT, Bundle().apply {
                putParcelableArrayList("uris", ArrayList(uris))
                // Album paths are added only when every URI maps to a library item.
                if (quickShare && sharedAlbums.isNotEmpty()) {
                    // Selected URIs are mapped back to library items, and album paths are sent
                    // only when every URI is found.
                    val itemsByUri = library.mediaItems.value.orEmpty().associateBy { it.uri }
                    val selectedItems = uris.mapNotNull { itemsByUri[it] }
                    if (selectedItems.size == uris.size) {
                        putStringArrayList("albumPaths", ArrayList(QuickSend.albumPaths(selectedItems, sharedAlbums)))
                    }
                }
                // True when the picker was opened at a folder.
                putBoolean("browse", arguments?.getString("noteFolder") != null)
            })
        } else {
            // When onPicked is null, nothing is delivered, but the sheet still dismisses.
            onPicked?.invoke(uris)
        }
        dismiss()
    }
}
