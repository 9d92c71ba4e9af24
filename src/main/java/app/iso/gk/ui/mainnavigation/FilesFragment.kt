/*
 * The Files tab screen: it lists the folders and files under the current location of one of the
 * storage roots and lets the user open, expand, select, share, copy or move them. onCreateView
 * builds the adapter, the shared Compose collection and its host and the storage row, and
 * onViewCreated then wires observers, the back handler and settings results before the first
 * reload. reload starts an asynchronous load of the current location with the expanded paths and
 * settings. renderFiles filters fileRows by the header type, updates the header counts and passes
 * the rows to displayRows, which hands them to the adapter. The state shared by these steps is
 * location, expanded, type, transfer and visible, and each load or render job cancels the one
 * before it.
 */
package app.iso.gk.ui.mainnavigation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.adapter.FilesAdapter
import app.iso.gk.databinding.LayoutAlbumsBinding
import app.iso.gk.main.App
import app.iso.gk.ui.offcanvas.SelectionDrawerController
import app.iso.gk.ui.offcanvas.SelectionOffCanvas
import app.iso.gk.ui.offcanvas.SettingsOffCanvas
import app.iso.gk.ui.showSharedActionSheet
import app.iso.gk.ui.showSharedNameDialog
import app.iso.gk.utils.FileBrowser
import app.iso.gk.utils.FilesEntry
import app.iso.gk.utils.FilesFolderLayouts
import app.iso.gk.utils.FilesHeaderEntries
import app.iso.gk.utils.FolderGridLayout
import app.iso.gk.utils.GallerySelection
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.WindowLayoutUtil
import app.iso.gk.utils.shareListMedias
import app.iso.gk.utils.showMessage
import app.iso.gk.viewmodel.FavoritesViewModel
import app.iso.gk.viewmodel.FilesOperationsViewModel
import app.iso.gk.viewmodel.MoveMediaViewModel
import app.obvoto.shared.controls.FileStorageChoice
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The Files tab: the folders of each attached storage, listed with expandable subfolders, sorted
 * as the Files settings say, and files opened in the app's viewer. Arguments "notes.folder" and
 * "files.focus" open a folder and highlight one of its entries.
 */
class FilesFragment : Fragment() {
    /**
     * The view models are scoped to the activity, so other screens of the same activity see the
     * same favorites, operations and moves.
     */
    internal val favorites: FavoritesViewModel by activityViewModels()
    internal val operations: FilesOperationsViewModel by activityViewModels()
    private val moves: MoveMediaViewModel by activityViewModels()
    /**
     * Holds the selected entry paths; onViewCreated makes every change update the selection drawer
     * and the adapter.
     */
    internal val selection = GallerySelection()
    /**
     * Set in onCreateView and cleared in onDestroyView, so code that can run after the view is
     * gone reads it through a null check.
     */
    internal var binding: LayoutAlbumsBinding? = null
    internal var screen: View? = null
    internal var collection: SharedAndroidBrowseCollection? = null
    /**
     * Points at the empty-state text of binding, so it is only usable after onCreateView.
     */
    internal lateinit var status: TextView
    /**
     * Registered when the fragment is constructed, as the result API requires; whatever the viewer
     * returns, the listing is reloaded.
     */
    internal val filesViewer = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { reload() }
    /**
     * The favorites, operations and library observers skip their refresh while this is false, and
     * navigate resets it for each new location.
     */
    internal var rowsLoaded = false
    /**
     * The unfiltered rows of the current location; renderFiles derives what is shown from this
     * list.
     */
    internal var fileRows = emptyList<FileBrowser.Entry>()
    /**
     * While this is non-null, displayRows leaves the status text alone instead of writing an
     * empty-folder message.
     */
    internal var locationError: String? = null

    /** True while the listed rows fit the viewport, so the bottom bar stays shown. */
    var folderContentsFit = false
        /**
         * Written only through updateFolderFit, which the collection calls through
         * FolderFitCallback.
         */
        private set
    /**
     * Assigned in onCreateView before anything reads it; the lazy selectionDrawer also reaches it
     * through a lambda.
     */
    private lateinit var adapter: FilesAdapter
    private var storageRow: SharedFileStorageRow? = null
    /**
     * Read again on each onCreateView, so storage attached or removed between views is picked up.
     */
    private var roots = emptyList<FileBrowser.Entry>()
    /**
     * The open folder path; it stays empty only when there are no roots and no saved or argument
     * path.
     */
    private var location = ""
    /**
     * The folder paths opened inline, in the order they were opened; it is saved to and restored
     * from the instance state as a list.
     */
    private val expanded = linkedSetOf<String>()
    /**
     * 0 shows every entry, and 1, 2 and 3 filter to photos, music and videos, matching the header
     * rows wired in onCreateView.
     */
    private var type = 0
    /**
     * The rows from the last render; select all and opening a file both work on this list rather
     * than on fileRows.
     */
    private var visible = emptyList<FileBrowser.Entry>()
    /**
     * The paths picked for a copy or move and whether it is a copy; while it is non-null the
     * screen is choosing a destination folder.
     */
    private var transfer: Pair<List<String>, Boolean>? = null
    /**
     * Each new reload or render cancels the job before it, so an older result never overwrites a
     * newer one.
     */
    private var loadJob: Job? = null
    private var renderJob: Job? = null
    /**
     * Snapshot of FilesEntry.generation; onResume compares them to tell that the tab was entered
     * again.
     */
    private var entryGeneration = FilesEntry.generation
    /**
     * Built on first use; its lambdas read binding, adapter and collection each time they are
     * called, so they follow the view that exists at that moment.
     */
    private val selectionDrawer by lazy {
        SelectionDrawerController(
            this, ::selectionActions, { "$it selected" }, ActionCallback(this), { selection.clear() },
            { binding?.root }, { null }, selection, { selectedMediaFiles() }, { selectedAttachments() },
            { adapter }, { position -> collection?.scrollTo(position) }, { inset -> collection?.selectionInset = inset },
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, saved: Bundle?): View {
        val binding = LayoutAlbumsBinding.inflate(inflater, container, false).also { binding = it }
        val context = requireContext()
        roots = FileBrowser.roots(context)
        // The location is taken from saved state first, then the notes.folder argument, then the
        // first storage root, and is empty when none of these exists.
        location = saved?.getString("files.location") ?: arguments?.getString("notes.folder") ?: roots.firstOrNull()?.path.orEmpty()
        // Restored paths are added to the set rather than replacing it, so paths already present
        // are kept.
        saved?.getStringArrayList("files.expanded")?.let(expanded::addAll)
        status = binding.layoutNoData.txtNoData
        binding.btnSearch.visibility = View.GONE; binding.btnHeaderLibrary.visibility = View.GONE
        binding.btnSystemFolderPicker.visibility = View.GONE; binding.btnMediaAccess.visibility = View.GONE
        binding.layoutNoData.icon.setImageResource(R.drawable.ic_files_folder)
        binding.btnCreateAlbum.contentDescription = "Create folder"
        // The lambda reads location when tapped; updateLocationLabel later replaces this listener
        // to also handle destination mode.
        binding.btnCreateAlbum.setOnClickListener { createFolder(location) }
        binding.btnCancelMove.setOnClickListener { finishTransfer(false) }
        binding.btnMenu.contentDescription = "Sort and view"
        binding.btnMenu.setOnClickListener { showSettings() }
        // Tapping the active header clears the filter: with type 1, a tap on photos sets 0, and a
        // tap on music sets 2.
        listOf(binding.layoutHeaderPhotos to 1, binding.layoutHeaderMusic to 2, binding.layoutHeaderVideos to 3).forEach { (row, kind) ->
            row.setOnClickListener { type = if (type == kind) 0 else kind; renderFiles() }
        }
        adapter = FilesAdapter(selection, OpenEntry(this), ExpandEntry(this), ::createFolderIn)
        adapter.onItemActions = ShowItemActionsEntry(this)
        adapter.setStorageRoots(roots)
        adapter.focusPath = arguments?.getString("files.focus")
        val home = ImageButton(context).apply {
            setImageResource(R.drawable.ic_sd_storage); contentDescription = "Storage"; background = null
            // Jumps to the root of the current location's storage; when no root contains the
            // location the tap does nothing.
            setOnClickListener { navigate(FilesHeaderEntries.storage(location, roots)?.path ?: return@setOnClickListener) }
        }
        storageRow = SharedFileStorageRow(context, home) { navigate(it) }.apply {
            choices = roots.map { FileStorageChoice(it.path, it.name) }
        }
        // The RecyclerView from the layout is taken out and the shared collection host is added in
        // its place below, so pull to refresh wraps the Compose list.
        binding.swipeRefresh.removeView(binding.recyclerView)
        // The host gets the collection through a lambda because the collection is created after it
        // and is cleared on destroy.
        val host = SharedAndroidBrowseHost(context, { collection })
        // The folder lambda maps a position to the folder that holds it, and a null position to
        // the open location.
        val shared = SharedAndroidBrowseCollection(
            host, adapter, viewLifecycleOwner.lifecycleScope, 1, 0, 0, {}, { selectionDrawer.refreshPositions() },
            ::updateGeometry, { position -> position?.let(adapter::folderAt) ?: location }, PinchColumnsCallback(this),
            closeRows = FilesAdapterDetachReference(adapter), onContentFits = FolderFitCallback(this),
        )
        collection = shared
        adapter.attachCollection(host)
        adapter.onFocusPosition = { shared.focus(it) }
        host.addView(ComposeView(context).apply {
            // The composition is disposed when the view tree's lifecycle is destroyed, which
            // matches the fragment view's lifetime.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            // The nested scroll interop connection lets scrolling in the Compose list reach the
            // View parents, such as the app bar and the refresh layout.
            setContent { Box(Modifier.fillMaxSize().nestedScroll(rememberNestedScrollInteropConnection())) { shared.Content() } }
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        binding.swipeRefresh.addView(host, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        binding.swipeRefresh.setOnRefreshListener { reload() }
        // The fast scroller is only active when the list can scroll in at least one direction.
        binding.mediaFastScroll.bindToShared(binding.appBar, { shared.state.canScrollBackward || shared.state.canScrollForward },
            shared::scrollFraction, shared::scrollToFraction)
        // Reads storageRow on each composition; after onDestroyView it is null and nothing is
        // drawn.
        val storageView = ComposeView(context).apply { setContent { storageRow?.Content() } }
        return FilesContentLayout(context, this).apply {
            orientation = LinearLayout.VERTICAL
            // The storage row is 48 dp high, converted to pixels with the screen density: at
            // density 3 it is 144 px.
            addView(storageView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (48 * resources.displayMetrics.density).toInt()))
            // Weight 1 with height 0 gives the albums layout all the height left under the storage
            // row.
            addView(binding.root, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }.also { screen = it }
    }

    override fun onViewCreated(view: View, saved: Bundle?) {
        super.onViewCreated(view, saved)
        // Each change to the selection refreshes the drawer count and the adapter's checked state.
        selection.onChanged = { selectionDrawer.update(selection.size()); adapter.refreshSelection() }
        // The callback is tied to the view lifecycle, so it is removed with the view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            // The parent of the current path, or an empty string when the path has no slash: a
            // location of /a/b gives /a.
            val parent = location.substringBeforeLast('/', "")
            when {
                selection.hasSelection() -> selection.clear()
                transfer != null -> finishTransfer(false)
                // Goes up only when the current folder is not a root and its parent still lies
                // inside a root, so back never leaves the storage.
                roots.none { it.path == location } && roots.any { FileBrowser.within(parent, it.path) } -> navigate(parent)
                else -> { isEnabled = false; requireActivity().onBackPressedDispatcher.onBackPressed(); isEnabled = true }
            }
        }
        // Favorites and file operations can change what the folder shows, so each change reloads
        // it once the first load is done.
        favorites.favorites.observe(viewLifecycleOwner) { if (rowsLoaded) reload() }
        operations.changes.observe(viewLifecycleOwner) { if (rowsLoaded) reload() }
        // The message is shown once and then cleared, so observing again does not show it a second
        // time.
        operations.status.observe(viewLifecycleOwner) { it?.let { message -> requireContext().showMessage(message); operations.status.value = null } }
        // When an operation ends, the label is refreshed because the transfer state or the
        // location overview may have changed.
        operations.busy.observe(viewLifecycleOwner) { busy -> binding?.swipeRefresh?.isRefreshing = busy; if (!busy) updateLocationLabel() }
        (requireActivity().application as App).libraryViewModel.mediaItems.observe(viewLifecycleOwner) { if (rowsLoaded) renderFiles() }
        // A change to the sort or view type in the settings sheet reloads the listing.
        for (key in listOf("settingsOffCanvasSortChanged", "settingsOffCanvasViewTypeChanged"))
            requireActivity().supportFragmentManager.setFragmentResultListener(key, viewLifecycleOwner) { _, _ -> reload() }
        // First load of the location chosen in onCreateView.
        reload()
    }

    override fun onResume() {
        super.onResume()
        // A new tap on the Files tab after leaving it starts again at the top of the current storage.
        if (entryGeneration != FilesEntry.generation) { entryGeneration = FilesEntry.generation; collection?.resetToTop() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("files.location", location)
        // Copied into an ArrayList because the Bundle only takes that list type.
        outState.putStringArrayList("files.expanded", ArrayList(expanded))
    }

    override fun onDestroyView() {
        // The jobs are cancelled before the collection and binding are dropped, so no running job
        // touches a released view.
        loadJob?.cancel(); renderJob?.cancel()
        collection?.close(); collection = null
        binding = null; screen = null; storageRow = null
        super.onDestroyView()
    }

    private fun reload() {
        // Returns without doing anything once the fragment is detached.
        val context = context ?: return
        loadJob?.cancel()
        binding?.swipeRefresh?.isRefreshing = true
        val hidden = SettingsSharedPrefs.shouldShowHiddenMedia(context)
        val sort = SettingsSharedPrefs.getSortMode(SettingsSortTarget.FILES, context).name
        // The expanded paths are copied to a set, so later toggles don't change the load already
        // running; the scope is the view's lifecycle, so this needs a view.
        loadJob = viewLifecycleOwner.lifecycleScope.launch { reloadFiles(context, location, expanded.toSet(), hidden, sort) }
    }

    /** Filters the loaded rows by the header's type and shows them with the header counts. */
    internal fun renderFiles() {
        // Cancels an earlier render so only the latest filter and index are shown.
        renderJob?.cancel()
        val indexed = (requireActivity().application as App).libraryViewModel.mediaItems.value.orEmpty()
        // Rows, location and expanded paths are read before the launch, so the render works on one
        // consistent set even if they change meanwhile.
        val rows = fileRows; val path = location; val open = expanded.toSet()
        renderJob = viewLifecycleOwner.lifecycleScope.launch {
            // An empty query and an empty set are passed here, so rows are only filtered by type
            // and transfer mode.
            val matched = matchedEntries(rows, "", emptySet())
            val shown = visibleEntries(matched, type, transfer != null)
            val (counts, _) = preparedFiles(matched, indexed, shown)
            visible = shown
            binding?.run {
                // The counts are indexed by the same kinds as the header rows: 1 photos, 2 music,
                // 3 videos.
                txtHeaderPhotoCount.text = counts[1].toString(); txtHeaderMusicCount.text = counts[2].toString()
                txtHeaderVideoCount.text = counts[3].toString()
                // Without a filter every header is fully opaque; with one, every other header is
                // drawn at half alpha.
                listOf(layoutHeaderPhotos to 1, layoutHeaderMusic to 2, layoutHeaderVideos to 3).forEach { (row, kind) -> row.alpha = if (type == 0 || type == kind) 1f else 0.5f }
            }
            displayRows(path, open, shown)
        }
    }

    internal fun displayRows(path: String, open: Set<String>, rows: List<FileBrowser.Entry>) {
        val binding = binding ?: return
        val context = requireContext()
        // A root location is passed to the adapter as null; the block applies expansion, layout
        // and selection rules to the adapter with the submitted rows.
        adapter.submitLocation(path.takeUnless { root -> roots.any { it.path == root } }, rows) {
            adapter.expanded = open
            adapter.layout = SettingsSharedPrefs.getLibraryViewType(SettingsSortTarget.FILES, context)
            adapter.allowSelection = transfer == null
        }
        binding.layoutNoData.root.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        // The empty-state text changes with the filter; an error message already set is kept.
        if (rows.isEmpty() && locationError == null) status.text = if (type == 0) "This folder is empty" else "No files of this type here"
    }

    internal fun updateLocationLabel() {
        val binding = binding ?: return
        val pending = transfer
        // With three paths picked for copying the title reads "Copy 3 here:" followed by the
        // location overview.
        binding.collapsingToolbar.title = when {
            pending != null -> "${if (pending.second) "Copy" else "Move"} ${pending.first.size} here: ${FilesHeaderEntries.overview(location, roots)}"
            else -> FilesHeaderEntries.overview(location, roots)
        }
        binding.btnCancelMove.visibility = if (pending != null) View.VISIBLE else View.GONE
        binding.btnCreateAlbum.setImageResource(if (pending != null) R.drawable.ic_check else R.drawable.ic_plus)
        // The listener captures pending at this call, so the label has to be refreshed whenever
        // transfer changes, as action and finishTransfer do.
        binding.btnCreateAlbum.setOnClickListener { if (pending != null) finishTransfer(true) else createFolder(location) }
        // Shows the path relative to its storage root; at the root itself the relative part is
        // empty and "FOLDERS" is shown.
        storageRow?.text = location.removePrefix(FilesHeaderEntries.storage(location, roots)?.path.orEmpty()).ifEmpty { "FOLDERS" }
        storageRow?.selectedPath = FilesHeaderEntries.storage(location, roots)?.path
    }

    private fun navigate(path: String) {
        // Returns for the open path, so selection and scroll position are kept.
        if (path == location) return
        location = path; selection.clear(); rowsLoaded = false; locationError = null
        collection?.resetToTop(); updateLocationLabel(); reload()
    }

    internal fun open(entry: FileBrowser.Entry) {
        // Folders are always navigated into, even while a destination is being chosen.
        if (entry.directory) { navigate(entry.path); return }
        // In destination mode only folders respond to taps.
        if (transfer != null) return
        val indexed = (requireActivity().application as App).libraryViewModel.mediaItems.value.orEmpty()
        viewLifecycleOwner.lifecycleScope.launch {
            // A failure shows its own message, or a generic one naming the file when it has none.
            runCatching { openEntry(context, entry, visible, indexed) }
                .onFailure { context?.showMessage(it.message ?: "Could not open ${entry.name}") }
        }
    }

    internal fun expand(entry: FileBrowser.Entry) {
        // remove returns false when the path was not expanded, in which case it is added: each
        // call flips the folder between open and closed.
        if (!expanded.remove(entry.path)) expanded += entry.path
        reload()
    }

    /** Collapses the expanded folders when the Files tab is entered from the bottom bar. */
    fun collapseForEntry() {
        if (expanded.isEmpty()) return
        // Reloads only when a view exists, because reload launches in the view's lifecycle scope.
        expanded.clear(); if (view != null) reload()
    }

    internal fun showItemActions(entry: FileBrowser.Entry) {
        // listOfNotNull drops the create folder item for files, so it only appears for
        // directories.
        showSharedActionSheet(requireActivity(), entry.name, listOfNotNull(
            "Open" to { open(entry) },
            ("Create folder here" to { createFolder(entry.path) }).takeIf { entry.directory },
            "Create note" to { viewLifecycleOwner.lifecycleScope.launch { ShowItemActionsPane(this@FilesFragment, listOf(entry.path)).run() } },
            "Select" to { selection.toggle(entry.path) },
        ))
    }

    private fun createFolderIn(entry: FileBrowser.Entry) = createFolder(entry.path)

    private fun createFolder(parent: String) {
        // The typed name is trimmed before the operation creates the folder.
        showSharedNameDialog(requireActivity(), "Create folder", "") { name -> operations.create(parent, name.trim()) }
    }

    /**
     * The ids here are the ones action handles.
     */
    private fun selectionActions(): List<SelectionOffCanvas.Action> = listOf(
        SelectionOffCanvas.Action(R.id.actionSelectAll, R.drawable.ic_select_checked, R.string.select_all),
        SelectionOffCanvas.Action(R.id.btnCopy, R.drawable.ic_copy_media, R.string.copy_media),
        SelectionOffCanvas.Action(R.id.actionMove, R.drawable.ic_move, R.string.move),
        SelectionOffCanvas.Action(R.id.actionShare, R.drawable.ic_share, R.string.share),
    )

    internal fun action(id: Int) {
        when (id) {
            // Storage root entries are left out of select all.
            R.id.actionSelectAll -> selection.selectAll(visible.filterNot { it.storage }.map { it.path })
            R.id.btnCopy, R.id.actionMove -> {
                // The selected paths are saved with a copy flag before the selection is cleared;
                // the render then shows the listing in destination mode.
                transfer = selection.keys.toList() to (id == R.id.btnCopy)
                selection.clear(); updateLocationLabel(); renderFiles()
            }
            R.id.actionShare -> viewLifecycleOwner.lifecycleScope.launch {
                // Only images, videos and audio are shared; the selection is cleared after the
                // share call.
                requireActivity().shareListMedias(selectedMediaFiles().filter { it.isImage || it.isVideo || it.isAudio }); selection.clear()
            }
        }
    }

    /** Copies or moves the chosen files into the open folder, or leaves destination mode. */
    private fun finishTransfer(confirm: Boolean) {
        // Transfer is cleared first, so the label and render after it show the normal mode whether
        // or not the operation runs.
        val pending = transfer ?: return
        transfer = null
        if (confirm) operations.transfer(pending.first, location, pending.second, moves)
        updateLocationLabel(); renderFiles()
    }

    private fun showSettings() {
        val manager = requireActivity().supportFragmentManager
        // Skipped once the state is saved or while a sheet tagged settings is already shown, so
        // the sheet is never added twice.
        if (!manager.isStateSaved && manager.findFragmentByTag("settings") == null)
            SettingsOffCanvas.newInstance(SettingsSortTarget.FILES).show(manager, "settings")
    }

    private fun landscape() = WindowLayoutUtil.shouldUseLandscapeColumns(requireContext())

    private fun updateGeometry(width: Int) {
        val context = context ?: return
        // The column count comes from the Files settings for landscape or portrait, depending on
        // the current window.
        val columns = if (landscape()) SettingsSharedPrefs.getLandscapeSpanCount(SettingsSortTarget.FILES, context)
        else SettingsSharedPrefs.getPortraitSpanCount(SettingsSortTarget.FILES, context)
        adapter.updateCollectionGeometry(width, columns, landscape())
    }

    /** A pinch inside a folder changes that folder's own columns; a grid of one column becomes a list. */
    internal fun pinchColumns(path: String, steps: Int) {
        val style = adapter.folderStyle(path)
        // A list counts as one column before the steps are added, and the result is kept between 1
        // and 8: a list pinched by 2 gives 3 columns, and a 2-column grid pinched by -1 gives 1.
        val columns = ((if (style.grid) style.columns else 1) + steps).coerceIn(1, 8)
        val layout = if (columns == 1) app.iso.gk.utils.LibraryViewType.LIST else app.iso.gk.utils.LibraryViewType.GRID
        // The style is saved for this folder and orientation, then the adapter reloads all folder
        // layouts.
        FilesFolderLayouts.write(requireContext(), path, landscape(), FolderGridLayout.Style(layout, columns))
        adapter.refreshFolderLayouts()
    }

    internal fun updateFolderFit(fits: Boolean) {
        folderContentsFit = fits
    }

    /** Shows or hides the header counts beyond photos and videos (music). */
    fun setExtraHeaderCountVisibility(visibility: Int) {
        binding?.txtHeaderMusicCount?.visibility = visibility
    }
}
