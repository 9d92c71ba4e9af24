/*
 * Shows the library's albums in a Compose-driven scrolling collection placed inside a View layout,
 * and the same screen also serves as a source-folder picker, a move/copy destination picker and a
 * host-driven album chooser. Media items from the app-wide LibraryViewModel become albums through
 * loadAlbums. showAlbumSnapshot applies profile and audio visibility. submitFilteredAlbums applies
 * search, letter and media-type filters. FirstScreenSnapshot then renders the page, and
 * renderCloudAlbums merges in shared cloud albums, sorts them and submits them to the adapter.
 * Selection state flows through GallerySelection into the selection drawer and onSelectionAction.
 * Scroll, search, picker-grid and pending-move state survive recreation through the saved-state
 * bundle, and onDestroyView captures the scroll position before closing the collection.
 */
package app.iso.gk.ui.mainnavigation

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import app.iso.gk.R
import app.iso.gk.adapter.AlbumAdapter
import app.iso.gk.databinding.LayoutAlbumsBinding
import app.iso.gk.main.App
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.sync.AndroidFolderViewing
import app.iso.gk.sync.CloudAlbum
import app.iso.gk.sync.QuickSend
import app.iso.gk.sync.RemoteFolderBrowser
import app.iso.gk.sync.RemoteFolderView
import app.iso.gk.sync.StreamMediaProvider
import app.iso.gk.sync.cloudPriority
import app.iso.gk.ui.DuplicateFolderPickerActivity
import app.iso.gk.ui.custom.SharedBrowserEmptyState
import app.iso.gk.ui.custom.SharedHeaderMediaCounts
import app.iso.gk.ui.custom.SharedHeaderSearch
import app.iso.gk.ui.custom.showPickerColumnControls
import app.iso.gk.ui.edit.AlbumNameInput
import app.iso.gk.ui.edit.AlbumsDestinationSheet
import app.iso.gk.ui.edit.CreateMoveAlbumDialog
import app.iso.gk.ui.offcanvas.AlbumChoiceHost
import app.iso.gk.ui.offcanvas.RecycleSelectionController
import app.iso.gk.ui.offcanvas.SelectionDrawerController
import app.iso.gk.ui.offcanvas.SelectionOffCanvas
import app.iso.gk.ui.offcanvas.SettingsOffCanvas
import app.iso.gk.ui.viewer.ExternalDocumentMetadata
import app.iso.gk.ui.viewer.SplitPaneSettings
import app.iso.gk.utils.AlbumFavorites
import app.iso.gk.utils.AlbumMediaFilter
import app.iso.gk.utils.AlbumMediaFilterButtons
import app.iso.gk.utils.AlbumSelectionActions
import app.iso.gk.utils.AlbumsAudioVisibility
import app.iso.gk.utils.AlphabetSearchFilter
import app.iso.gk.utils.AlphabetSearchStrip
import app.iso.gk.utils.AppAppearance
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.FileAccessPrompt
import app.iso.gk.utils.FirstScreenSnapshot
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.GallerySelection
import app.iso.gk.utils.GridColumnTransition
import app.iso.gk.utils.GridScreenUi
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.LibraryViewType
import app.iso.gk.utils.MediaSearchHelper
import app.iso.gk.utils.MediaSharing
import app.iso.gk.utils.MediaSortUtil
import app.iso.gk.utils.NameSearch
import app.iso.gk.utils.PriorityHeader
import app.iso.gk.utils.PrioritySorting
import app.iso.gk.utils.SearchDuplicateScope
import app.iso.gk.utils.SelectionActions
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.SingleEvent
import app.iso.gk.utils.StorageTreePath
import app.iso.gk.utils.SystemMoveDraft
import app.iso.gk.utils.WindowLayoutUtil
import app.iso.gk.utils.hasAllFilesAccess
import app.iso.gk.utils.hasLimitedVisualMediaAccess
import app.iso.gk.utils.hasVisualMediaAccess
import app.iso.gk.utils.installSearchBack
import app.iso.gk.utils.orderBrowsePriorities
import app.iso.gk.utils.setHeaderMediaCount
import app.iso.gk.utils.showMessage
import app.iso.gk.utils.visualMediaPermissions
import app.iso.gk.viewmodel.CreateAlbumViewModel
import app.iso.gk.viewmodel.LibraryViewModel
import app.iso.gk.viewmodel.MoveMediaEvent
import app.iso.gk.viewmodel.MoveMediaViewModel
import app.iso.gk.viewmodel.MoveOrigin
import app.obvoto.shared.gestures.BrowseColumnTransition
import app.obvoto.shared.screens.showPullRefreshIndicator
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.text.NumberFormat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * [AlbumsFragment] displays the entire library grouped by folders.
 *
 */
class AlbumsFragment : Fragment() {
    /**
     * RETURN_FOLDER_KEY has the same text as the saved-state key observed in onViewCreated. The
     * draft key has the same text as the bundle key written in onSaveInstanceState.
     */
    companion object {
        const val RETURN_FOLDER_KEY = "albums.returnFolder"
        private const val SYSTEM_MOVE_DRAFT_KEY = "albums.systemMoveDraft"
    }

    /**
     * Holds the handle returned by saveSystemMove while the system tree picker is open. While it
     * is non-null, the sourceFolderPicker result goes to restoreSystemMove instead of
     * useSystemFolder, and launchSystemFolderPicker refuses to start a second pick. It is kept
     * across recreation through the bundle.
     */
    internal var systemMoveDraft: String? = null

    /**
     * True only while the selection is being saved on the IO dispatcher. It stops a second tap
     * from starting a parallel save and pick.
     */
    private var systemPickerPreparing = false

    private lateinit var binding: LayoutAlbumsBinding

    /**
     * The offset and index below record the collection's first visible item. They are read when
     * the collection is built, refreshed in onDestroyView and written to the bundle.
     */
    private var sharedOffset = 0

    private var sharedCollection: SharedAndroidBrowseCollection? = null

    private var sharedIndex = 0

    /**
     * Becomes true two animation frames after the startup snapshot asks for it. onViewCreated and
     * onResume check it before loading or refreshing the index, so nothing loads before the first
     * layout.
     */
    private var albumBootstrapRead = false

    /**
     * Number of albums left after the visibility and profile filter, before search. The plain
     * title count uses it when no media type is chosen.
     */
    private var albumCount = 0

    /**
     * 0 means no media-type filter. The photo header toggles it to 1 and the video header toggles
     * it to 3, and onCreate turns any other restored value into 0.
     */
    private var albumMediaType = 0

    private var alphabetStrip: AlphabetSearchStrip? = null

    /**
     * Set when an album is opened while a selection exists, outside source and move modes.
     * onDestroyView then keeps the selection for when the user comes back, and onResume resets the
     * flag.
     */
    private var browsingSelectedAlbum = false

    /**
     * True while the destination list shows albums read from the cache. Empty view-model
     * submissions cannot replace that list, and album clicks check that the folder still exists on
     * disk.
     */
    private var destinationAlbumsFromCache = false

    /**
     * Count after every filter, including shared cloud tiles once renderCloudAlbums runs. It
     * drives the empty state and the search-results title.
     */
    private var displayedAlbumCount = 0

    /**
     * Last filtered list from the search helper. openSearchDuplicates reuses it for its fast path.
     * It is reset to null whenever a new filter pass starts.
     */
    private var duplicateScopeAlbums: List<Album>? = null

    private var duplicateScopeJob: Job? = null

    private lateinit var emptyState: SharedBrowserEmptyState

    /**
     * Cancelled before each recount, so an older, slower count cannot overwrite newer header
     * numbers.
     */
    private var headerCountsJob: Job? = null

    private lateinit var headerSearch: SharedHeaderSearch

    /**
     * Set by the pull gesture and cleared when media loading reports false. It lets the refresh
     * spinner tell a manual refresh from background loading.
     */
    private var manuallyRefreshing = false

    /**
     * Follows moveMode only when this fragment is not serving a choice host and no other
     * destination sheet or create dialog is open.
     */
    private var moveModeActive = false

    /**
     * Title shown whenever no path heading replaces it in updateSharedTitle.
     */
    private var overviewTitle: CharSequence? = null

    /**
     * Album key to scroll to once the adapter contains it. It is cleared only after a successful
     * scroll or when the view is destroyed.
     */
    private var pendingReturnFolder: String? = null

    /**
     * Snapshot of fullAlbumPicker taken in onCreateView. When it is true, column count and layout
     * are kept in memory in pickerColumns and pickerLayout instead of the persisted album
     * settings.
     */
    private var pickerGrid = false

    private var priorityHeader: PriorityHeader? = null

    /**
     * Stops the permission prompt from showing again on every recreation once it has been asked.
     * It is saved in the bundle.
     */
    private var requestedMediaAccess = false

    private var searchExpanded = false

    /**
     * Render gate for the first screen. It receives each filtered list and calls back into render.
     * It is null after onDestroyView, which makes later search callbacks skip it.
     */
    private var startup: FirstScreenSnapshot<Album>? = null

    /**
     * Taken from the App object rather than scoped to this fragment, so loaded media and albums
     * outlive the fragment and are shared with other screens.
     */
    internal val viewModel: LibraryViewModel by lazy {
        (requireActivity().application as App).libraryViewModel
    }

    /**
     * Activity-scoped, so the destination sheet, the create-album dialog and this fragment all see
     * the same move mode, selection and events.
     */
    internal val moveMediaViewModel: MoveMediaViewModel by activityViewModels()

    private val createAlbumViewModel: CreateAlbumViewModel by viewModels()

    /**
     * Tree picker whose result is either a plain folder choice or the destination of a saved
     * system selection, depending on systemMoveDraft.
     */
    private val sourceFolderPicker = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        val draft = systemMoveDraft
        if (draft == null) {
            useSystemFolder(uri)
        } else {
            // A saved system selection is waiting for its destination folder
            val appContext = requireContext().applicationContext
            // The application context is captured before launching, so the restore does not depend
            // on this fragment staying attached.
            lifecycleScope.launch {
                restoreSystemMove(uri, appContext, draft)
            }
        }
    }

    /**
     * The pending album name is set before launch in showCreateAlbumDialog. A canceled pick
     * delivers a null URI to create.
     */
    private val createAlbumFolderPicker = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { createAlbumViewModel.create(it) }

    /**
     * Non-null when the parent fragment chooses albums for another screen. In that case clicks,
     * selection and folder picks are forwarded to the host instead of being handled here.
     */
    private val choiceHost: AlbumChoiceHost? get() = parentFragment as? AlbumChoiceHost

    /**
     * Cloud albums shown as extra tiles when cloud access applies. The list is emptied in
     * onDestroyView.
     */
    internal var sharedAlbums: List<CloudAlbum> = emptyList()

    /**
     * Last local page rendered by the startup snapshot. renderCloudAlbums merges cloud tiles into
     * it.
     */
    private var localPage: List<Album> = emptyList()

    /**
     * Null until the first album list arrives. submitFilteredAlbums treats null as an empty
     * source.
     */
    private var allAlbums: List<Album>? = null

    private val duplicateScope = SearchDuplicateScope()

    /**
     * Lazy, so it needs an attached context on first use. The second argument is true only when no
     * choice host exists.
     */
    private val adapter by lazy { AlbumAdapter(requireContext(), choiceHost == null, true) }

    private val searchHelper: MediaSearchHelper<Album> by lazy { MediaSearchHelper.forAlbums(lifecycleScope) }

    private val localSelection = GallerySelection()

    private val alphabet = AlphabetSearchFilter()

    private var searchQuery = ""

    /**
     * After any answer, access is refreshed and the index is loaded when access now exists.
     * Otherwise the empty state changes to a retry prompt, but only while a view exists.
     */
    private val mediaAccessLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            viewModel.refreshVisualMediaAccess(true)
            if (hasAlbumMediaAccess()) {
                bootstrapAlbumIndex()
                return@registerForActivityResult
            }
            if (view != null) {
                emptyState.message = "Allow photo and video access to see your albums. Tap to try again."
                updateEmptyState()
            }
        }

    /**
     * Picker column count, limited to 1..6 on restore and by the maximum of 6 passed to
     * GridColumnTransition.
     */
    private var pickerColumns = 3

    private var pickerLayout = LibraryViewType.GRID

    /**
     * Loop pass count of the collection. Picker grids always use 1, and only the normal screen
     * restores this value.
     */
    private var loopPasses = 1

    private val selectionDrawer by lazy {
        // Built lazily with callbacks rather than values, so each call reads the current binding,
        // collection and selection. The root is returned only after binding has been initialized.
        SelectionDrawerController(
            this,
            ::buildSelectionActions,
            { count -> "$count ${getString(R.string.albums)}" },
            SelectionActionFunction(this),
            { selection.clear() },
            { if (::binding.isInitialized) binding.root else null },
            { null },
            selection,
            { selectedAlbumMediaUris() },
            { selectedAlbumAttachments() },
            { adapter },
            { position -> sharedCollection?.scrollTo(position) },
            { inset -> sharedCollection?.setSelectionInset(inset) },
        )
    }

    /**
     * Kept as a field so the same listener instance can be removed from the app bar in
     * onDestroyView.
     */
    private val sharedTitleOffset = AppBarLayout.OnOffsetChangedListener { _, _ -> updateSharedTitle() }

    /**
     * Lets a choice host refresh the tile selection controls after its own selection changes.
     */
    fun refreshAlbumChoices() {
        adapter.refreshSelectionControls()
    }

    /**
     * Expands the app bar without animation, focuses the folder button and pulses it from 1 to
     * 1.18 and back, 250 ms each way. The shrink step runs only if the view still exists when the
     * first animation ends.
     */
    fun focusSystemFolderPicker() {
        binding.appBar.setExpanded(true, false)
        binding.btnSystemFolderPicker.apply {
            visibility = View.VISIBLE
            contentDescription = "Choose music folder from system files"
            isFocusableInTouchMode = true
            requestFocus()
            animate().cancel()
            scaleX = 1f
            scaleY = 1f
            animate()
                .scaleX(1.18f)
                .scaleY(1.18f)
                .setDuration(250L)
                .withEndAction {
                    if (view != null) animate().scaleX(1f).scaleY(1f).setDuration(250L).start()
                }
                .start()
            sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_FOCUSED)
        }
    }

    /**
     * True in every picker context: source picking, a choice host, the destination sheet, an
     * active move, or an activity started with the move-picker extra.
     */
    private val fullAlbumPicker get() = sourcePickerMode ||
        choiceHost != null ||
        parentFragment is AlbumsDestinationSheet ||
        moveMediaViewModel.moveMode.value == true ||
        requireActivity().intent.getBooleanExtra("app.iso.gk.MOVE_PICKER", false)

    /**
     * True only when the parent is AlbumsDestinationSheet and neither source-picker mode nor a
     * choice host applies.
     */
    private val transferAlbumPicker get() =
        if (parentFragment !is AlbumsDestinationSheet || sourcePickerMode || choiceHost != null) {
            false
        } else {
            true
        }

    /**
     * Read from the activity intent on each access, so it follows the hosting activity's launch
     * extras.
     */
    private val sourcePickerMode get() =
        requireActivity().intent.getBooleanExtra("app.iso.gk.SOURCE_PICKER", false)

    /**
     * Hands the chosen path, and the tree URI when known, back to the caller and closes the
     * activity.
     */
    private fun returnSource(path: String, uri: Uri? = null) {
        requireActivity().setResult(
            Activity.RESULT_OK,
            Intent()
                .putExtra("app.iso.gk.SOURCE_PATH", path)
                .setData(uri)
        )
        requireActivity().finish()
    }

    /**
     * Returns early while a save is running or a draft already waits for its destination. With a
     * choice host or in source mode, no selection is saved. Otherwise the move view model's
     * selection is saved before the picker opens.
     */
    private fun launchSystemFolderPicker() {
        if (systemPickerPreparing || systemMoveDraft != null) return
        val selection = if (choiceHost != null || sourcePickerMode) null
            else moveMediaViewModel.systemPickerSelection()
        // Without a saved selection, the destination sheet cannot carry on and shows a message
        // instead. Every other case opens the picker for a plain folder choice.
        if (selection == null) {
            if (!sourcePickerMode && choiceHost == null && parentFragment is AlbumsDestinationSheet) {
                requireContext().showMessage("Your selection is unavailable. Go back and select the files again.")
                return
            }
            sourceFolderPicker.launch(null)
            return
        }
        val appContext = requireContext().applicationContext
        systemPickerPreparing = true
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The draft is stored before launching, so the result callback sees it and routes
                // the chosen folder into restoreSystemMove.
                systemMoveDraft = withContext(Dispatchers.IO) {
                    saveSystemMove(appContext, selection)
                }
                sourceFolderPicker.launch(null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A partly written draft is removed and the field is reset, so the next attempt
                // starts clean.
                systemMoveDraft?.let { SystemMoveDraft.clear(appContext, it) }
                systemMoveDraft = null
                requireContext().showMessage(e.message ?: "Could not save your selection. Try again.")
            } finally {
                systemPickerPreparing = false
            }
        }
    }

    /**
     * Turns a picked tree URI into a device path and keeps access to it. Null means the user
     * canceled. Write permission is requested only when no choice host exists.
     */
    internal fun useSystemFolder(uri: Uri?) {
        if (uri == null) return
        val host = choiceHost
        val movePicker = host == null && !sourcePickerMode && moveMediaViewModel.moveMode.value == true
        val context = requireContext()
        runCatching {
            val documentId = DocumentsContract.getTreeDocumentId(uri)
            // Trees that do not resolve to a device or SD card path fail here with the message
            // shown by onFailure.
            val path = StorageTreePath.resolve(context, uri.authority, documentId)
                ?: error("Choose a folder on this device or its SD card")
            var flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            if (host == null) flags = flags or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            try {
                context.contentResolver.takePersistableUriPermission(uri, flags)
            } catch (e: SecurityException) {
                // A refused persistable grant is tolerated only in move mode when the app already
                // holds the file access FileAccessPrompt checks. Otherwise the folder choice
                // fails.
                if (!movePicker || !FileAccessPrompt.hasRequiredAccess(context)) throw e
            }
            path
        }.onSuccess { path ->
            when {
                host != null -> host.chooseFolder(path, uri)
                sourcePickerMode -> returnSource(path, uri)
                movePicker -> startMoveToAlbum(
                    Album(File(path).name.ifBlank { path }, 0L, emptyList(), path)
                )
            }
        }.onFailure {
            context.showMessage(it.message ?: "Folder access was not granted")
        }
    }

    // The host's album choice wins over this fragment's own selection.
    private val selection: GallerySelection
        get() = choiceHost?.chosenAlbums ?: localSelection

    /**
     * Cloud tiles and the cloud header control apply only on the plain browsing screen, with
     * shared albums present and no gallery profile scope active.
     */
    private fun hasCloudAccess() =
        !fullAlbumPicker && !moveModeActive && sharedAlbums.isNotEmpty() && GalleryProfiles.scope(requireContext()) == null

    /**
     * Builds album tiles from shared cloud albums and merges them with the local page. Tiles are
     * filtered by the current search text and letters, then by media type, and the result is
     * sorted and prioritized before submission. Returns quietly when detached.
     */
    internal fun renderCloudAlbums() {
        val context = context ?: return
        priorityHeader?.showCloudAccess(hasCloudAccess())
        val shared = sharedAlbums.filter {
            !fullAlbumPicker && !moveModeActive && GalleryProfiles.scope(context) == null && NameSearch.prepare(searchQuery).matches(it.root.name) &&
                AlphabetSearchFilter.matches(it.root.name, alphabet.selected)
        }.map {
                // Counts photo items by lowercase file extension, and every other visual item
                // counts as video. For example, five items with three photo extensions give
                // photoCount 3 and videoCount 2.
                val cloudPreviews = it.visual.count { item ->
                    RemoteFolderView.photos.contains(item.name.substringAfterLast('.').lowercase())
                }
                // At most four preview thumbnails are built, each a stream URI with a thumbnail=1
                // query parameter and a stable id derived from that URI.
                val previewItems = it.visual.take(4).map { item ->
                val previewUri = StreamMediaProvider.uri(context, it.peer, it.root.root, item.name, item.size)
                    .buildUpon().appendQueryParameter("thumbnail", "1").build()
                MediaItemObj(
                    id = ExternalDocumentMetadata.stableId(previewUri.toString()),
                    uri = previewUri,
                    name = item.name,
                    mediaType = if (RemoteFolderView.photos.contains(item.name.substringAfterLast('.').lowercase())) MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE else MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                )
            }
                Album(
                    it.root.name,
                    ExternalDocumentMetadata.stableId(it.key),
                    previewItems,
                    it.key,
                    it.visual.size,
                    cloudPreviews,
                    it.visual.size - cloudPreviews
                )
            }
        // When no cloud tile survives the filters, the local page is used as it is. Otherwise
        // local and cloud albums are re-sorted together using the album sort mode, and pins and
        // favorites only when those priorities are enabled.
        val sortedLocal = shared.filter {
            albumMediaType == 0 || AlbumMediaFilter.matches(albumMediaType, it.photoCount, it.videoCount)
        }.let { shownShared ->
            if (shownShared.isEmpty()) localPage else MediaSortUtil.sortAlbums(
                localPage + shownShared,
                SettingsSharedPrefs.getSortMode(SettingsSortTarget.ALBUMS, context),
                if (PrioritySorting.pins(context, "albums")) SettingsSharedPrefs.getPinnedAlbumKeys(context).toSet() else emptySet(),
                SettingsSharedPrefs.getRecycleBinPosition(context),
                if (PrioritySorting.favorites(context, "albums")) AlbumFavorites.keys(context) else emptySet()
            )
        }
        // Moves tiles whose folder path starts with the cloud prefix according to the albums:cloud
        // priority preference, which defaults to false.
        val cloudPrioritized = cloudPriority(sortedLocal, PrioritySorting.prefs(context).getBoolean("albums:cloud", false)) {
            it.folderPath?.startsWith("jg-cloud/") == true
        }
        // When cloudPriority returns the very same list object and no preview is showing, the
        // sorted list is submitted directly. Otherwise orderBrowsePriorities arranges it using the
        // album key.
        adapter.submitList(if (cloudPrioritized === sortedLocal && startup?.preview != true) sortedLocal else orderBrowsePriorities(cloudPrioritized, standardRank = AlbumPriorityRank(MediaSortUtil), key = MediaSortUtil::getAlbumKey))
        displayedAlbumCount = sortedLocal.size
        updateEmptyState()
    }

    /**
     * True when the search text has non-blank content or any letter is chosen. Media type alone
     * does not count.
     */
    private val hasSearchFilter: Boolean
        get() = searchQuery.isNotBlank() || alphabet.selected.isNotEmpty()

    private fun hasAlbumMediaAccess() = requireContext().hasVisualMediaAccess()

    /**
     * Does nothing once media items exist. Otherwise it requests albums first, if none are loaded
     * yet, and then media items.
     */
    private fun bootstrapAlbumIndex() {
        if (viewModel.mediaItems.value == null) {
            if (viewModel.albums.value == null) viewModel.loadAlbums()
            viewModel.loadMediaItems()
        }
    }

    /**
     * Fills the destination sheet quickly. When full access to files and media is held, a cached
     * album list is read on IO. In every other case the normal index load runs. Existing albums
     * end it at once.
     */
    private fun loadDestinationAlbums() {
        if (!viewModel.albums.value.isNullOrEmpty()) return
        val context = requireContext().applicationContext
        if (!hasAllFilesAccess() || !hasAlbumMediaAccess() || context.hasLimitedVisualMediaAccess()) return loadIndexIfNeeded()
        viewLifecycleOwner.lifecycleScope.launch {
            val cached = withContext(Dispatchers.IO) { loadCachedAlbums(context) }
            // Access is checked again after the IO read, because permissions may have changed
            // while the cache was read.
            if (!hasAlbumMediaAccess() || context.hasLimitedVisualMediaAccess()) return@launch
            if (hasAllFilesAccess() && viewModel.albums.value.isNullOrEmpty()) {
                // An empty cache falls back to the index. A non-empty cache is shown and flagged
                // so later empty submissions do not replace it.
                if (cached.isEmpty()) loadIndexIfNeeded() else {
                    destinationAlbumsFromCache = true
                    showAlbumSnapshot(cached)
                }
            }
        }
    }

    /**
     * Builds albums from media items that are already loaded, or starts the full bootstrap when no
     * media is loaded yet.
     */
    private fun loadIndexIfNeeded() {
        viewModel.mediaItems.value?.let(viewModel::loadAlbums) ?: bootstrapAlbumIndex()
    }

    private fun requestAlbumMediaAccess() {
        // When the appearance setup flow is shown instead, the permission request is skipped and
        // not marked as asked.
        if (AppAppearance.offerSetup(requireActivity())) return
        requestedMediaAccess = true
        mediaAccessLauncher.launch(visualMediaPermissions)
    }

    /**
     * Restores picker, scroll, permission, draft, letter and search state before any view exists.
     * For example, a saved column count of 9 becomes 6, and a saved media type of 2 becomes 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pickerColumns = savedInstanceState?.getInt("albums.picker.columns", 3)?.coerceIn(1, 6) ?: 3
        if (savedInstanceState?.getBoolean("albums.picker.list") == true) {
            pickerLayout = LibraryViewType.LIST
        }
        loopPasses = savedInstanceState?.getInt("albums.loop.passes", 1) ?: 1
        sharedIndex = savedInstanceState?.getInt("albums.shared.index") ?: 0
        sharedOffset = savedInstanceState?.getInt("albums.shared.offset") ?: 0
        requestedMediaAccess = savedInstanceState?.getBoolean("albums.access.requested") ?: false
        systemMoveDraft = savedInstanceState?.getString("albums.systemMoveDraft")
        savedInstanceState?.getStringArrayList("search.letters")?.forEach { alphabet.toggle(it) }
        if (savedInstanceState != null) {
            searchQuery = savedInstanceState.getString("albums.search.query") ?: ""
            searchExpanded = savedInstanceState.getBoolean("albums.search.expanded")
            // A collapsed search field keeps no query.
            if (!searchExpanded) searchQuery = ""
            albumMediaType = savedInstanceState.getInt("albums.media.type", 0).takeIf { it == 1 || it == 3 } ?: 0
        }
    }

    /**
     * Live collection values are preferred over the stored fields, so the position saved is the
     * current one whenever the collection still exists.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("albums.systemMoveDraft", systemMoveDraft)
        outState.putInt("albums.picker.columns", pickerColumns)
        outState.putBoolean("albums.picker.list", pickerLayout == LibraryViewType.LIST)
        outState.putInt("albums.loop.passes", sharedCollection?.passes ?: loopPasses)
        outState.putInt("albums.shared.index", sharedCollection?.state?.firstVisibleItemIndex ?: sharedIndex)
        outState.putInt("albums.shared.offset", sharedCollection?.state?.firstVisibleItemScrollOffset ?: sharedOffset)
        outState.putBoolean("albums.access.requested", requestedMediaAccess)
        outState.putStringArrayList("search.letters", ArrayList(alphabet.selected))
        outState.putString("albums.search.query", searchQuery)
        outState.putBoolean("albums.search.expanded", searchExpanded)
        outState.putInt("albums.media.type", albumMediaType)
    }

    /**
     * Runs after onViewCreated, so headerSearch and the alphabet strip already exist when the
     * header is drawn and filtering restarts with the restored query.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            searchQuery = savedInstanceState.getString("albums.search.query") ?: ""
            searchExpanded = savedInstanceState.getBoolean("albums.search.expanded")
            if (!searchExpanded) searchQuery = ""
        }
        renderSearchHeader()
        submitFilteredAlbums()
    }

    /**
     * Pushes the current query and expansion state into the header. In any picker context the
     * alphabet strip is always rendered visible.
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
        if (choiceHost != null || parentFragment is AlbumsDestinationSheet || sourcePickerMode
            || moveMediaViewModel.moveMode.value == true
        ) {
            alphabetStrip?.render(true)
        }
    }

    /**
     * Inflates the layout and sets up the empty state, header buttons and shared collection.
     * Nothing here reads savedInstanceState, because restored values were already taken in
     * onCreate.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = LayoutAlbumsBinding.inflate(inflater, container, false)
        binding.collapsingToolbar.title = getString(R.string.albums)
        emptyState = SharedBrowserEmptyState(
            binding.layoutNoData,
            R.drawable.ic_albums,
            getString(R.string.no_albums)
        )
        // The menu button is shown only in picker contexts and hidden on the plain albums screen.
        binding.btnMenu.visibility = if (
            sourcePickerMode || moveModeActive || choiceHost != null ||
            parentFragment is AlbumsDestinationSheet
        ) View.VISIBLE else View.GONE
        binding.btnSearch.visibility = View.VISIBLE
        pickerGrid = fullAlbumPicker // Read by installSharedCollection() below.
        installSharedCollection()
        return binding.root
    }

    /**
     * Replaces the layout's RecyclerView with a host view holding a ComposeView that draws the
     * shared collection. The fast scroller, column controls and geometry are then wired to that
     * collection. It must run after pickerGrid is set.
     */
    private fun installSharedCollection() {
        val context = requireContext()
        // The RecyclerView is removed so that only the Compose collection sits inside the
        // swipe-refresh layout.
        binding.swipeRefresh.removeView(binding.recyclerView)
        SharedHeaderMediaCounts.install(binding.root)
        val companion = SharedAndroidBrowseHost(context, { sharedCollection })
        if (pickerGrid) {
            companion.setTag(R.id.keyboardPickerGrid, true)
        }
        val keyboard = companion
        val countDelegate: AndroidBrowseRows = adapter
        val scope = viewLifecycleOwner.lifecycleScope
        // Picker grids do not loop and always use one pass. The normal screen restores its last
        // pass count.
        val passes = if (pickerGrid) 1 else loopPasses
        val createdCollection = SharedAndroidBrowseCollection (
                    companion,
                    countDelegate,

                    scope,
                    passes,
                    sharedIndex,
                    sharedOffset,
                    ::updateSharedTitle,
                    {
                        // Runs after the collection lays out. Drawer positions are refreshed and a
                        // pending return folder is scrolled to once its tile can be found.
                        selectionDrawer.refreshPositions()
                        revealReturnFolder()
                    },
                    { updateSharedGeometry() },
                    { "albums" },
                    { _, step -> pinchSharedAlbums(step) },
                    if (!pickerGrid) "AlbumsForwardLoop" else null,
                    { adapter.displayColumns },
                    false,
                    DetachCollection(adapter),
                    { startup?.preview != true },
                )
                .also { sharedCollection = it }

        // Lets the adapter ask the collection to scroll to a position.
        adapter.attachCollection { createdCollection.scrollTo(it) }
        val content = ComposeView(context).apply {
            tag = "shared.albums.collection"
            // Disposes the composition with the view tree's lifecycle, so it is torn down with the
            // fragment view and not held until the fragment itself is destroyed.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )
            setContent {
                Box(
                    modifier = Modifier.fillMaxSize().nestedScroll(
                        rememberNestedScrollInteropConnection()
                    ),
                    contentAlignment = Alignment.TopStart
                ) {
                    createdCollection.Content()
                }
            }
        }

        keyboard.addView(
            content,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        binding.swipeRefresh.addView(
            keyboard,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        // The fast scroller is enabled only outside preview mode and only when the collection can
        // scroll in either direction.
        binding.mediaFastScroll.bindToShared(
            binding.appBar,
            {
                startup?.preview != true &&
                    (
                        createdCollection.state.canScrollBackward ||
                            createdCollection.state.canScrollForward
                    )
            },
            { createdCollection.scrollFraction() },
            SharedScrollToFraction(createdCollection)
        )
        // Header column controls exist only on the normal screen. They show only when
        // maximumAlbumColumns is 10 and report -1 columns in list view.
        if (!pickerGrid) {
            installExpandedMediaColumnControls(
                appBar = binding.appBar,
                header = binding.collapsingToolbar,
                show = { maximumAlbumColumns() == 10 },
                columns = {
                    if (SettingsSharedPrefs.getLibraryViewType(
                                SettingsSortTarget.ALBUMS,
                                context
                            ) == LibraryViewType.LIST
                    ) {
                        -1
                    } else {
                        adapter.collectionColumns
                    }
                },
                enabled = { startup?.preview != true },
                onStep = PinchSharedAlbums(this)
            )
        }
        // Sets the column count once now, before any layout callback has fired.
        updateSharedGeometry()
    }

    /**
     * Works out the largest allowed column count from the collection width in dp, or the screen
     * width before the collection has a width. For example, 1080 px at density 2.625 gives 411 dp.
     * A side-locked split pane starts from a base of 8.
     */
    private fun maximumAlbumColumns(): Int {
        val collectionWidth = sharedCollection?.width ?: 0
        val displayWidth = if (collectionWidth > 0) {
            (collectionWidth / resources.displayMetrics.density).toInt()
        } else {
            resources.configuration.screenWidthDp
        }
        val sideLocked = SplitPaneSettings.browseSide(binding.root, SettingsSortTarget.ALBUMS) != null
        val base = if (sideLocked) 8 else GridColumnTransition.maximum(
            SettingsSortTarget.ALBUMS,
            displayWidth
        )
        return GridColumnTransition.displayMaximum(
            SettingsSortTarget.ALBUMS,
            requireContext(),
            base
        )
    }

    /**
     * Walks up the parents to find a viewer browser host and decides from that host's size.
     * Without one, multi-window mode uses its own rule, and otherwise the window-level fallback
     * applies.
     */
    private fun useLandscapeAlbumColumns(): Boolean {
        val context = requireContext()
        val fallback = WindowLayoutUtil.shouldUseLandscapeColumns(context)
        var parent = binding.root.parent
        while (parent is View) {
            if (
                parent.id == app.iso.gk.R.id.viewerBrowserHost ||
                parent.id == app.iso.gk.R.id.viewerLeftBrowserHost
            ) {
                return WindowLayoutUtil.useLandscapeColumns(parent.width, parent.height, fallback)
            }
            parent = parent.parent
        }
        return if (WindowLayoutUtil.isMultiWindow(context)) {
            WindowLayoutUtil.multiWindowLandscape(context)
        } else {
            fallback
        }
    }

    /**
     * Picker grids apply their in-memory layout and columns. The normal screen clears the override
     * and derives visible columns from the saved view type, the pane's default and the current
     * maximum.
     */
    private fun updateSharedGeometry() {
        val collection = sharedCollection ?: return
        if (pickerGrid) {
            adapter.viewTypeOverride = pickerLayout
            adapter.updateCollectionGeometry(collection.width, pickerColumns)
        } else {
            adapter.viewTypeOverride = null
            val mode = SettingsSharedPrefs.getLibraryViewType(
                SettingsSortTarget.ALBUMS,
                requireContext()
            )
            val defaultColumns = SplitPaneSettings.browseColumns(
                binding.root,
                SettingsSortTarget.ALBUMS,
                useLandscapeAlbumColumns()
            )
            adapter.updateCollectionGeometry(
                width = collection.width,
                columns = BrowseColumnTransition.visibleColumns(
                    mode,
                    defaultColumns,
                    maximumAlbumColumns()
                )
            )
        }
    }

    /**
     * Turns a pinch step into a new layout and column count, and does nothing during preview or
     * when no further transition exists. Picker changes stay in memory up to 6. Normal changes are
     * saved per pane and orientation, and the start is capped to the maximum, so 12 columns with a
     * maximum of 10 starts from 10.
     */
    internal fun pinchSharedAlbums(step: Int) {
        if (startup?.preview == true) return
        if (pickerGrid) {
            val transition = GridColumnTransition.next(
                pickerLayout,
                pickerColumns,
                step,
                6
            ) ?: return
            pickerLayout = transition.layout
            pickerColumns = transition.columns
            updateSharedGeometry()
            return
        }
        val context = requireContext()
        val mode = SettingsSharedPrefs.getLibraryViewType(SettingsSortTarget.ALBUMS, context)
        val maxColumns = maximumAlbumColumns()
        val transition = GridColumnTransition.next(
            mode,
            adapter.collectionColumns.coerceAtMost(maxColumns),
            step,
            maxColumns
        ) ?: return
        SplitPaneSettings.saveBrowseColumns(
            binding.root,
            SettingsSortTarget.ALBUMS,
            useLandscapeAlbumColumns(),
            transition.columns
        )
        SettingsSharedPrefs.setLibraryViewType(SettingsSortTarget.ALBUMS, transition.layout, context)
        updateSharedGeometry()
    }

    /**
     * In PATH view outside pickers, once the list has scrolled or the app bar has begun
     * collapsing, the title becomes the path heading of the first visible source, or of the last
     * item when none is reported. For example, a heading named Camera with count 1234 shows
     * "Camera 1,234" in an English locale.
     */
    private fun updateSharedTitle() {
        val collection = sharedCollection ?: return
        val heading = if (!pickerGrid &&
            SettingsSharedPrefs.getLibraryViewType(SettingsSortTarget.ALBUMS, requireContext()) ==
            LibraryViewType.PATH &&
            (collection.state.canScrollBackward || binding.appBar.top < 0)
        ) {
            adapter.pathHeadingAt(collection.firstSource() ?: (adapter.itemCount - 1))
        } else null
        val title = heading?.let {
            "${it.name}${it.count?.let { count -> " ${formatCount(count)}" }.orEmpty()}"
        } ?: overviewTitle ?: getString(app.iso.gk.R.string.albums)
        // The title is compared first, so unchanged text does not trigger a toolbar relayout on
        // every scroll.
        if (!TextUtils.equals(binding.collapsingToolbar.title, title)) {
            binding.collapsingToolbar.title = title
        }
    }

    /**
     * Posts the scroll so it runs after the current layout. It gives up if the view was replaced
     * or another folder was requested meanwhile. A folder not yet in the adapter stays pending for
     * the next layout callback.
     */
    private fun revealReturnFolder() {
        val requested = pendingReturnFolder ?: return
        val root = binding.root
        root.post {
            if (view == null || binding.root != root || pendingReturnFolder != requested) return@post
            val position = adapter.getAdapterPositionForAlbumKey(requested)
            if (position == -1) return@post
            pendingReturnFolder = null
            // Places the tile about a third of the way down the viewport. A 900 px viewport gives
            // an offset of -300.
            sharedCollection?.let { collection ->
                collection.scrollTo(
                    position,
                    -collection.state.layoutInfo.viewportSize.height / 3
                )
            }
        }
    }

    /**
     * Called immediately after onCreateView().
     *
     * @param view For all fragments, onCreateView() has already inflated our view
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Starts cloud loading, builds the startup snapshot, header, search, alphabet strip and
        // listeners, then either loads albums or asks for media access.
        super.onViewCreated(view, savedInstanceState)

        // Cloud albums are reloaded each time the view reaches STARTED, and the work is cancelled
        // when the view drops below it. Pickers skip this entirely.
        if (!fullAlbumPicker) {
            viewLifecycleOwner.lifecycleScope.launch {
                viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    loadCloudAlbums()
                }
            }
        }

        // Names the first-screen cache scope per mode. Destination pickers fall back to the plain
        // albums scope when their own has nothing.
        val opName = if (choiceHost != null) {
            "profile-album-picker-visual"
        } else if (sourcePickerMode) {
            "source-album-picker-visual"
        } else if (pickerGrid) {
            "destination-album-picker-visual"
        } else {
            "albums-visual"
        }
        // Reset before the snapshot is built, so only a bootstrap read from this view's snapshot
        // can set it.
        albumBootstrapRead = false
        // The render callback receives each page that may be shown. During preview the tiles are
        // not interactive and the title count comes from the preview rows. Each page becomes
        // localPage and goes through renderCloudAlbums.
        startup = FirstScreenSnapshot(
            fragment = this,
            scope = opName,
            hasItems = { !fullAlbumPicker || hasAlbumMediaAccess() },
            render = { page ->
                adapter.collectionInteractive = startup?.preview != true
                val rows = page
                displayedAlbumCount = rows.size
                if (startup?.preview == true) {
                    albumCount = rows.size
                    updateAlbumsTitle()
                }
                localPage = rows
                renderCloudAlbums()
                updateEmptyState()
                revealReturnFolder()
            },
            albumCache = true,
            fallbackScope = if (pickerGrid) "albums-visual" else null,
            onBootstrapRead = {
                bootstrapAlbumsAfterLayout(view)
            }
        )
        // Removed again in onDestroyView using the same field instance.
        binding.appBar.addOnOffsetChangedListener(sharedTitleOffset)
        LibraryDebugLog.mark(requireContext(), "albums.fragment.view_created")
        priorityHeader = PriorityHeader(
            viewLifecycleOwner, binding.appBar, binding.collapsingToolbar, "albums",
            showHeart = true, findDuplicates = ::onSearchDuplicatesClick,
            compactHeader = !fullAlbumPicker,
            showCloud = !fullAlbumPicker,
            changed = ::onCloudAlbumsChanged
        )
        priorityHeader?.showCloudAccess(hasCloudAccess())
        headerSearch = SharedHeaderSearch(
            binding.headerSearchView,
            binding.appBar,
            onQueryChange = ::onSearchQueryChanged
        )
        setObservers()
        setUpTracker()
        // The return-folder value comes from this destination's own back-stack entry, so a child
        // screen can ask the list to scroll back to a folder. Picker grids skip this.
        if (!pickerGrid) {
            findNavController().getBackStackEntry(app.iso.gk.R.id.albumsFragment).savedStateHandle
                .getLiveData<String>("albums.returnFolder")
                .observe(viewLifecycleOwner) {
                    pendingReturnFolder = it
                    revealReturnFolder()
                }
        }
        // Two letter rows are used only for portrait picker grids. Letter changes re-run the album
        // filter.
        alphabetStrip = AlphabetSearchStrip(
            parent = binding.appBar,
            search = headerSearch,
            filter = alphabet,
            twoLetterRows = resources.configuration.orientation ==
                    Configuration.ORIENTATION_PORTRAIT && pickerGrid,
            visibilityScope = if (pickerGrid) null else "albums",
            hideKeyboard = headerSearch::hideKeyboard,
            changed = ::onAlbumsChanged
        )
        setListeners()
        // The back action closes the search, and outside pickers it also re-expands the app bar.
        installSearchBack(headerSearch) {
            if (!fullAlbumPicker) binding.appBar.setExpanded(true)
        }
        setSortingListener()
        // With access, the index is bootstrapped here only if the snapshot already asked for it.
        // Otherwise bootstrapAlbumsAfterLayout starts loading later. Without access, the normal
        // screen prompts once.
        if (hasAlbumMediaAccess()) {
            if (albumBootstrapRead && !transferAlbumPicker) bootstrapAlbumIndex()
        } else if (!pickerGrid && !requestedMediaAccess) {
            requestAlbumMediaAccess()
        }
        // Retrying loads albums when access exists, and otherwise asks again.
        emptyState.onRetry = {
            if (hasAlbumMediaAccess()) {
                if (!transferAlbumPicker) bootstrapAlbumIndex()
            } else {
                requestAlbumMediaAccess()
            }
        }
    }

    private fun hasAlbums(): Boolean = adapter.albumCount > 0

    /**
     * The identity check skips the work if this view was replaced before the second frame. The
     * destination sheet reads its own album source, and every other mode loads media items.
     */
    private fun bootstrapAlbumsAfterLayout(view: View) {
        // Waits two animation frames so the first layout is drawn before albums load.
        view.postOnAnimation {
            view.postOnAnimation {
                if (this.view === view) {
                    albumBootstrapRead = true
                    if (transferAlbumPicker) {
                        loadDestinationAlbums()
                    } else if (hasAlbumMediaAccess()) {
                        viewModel.loadMediaItems()
                    }
                }
            }
        }
    }

    private fun onSearchDuplicatesClick() {
        openSearchDuplicates()
    }

    /**
     * Re-renders the tiles and re-applies the saved album sort after the header's cloud toggle
     * changes.
     */
    private fun onCloudAlbumsChanged() {
        renderCloudAlbums()
        viewModel.applyAlbumSort(SettingsSharedPrefs.getSortMode(SettingsSortTarget.ALBUMS, requireContext()))
    }

    /**
     * A repeated identical query is ignored, so each keystroke filters at most once.
     */
    private fun onSearchQueryChanged(query: String) {
        if (searchQuery != query) {
            searchQuery = query
            submitFilteredAlbums()
        }
    }

    private fun onReturnFolderRequested(folder: String?) {
        pendingReturnFolder = folder
        revealReturnFolder()
    }

    private fun onAlbumsChanged() {
        submitFilteredAlbums()
    }

    private fun onHeaderSearchClick() {
        toggleHeaderSearch()
    }

    private fun onAccessClick() {
        if (!hasAlbumMediaAccess()) {
            requestAlbumMediaAccess()
        }
    }

    /**
     * Pin and favorite states show as active when any selected key has them. Viewing is offered
     * only when exactly one album is selected and its folder is eligible.
     */
    fun buildSelectionActions(): List<SelectionOffCanvas.Action> {
        val isPinned = selection.keys.any { SettingsSharedPrefs.getPinnedAlbumKeys(requireContext()).contains(it) }
        val isFavorite = selection.keys.any { AlbumFavorites.keys(requireContext()).contains(it) }
        val singleFolder = selectedAlbums().singleOrNull()?.folderPath
        val isViewable = singleFolder?.let(AndroidFolderViewing::eligible) == true
        return AlbumSelectionActions.menu(isPinned, isFavorite, true, isViewable)
    }

    /**
     * Selected keys without an album in the adapter's current list are left out.
     */
    fun selectedAlbums(): List<Album> =
        adapter.albums.filter { selection.keys.contains(MediaSortUtil.getAlbumKey(it)) }

    /**
     * Starts a move or copy of the selected albums' media into a destination sheet. Loading must
     * have finished, and at least one item must exist.
     */
    private fun transferSelectedAlbums(copy: Boolean) {
        val albums = selectedAlbums()
        // Albums nested inside another selected album are covered by their parent.
        val topLevelAlbums = albums
            .filter { album -> albums.none { parent -> parent != album && album.folderPath?.startsWith("${parent.folderPath.orEmpty().trimEnd('/')}/") == true } }
        val selectedAlbums = topLevelAlbums
            .mapNotNull { album -> viewModel.completeAlbumForRename(album) }
        if (selectedAlbums.size != topLevelAlbums.size) {
            requireContext().showMessage("Wait for Library to finish loading")
            return
        }
        val sourceItems = selectedAlbums.flatMap { it.mediaItems }.distinctBy { it.id }
        if (sourceItems.isEmpty()) {
            requireContext().showMessage("The selected albums have no media to transfer")
            return
        }
        selection.clear()
        moveMediaViewModel.moveOrigin = MoveOrigin.Library
        // The sheet is created synchronously with showNow before the move starts, so
        // hasOtherDestinationSheet already finds it and this fragment leaves the move events to
        // the sheet.
        AlbumsDestinationSheet().showNow(requireActivity().supportFragmentManager, "albums_destination_sheet")
        moveMediaViewModel.startMove(sourceItems, copy)
    }

    /**
     * Any open create-move dialog counts. The destination sheet counts only when this fragment is
     * not itself inside that sheet.
     */
    private fun hasOtherDestinationSheet(): Boolean {
        val manager = requireActivity().supportFragmentManager
        if (manager.findFragmentByTag("create_move_album") != null) return true
        if (parentFragment is AlbumsDestinationSheet) return false
        return manager.findFragmentByTag("albums_destination_sheet") != null
    }

    /**
     * Metadata actions are handled asynchronously and end here, with selection and badges
     * refreshed only if the view still exists. Every other id is dispatched below.
     */
    fun onSelectionAction(id: Int) {
        if (AlbumSelectionActions.metadataAsync(requireContext(), id, selection.keys) {
                if (view != null && isAdded) {
                    selection.clear()
                    adapter.refreshBadges()
                }
            }) return
        when (id) {
            R.id.actionSetAlbumCover -> AlbumSelectionActions.cover(this, selectedAlbums())
            // Albums nested in another selected album are skipped. Nothing runs while any album is
            // incomplete or none remains, and the selection is cleared only when the duplicate
            // flow starts.
            R.id.btnFindDuplicates -> {
                val albums = selectedAlbums()
                // Skip albums that lie inside another selected album's folder.
                val removable = albums.filterNot { album ->
                    albums.any { it != album && (album.folderPath?.startsWith("${it.folderPath.orEmpty().trimEnd(*charArrayOf())}/") == true) }
                }
                val complete = removable.mapNotNull(viewModel::completeAlbumForRename)
                if (complete.isEmpty() || complete.size != removable.size) {
                    requireContext().showMessage("Wait for Library to finish loading")
                    return
                }
                if (AlbumSelectionActions.duplicates(this, complete)) selection.clear()
            }
            R.id.actionSelectAll -> selectAllAlbums()
            // The albums are read before the selection is cleared, because selectedAlbums depends
            // on the selection.
            R.id.actionRename -> {
                val albums = selectedAlbums()
                selection.clear()
                SelectionActions.renameAlbums(this, albums) {}
            }

            // Hide and exclude share one path, and the flag passed tells them apart. Concealed
            // items are also removed from the view model, so the grid updates without a rescan.
            R.id.actionHide, R.id.actionExclude -> {
                val albums = selectedAlbums()
                val complete = albums.mapNotNull(viewModel::completeAlbumForRename)
                if (complete.size != albums.size) {
                    requireContext().showMessage("Wait for albums to finish loading")
                    return
                }
                val mediaItems = complete.flatMap { it.mediaItems }.distinctBy { it.id }
                if (mediaItems.isEmpty()) return
                SelectionActions.conceal(
                    requireContext(),
                    mediaItems,
                    id == R.id.actionHide
                )
                selection.clear()
                viewModel.removeMediaItems(mediaItems)
            }

            // Nested albums are dropped as for duplicates, and the confirm dialog receives both
            // the media and the albums. Unlike hide, an empty media list still reaches the
            // confirmation.
            R.id.actionDelete -> {
                val albums = selectedAlbums()
                // Skip albums that lie inside another selected album's folder.
                val removable = albums.filterNot { album ->
                    albums.any { it != album && (album.folderPath?.startsWith("${it.folderPath.orEmpty().trimEnd(*charArrayOf())}/") == true) }
                }
                val complete = removable.mapNotNull(viewModel::completeAlbumForRename)
                if (complete.size != removable.size) {
                    requireContext().showMessage("Wait for Library to finish loading")
                    return
                }
                val mediaItems = complete.flatMap { it.mediaItems }.distinctBy { it.id }
                RecycleSelectionController.confirm(this, mediaItems, complete)
                selection.clear()
            }

            // Items are de-duplicated by URI, and the album folder paths are attached as an extra
            // for the quick-share flow.
            R.id.actionShare -> {
                val albums = selectedAlbums()
                val complete = albums.mapNotNull(viewModel::completeAlbumForRename)
                if (complete.size != albums.size) {
                    requireContext().showMessage("Wait for Library to finish loading")
                    return
                }
                val mediaItems = complete.flatMap { it.mediaItems }.distinctBy { it.uri }
                if (mediaItems.isEmpty()) return requireContext().showMessage("The selected albums are empty")
                requireActivity().startActivity(
                    MediaSharing.quickShareIntent(
                        requireContext(),
                        MediaSharing.intent(requireContext(), mediaItems).putStringArrayListExtra(
                            "quick.albumPaths",
                            ArrayList(QuickSend.albumPaths(mediaItems, complete.mapNotNull { it.folderPath }))
                        )
                    )
                )
                selection.clear()
            }

            R.id.actionMove -> transferSelectedAlbums(false)
            R.id.btnCopy -> transferSelectedAlbums(true)
            R.id.btnDetails -> AlbumSelectionActions.details(this, selectedAlbums())
            // Does nothing unless exactly one album with a folder path is selected.
            R.id.actionShareForViewing -> selectedAlbums().singleOrNull()?.folderPath?.let {
                AndroidFolderViewing.manage(requireContext(), it)
            }
        }
    }

    /**
     * In move mode a create-and-move dialog opens once, guarded by its tag, and the picker closes.
     * Otherwise a name dialog leads to the folder picker.
     */
    private fun showCreateAlbumDialog() {
        if (moveMediaViewModel.moveMode.value == true) {
            val fm = requireActivity().supportFragmentManager
            if (fm.findFragmentByTag("create_move_album") == null) {
                CreateMoveAlbumDialog().show(fm, "create_move_album")
                closeDestinationPicker()
            }
            return
        }
        val builder = MaterialAlertDialogBuilder(requireContext())
        val input = AlbumNameInput(builder.context)
        val dialog = builder
            .setTitle(R.string.create_album)
            .setMessage(R.string.create_album_location_hint)
            .setView(input.view)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.choose_location, null)
            .create()
        dialog.setOnShowListener {
            input.focusOnShow(dialog.window)
            // The positive button is wired after showing, so an invalid name keeps the dialog open
            // instead of letting the default handler dismiss it.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val name = input.validatedName() ?: return@setOnClickListener
                createAlbumViewModel.setPendingName(name)
                dialog.dismiss()
                // Opens the tree picker at an initial location on the external storage documents
                // provider.
                createAlbumFolderPicker.launch(
                    DocumentsContract.buildDocumentUri(
                        "com.android.externalstorage.documents",
                        "primary:Pictures"
                    )
                )
            }
        }
        dialog.show()
    }

    /**
     * With a choice host, tiles always show selection controls and the host owns change handling.
     * Otherwise each change refreshes the drawer count and tile controls.
     */
    private fun setUpTracker() {
        adapter.selection = selection
        choiceHost?.let {
            adapter.alwaysShowSelection = true
            return
        }
        selection.setOnChanged { selectionDrawer.update(selection.size()); adapter.refreshSelectionControls() }
    }

    private fun setListeners() {
        updateFolderPickerButton()
        binding.btnCreateAlbum.setOnClickListener {
            showCreateAlbumDialog()
        }
        binding.btnSystemFolderPicker.setOnClickListener { launchSystemFolderPicker() }
        binding.btnMenu.setOnClickListener {
            LibraryDebugLog.mark(requireContext(), "albums.menu.press")
            activity?.let { SettingsOffCanvas.newInstance(SettingsSortTarget.ALBUMS).show(it.supportFragmentManager, "settings") }
        }
        binding.btnSearch.setOnClickListener { toggleHeaderSearch() }
        // Pull-to-refresh only starts while the album grid is scrolled to the top.
        binding.swipeRefresh.setOnChildScrollUpCallback { _, _ ->
            sharedCollection?.state?.canScrollBackward == true
        }
        // A pull reloads media items. The spinner stays until onRefreshLoadingChanged sees loading
        // end.
        binding.swipeRefresh.setOnRefreshListener {
            manuallyRefreshing = true
            LibraryDebugLog.mark(requireContext(), "albums.refresh.gesture")
            viewModel.refreshMediaItems()
        }

        // The library shortcut appears only on the plain browsing screen.
        binding.btnHeaderLibrary.visibility = if (!sourcePickerMode && !moveModeActive && choiceHost == null && parentFragment !is AlbumsDestinationSheet) View.VISIBLE else View.GONE
        binding.btnHeaderLibrary.setOnClickListener { setListenersLibraryNav(it) }
        binding.layoutHeaderMusic.visibility = View.GONE
        binding.layoutHeaderPhotos.setOnClickListener { setListenersPhotoType(it) }
        binding.layoutHeaderVideos.setOnClickListener { setListenersVideoType(it) }

        adapter.onAlbumClick = { album, view -> setListenersAlbumClick(album, view) }
    }

    /**
     * Collapsing the field also clears its query text.
     */
    private fun toggleHeaderSearch() {
        searchExpanded = !searchExpanded
        if (!searchExpanded) {
            headerSearch.query = ""
        }
        renderSearchHeader(showKeyboard = searchExpanded)
    }

    // Selects every album currently listed by the adapter.
    private fun selectAllAlbums() {
        selection.selectAll(adapter.albums.map { MediaSortUtil.getAlbumKey(it) })
    }

    /**
     * Listens on the activity's fragment manager, tied to the view lifecycle, for sort, view-type
     * and preview-count changes from the settings panel.
     */
    private fun setSortingListener() {
        // Sort changed from the settings off-canvas to a new sorting -> update its observable sorting mode
        requireActivity().supportFragmentManager.setFragmentResultListener(
            "settingsOffCanvasSortChanged",
            viewLifecycleOwner
        ) { _, args ->
            val target = args.getString("sortTarget")
            // Only sort changes aimed at albums re-sort this list.
            if (target == "ALBUMS") {
                val newMode = SettingsSharedPrefs.getSortMode(
                    SettingsSortTarget.ALBUMS,
                    requireContext()
                )
                viewModel.applyAlbumSort(newMode)
            }
        }
        requireActivity().supportFragmentManager.setFragmentResultListener(
            "settingsOffCanvasViewTypeChanged",
            viewLifecycleOwner
        ) { _, _ ->
            updateSharedGeometry()
            updateSharedTitle()
        }
        requireActivity().supportFragmentManager.setFragmentResultListener(
            "settingsOffCanvasPreviewCountChanged",
            viewLifecycleOwner
        ) { _, _ ->
            adapter.refreshPreviewCount()
            updateSharedGeometry()
        }
    }

    /**
     * Under limited or missing access, pending searches stop and the cached first screen is
     * invalidated. Under full access, the index is refreshed only after the bootstrap read.
     */
    override fun onResume() {
        super.onResume()
        val limitedBeforeRefresh = requireContext().hasLimitedVisualMediaAccess()
        if (!requireContext().hasVisualMediaAccess() || limitedBeforeRefresh) {
            searchHelper.cancel()
            startup?.invalidateAccess()
        }
        if (!limitedBeforeRefresh && requireContext().hasVisualMediaAccess()) {
            if (albumBootstrapRead && !transferAlbumPicker) {
                viewModel.refreshVisualMediaAccess()
            }
        } else {
            // A destination sheet without full access drops its cached list, so no stale folders
            // stay selectable.
            if (transferAlbumPicker) {
                destinationAlbumsFromCache = false
                showAlbumSnapshot(emptyList())
            }
            viewModel.refreshVisualMediaAccess(limitedBeforeRefresh)
        }
        binding.btnMediaAccess.visibility =
            if (requireContext().hasLimitedVisualMediaAccess()) View.VISIBLE else View.GONE
        binding.btnMediaAccess.setOnClickListener { requestAlbumMediaAccess() }
        adapter.refreshBadges()
        browsingSelectedAlbum = false
        // Re-invokes the change handler so the selection drawer matches a selection that may have
        // changed while paused.
        selection.onChanged?.invoke()
    }

    /**
     * Records the scroll position before the collection closes, then releases view-bound state.
     * Without a choice host, the drawer is dismissed and the selection is cleared, unless an album
     * was opened with a selection active.
     */
    override fun onDestroyView() {
        priorityHeader = null
        sharedAlbums = emptyList()
        binding.appBar.removeOnOffsetChangedListener(sharedTitleOffset)
        sharedCollection?.let { collection ->
            // Save the collection's scroll position before closing it.
            loopPasses = collection.passes
            sharedIndex = collection.state.firstVisibleItemIndex
            sharedOffset = collection.state.firstVisibleItemScrollOffset
            collection.close()
        }
        sharedCollection = null
        startup = null
        pendingReturnFolder = null
        adapter.releaseNativeAds()
        headerCountsJob?.cancel()
        duplicateScopeJob?.cancel()
        duplicateScopeAlbums = null
        duplicateScope.invalidate()
        alphabetStrip = null
        searchHelper.cancel()
        if (choiceHost == null) {
            selection.onChanged = null
            selectionDrawer.dismiss()
            if (!browsingSelectedAlbum) {
                selection.clear()
            }
        }
        super.onDestroyView()
    }

    /**
     * Wires create-album results, move mode and move events, and library loading. The destination
     * sheet skips the media-items observer.
     */
    private fun setObservers() {
        createAlbumViewModel.busy.observe(viewLifecycleOwner) { busy ->
            binding.btnCreateAlbum.isEnabled = !busy
        }
        // Each result is consumed once. In move mode a newly created album becomes the move
        // destination through createdPath.
        createAlbumViewModel.result.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandled()?.fold(
                onSuccess = { albumName ->
                    DuplicateScanCompletion.success(getString(R.string.album_created, albumName))
                    if (moveModeActive) {
                        createAlbumViewModel.createdPath?.let { path ->
                            startMoveToAlbum(Album(albumName, 0L, emptyList(), path))
                        }
                    }
                    headerSearch.query = ""
                    viewModel.refreshAlbumMetadata()
                },
                onFailure = { error ->
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle(R.string.create_album)
                        .setMessage(error.message ?: getString(R.string.create_album_failed))
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                }
            )
        }
        // Cancelling returns RESULT_CANCELED when this screen was launched as a picker activity.
        // Otherwise only the destination view closes.
        binding.btnCancelMove.setOnClickListener {
            moveMediaViewModel.cancelMove()
            if (sourcePickerMode || requireActivity().intent.getBooleanExtra("app.iso.gk.MOVE_PICKER", false)) {
                requireActivity().setResult(Activity.RESULT_CANCELED); requireActivity().finish()
            } else closeDestinationPicker()
        }
        // Ignored while another destination UI owns the move. Entering move mode clears the
        // media-type filter and scrolls to the top.
        moveMediaViewModel.moveMode.observe(viewLifecycleOwner) { moveActive ->
            if (choiceHost != null || hasOtherDestinationSheet()) {
                return@observe
            }
            moveModeActive = moveActive
            updateFolderPickerButton()
            binding.btnCancelMove.visibility = if (moveActive || fullAlbumPicker) View.VISIBLE else View.GONE
            if (moveActive) {
                albumMediaType = 0
                renderSearchHeader()
                submitFilteredAlbums()
                sharedCollection?.resetToTop()
            }
            updateAlbumsTitle()
        }
        moveMediaViewModel.moveEvent.observe(viewLifecycleOwner) { event ->
            handleMoveEvent(event)
        }
        if (!transferAlbumPicker) {
            viewModel.mediaItems.observe(viewLifecycleOwner) { items -> onMediaItemsLoaded(items) }
        }
        viewModel.albums.observe(viewLifecycleOwner) { albums -> onAlbumsSubmitted(albums) }
        viewModel.isLoadingMediaItemsMLD.observe(viewLifecycleOwner) { loading -> onRefreshLoadingChanged(loading) }
        viewModel.isLoadingAlbumsMLD.observe(viewLifecycleOwner) { loading -> onLoadingChanged(loading) }
    }

    private fun setListenersLibraryNav(view: android.view.View) { view.findNavController().navigate(R.id.libraryFragment) }

    private fun setListenersPhotoType(view: android.view.View) {
        toggleAlbumMediaType(1)
    }

    private fun setListenersVideoType(view: android.view.View) {
        toggleAlbumMediaType(3)
    }

    /**
     * Handles a tile tap. Cloud tiles open the remote browser, a host receives the choice, source
     * mode returns the path, and move mode starts a move. Otherwise the album detail screen opens.
     */
    private fun setListenersAlbumClick(album: Album, v: android.view.View) {
        // Shared cloud tiles open in the remote folder browser instead of the local flow.
        if (album.folderPath?.startsWith("jg-cloud/") == true) {
            val cloudAlbum = sharedAlbums.find { it.key == album.folderPath }
            if (cloudAlbum != null) {
                RemoteFolderBrowser(this, cloudAlbum.peer).show(cloudAlbum.root)
            }
            return
        }
        choiceHost?.let { host -> host.chooseAlbum(album); return }
        browsingSelectedAlbum = selection.hasSelection() && !sourcePickerMode && moveMediaViewModel.moveMode.value != true
        LibraryDebugLog.mark(requireContext(), "albums.album.press", "name=${album.name} count=${album.mediaCount} move=${moveMediaViewModel.moveMode.value == true}")
        if (sourcePickerMode) {
            album.folderPath?.let { returnSource(it) }
            return
        }
        if (moveMediaViewModel.moveMode.value == true) {
            // Cached destinations are checked on disk, because the cache may list folders that no
            // longer exist.
            if (destinationAlbumsFromCache && album.folderPath?.let { File(it).isDirectory } != true) {
                requireContext().showMessage("That folder is unavailable. Choose another folder.")
                return
            }
            startMoveToAlbum(album)
            return
        }
        if (parentFragment is AlbumsDestinationSheet) { requireContext().showMessage("Your selection is unavailable. Go back and select the files again."); return }
        // Albums without a folder path are identified by their name.
        val key = album.folderPath ?: album.name
        val args = Bundle().apply {
            putString("albumNameKey", album.name)
            putString("albumFolderKey", key)
        }
        v.findNavController().navigate(R.id.action_albumsFragment_to_albumInfoFragment, args)
    }

    /**
     * Ignored when another destination UI owns the move. Each event is read once through
     * contentIfNotHandled.
     */
    private fun handleMoveEvent(event: SingleEvent<MoveMediaEvent>) {
        if (choiceHost != null || hasOtherDestinationSheet()) return
        when (val event = event.contentIfNotHandled ?: return) {
            is MoveMediaEvent.Queued -> {
                val action = if (moveMediaViewModel.copyOnly) {
                    "Copy"
                } else {
                    "Move"
                }
                requireContext().showMessage("$action queued • ${event.batches} batches remaining")
                // When opened as a move picker, hand the queued request back to the caller.
                if (requireActivity().intent.getBooleanExtra("app.iso.gk.MOVE_PICKER", false)) {
                    requireActivity().setResult(
                        Activity.RESULT_OK,
                        Intent()
                            .putExtra("move_queue_request_id", event.requestId)
                            .putExtra("app.iso.gk.COPY_MODE", moveMediaViewModel.copyOnly)
                    )
                    requireActivity().finish()
                } else {
                    closeDestinationPicker()
                }
            }
            is MoveMediaEvent.Started -> {
                val message = if (event.total == 1) {
                    getString(R.string.moving_single_to_album, event.albumName)
                } else {
                    getString(R.string.moving_to_album, event.total, event.albumName)
                }
                requireContext().showMessage(message)
            }
            is MoveMediaEvent.AlreadyInDestination -> closeDestinationPicker()
            is MoveMediaEvent.Complete -> {
                navigateToMoveOrigin()
            }
            MoveMediaEvent.Canceled -> {
                val message = if (moveMediaViewModel.copyOnly) {
                    "Copy canceled"
                } else {
                    getString(R.string.move_canceled)
                }
                requireContext().showMessage(message)
            }
            MoveMediaEvent.Error -> {
                val message = if (moveMediaViewModel.copyOnly) {
                    "Could not copy the selected media. Check folder access and available storage."
                } else {
                    getString(R.string.move_error)
                }
                requireContext().showMessage(message)
            }
        }
    }

    /**
     * Header counts and album grouping both start from the same loaded items.
     */
    private fun onMediaItemsLoaded(items: List<MediaItemObj>) {
        LibraryDebugLog.mark(requireContext(), "albums.media.observe", "items=${items.size}")
        updateHeaderMediaCounts(items)
        viewModel.loadAlbums(items)
    }

    /**
     * An empty list never replaces a cached destination list. Any non-empty list, or any list when
     * no cache is shown, replaces it and clears the cache flag.
     */
    private fun onAlbumsSubmitted(albums: List<Album>) {
        LibraryDebugLog.mark(requireContext(), "albums.ui.submit", "albums=${albums.size}")
        if (albums.isNotEmpty() || !destinationAlbumsFromCache) {
            destinationAlbumsFromCache = false
            showAlbumSnapshot(albums)
        }
    }

    private fun onRefreshLoadingChanged(loading: Boolean?) {
        // A finished load ends a manual pull-to-refresh.
        if (loading == false) {
            manuallyRefreshing = false
        }
        updateEmptyState()
    }

    private fun onLoadingChanged(@Suppress("UNUSED_PARAMETER") loading: Boolean?) {
        updateEmptyState()
    }

    /**
     * Pickers keep every album. The browsing screen hides albums rejected by audio visibility or
     * outside the active profile scope. The destination sheet's header counts sum over the
     * unfiltered list.
     */
    private fun showAlbumSnapshot(albums: List<Album>) {
        val scope = GalleryProfiles.scope(requireContext())
        allAlbums =
            if (fullAlbumPicker) {
                albums
            } else {
                albums.filter { AlbumsAudioVisibility.show(it) && GalleryProfiles.allows(scope, it.folderPath) }
            }
        albumCount = allAlbums?.size ?: 0
        if (transferAlbumPicker) {
            binding.layoutHeaderMusic.visibility = View.GONE
            binding.layoutHeaderPhotos.setHeaderMediaCount(
                binding.txtHeaderPhotoCount,
                albums.sumOf { it.photoCount }
            )
            binding.layoutHeaderVideos.setHeaderMediaCount(
                binding.txtHeaderVideoCount,
                albums.sumOf { it.videoCount }
            )
        }
        updateAlbumsTitle()
        submitFilteredAlbums()
    }

    /**
     * Tapping the active type again turns the filter off. For example, photos on (1) tapped again
     * becomes 0.
     */
    private fun toggleAlbumMediaType(mediaType: Int) {
        // Choosing the active type again clears the media type filter.
        albumMediaType =
            if (albumMediaType == mediaType) 0 else mediaType
        submitFilteredAlbums()
    }

    /**
     * With a selection, duplicates are searched within the selected albums. Otherwise the filtered
     * list and cached media are turned into a distinct item list on a background thread and then
     * opened. Without both of them, the scope opens directly.
     */
    private fun openSearchDuplicates() {
        if (selection.hasSelection()) {
            onSelectionAction(R.id.btnFindDuplicates)
            return
        }
        if (duplicateScopeJob?.isActive == true) return
        // Search text, letters, filter flag and media type are captured now, so the scope reflects
        // the filters at the moment of the tap.
        val fastAlbums = duplicateScopeAlbums
        val caches = viewModel.mediaItems.value
        val title = getString(R.string.albums)
        val queryAtRequest = searchQuery
        val alphabetAtRequest = alphabet.selected
        val filterAtRequest = hasSearchFilter
        val mediaTypeAtRequest = albumMediaType
        if (fastAlbums != null && caches != null) {
            val owner = viewLifecycleOwner
            duplicateScopeJob = owner.lifecycleScope.launch {
                val distinct = withContext(Dispatchers.Default) {
                    searchDuplicateItems(fastAlbums, caches, mediaTypeAtRequest)
                }
                // The result is dropped when the screen is no longer resumed.
                if (!viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@launch
                // The media changed meanwhile, so the computed items are stale.
                if (viewModel.mediaItems.value !== caches) {
                    duplicateScope.open(
                        this@AlbumsFragment,
                        title,
                        queryAtRequest,
                        alphabetAtRequest,
                        filterAtRequest
                    )
                    return@launch
                }
                // The published items are invalidated after opening, so a later request cannot
                // reuse them.
                duplicateScope.publishDistinct(distinct)
                try {
                    duplicateScope.open(
                        this@AlbumsFragment,
                        title,
                        queryAtRequest,
                        alphabetAtRequest,
                        filterAtRequest
                    )
                } finally {
                    duplicateScope.invalidate()
                }
            }
            return
        }
        duplicateScope.open(
            this,
            title,
            queryAtRequest,
            alphabetAtRequest,
            filterAtRequest
        )
    }

    /**
     * Restarts filtering from allAlbums. Any pending duplicate computation is cancelled, because
     * its list no longer matches.
     */
    private fun submitFilteredAlbums() {
        duplicateScopeJob?.cancel()
        duplicateScopeAlbums = null
        AlbumMediaFilterButtons.renderButtons(
            binding.layoutHeaderPhotos,
            binding.layoutHeaderVideos,
            albumMediaType
        )
        val source = allAlbums
        val mediaType = albumMediaType
        val alphabetAtRequest = alphabet.selected
        // Without a media type or letter, no predicate is passed, so only the text query filters.
        val predicate =
            if (mediaType != 0 || alphabetAtRequest.isNotEmpty()) {
                { album: Album ->
                    AlbumMediaFilter.matches(
                        mediaType,
                        album.photoCount,
                        album.videoCount
                    ) && AlphabetSearchFilter.matches(album.name, alphabetAtRequest)
                }
            } else {
                null
            }
        searchHelper.search(
            source.orEmpty(),
            searchQuery,
            predicate
        ) { filtered ->
            if (view == null) return@search
            duplicateScopeAlbums = filtered
            displayedAlbumCount = filtered.size
            updateAlbumsTitle()
            val snapshot = startup
            // The snapshot is told whether the catalog is still loading and whether the list is
            // unfiltered. A false return means it took over rendering, and the rest is skipped.
            if (snapshot != null && !snapshot.submit(
                    filtered,
                    !viewModel.visualCatalogReady() ||
                        viewModel.isLoadingAlbumsMLD.value != false ||
                        viewModel.isLoadingMediaItemsMLD.value == true,
                    !hasSearchFilter &&
                        albumMediaType == 0
                )
            ) {
                return@search
            }
            // The empty state is checked once now and again after the next layout, when the
            // adapter count is settled.
            binding.root.post {
                if (view != null) {
                    updateEmptyState()
                    LibraryDebugLog.mark(
                        requireContext(),
                        "albums.ui.ready",
                        "albums=${adapter.itemCount}"
                    )
                }
            }
            updateEmptyState()
        }
    }

    /**
     * The no-data view appears only when nothing is displayed and neither albums nor media are
     * loading. The spinner combines manual refresh with loading.
     */
    private fun updateEmptyState() {
        val empty = displayedAlbumCount == 0
        val albumsLoading = viewModel.isLoadingAlbumsMLD.value == true
        val mediaLoading = viewModel.isLoadingMediaItemsMLD.value == true
        val visualLoading = albumsLoading || mediaLoading
        binding.layoutNoData.root.isVisible = empty && !visualLoading
        binding.swipeRefresh.isRefreshing = showPullRefreshIndicator(
            manuallyRefreshing,
            visualLoading
        )
    }

    /**
     * The system folder button shows in source, move or host modes. Picker grids also get column
     * controls on the cancel button.
     */
    private fun updateFolderPickerButton() {
        val visible = if (
            sourcePickerMode || moveModeActive || choiceHost != null
        ) {
            View.VISIBLE
        } else {
            View.GONE
        }
        if (pickerGrid) {
            binding.btnCancelMove.showPickerColumnControls(PinchSharedAlbums(this))
        }
        binding.btnSystemFolderPicker.visibility = visible
        binding.btnCreateAlbum.visibility = View.VISIBLE
    }

    private fun onSharedTitleOffset(layout: AppBarLayout, verticalOffset: Int) {
        updateSharedTitle()
    }

    /**
     * While the collection exists, the title passes through updateSharedTitle so a path heading
     * can still replace it.
     */
    private fun setOverviewTitle(title: CharSequence) {
        overviewTitle = title
        if (sharedCollection != null) updateSharedTitle() else binding.collapsingToolbar.title = title
    }

    /**
     * Search results come first, then host and source-picker titles, then move or plain titles.
     * With 40 albums and a photo filter leaving 25, the plain title shows the albums string
     * followed by 25.
     */
    private fun updateAlbumsTitle() {
        val title = when {
            hasSearchFilter -> getString(R.string.search_results_count, formatCount(displayedAlbumCount))
            choiceHost != null -> "Choose albums · ${formatCount(albumCount)}"
            sourcePickerMode -> {
                if (requireActivity() is DuplicateFolderPickerActivity) "Select folder"
                else if (requireActivity().intent.getBooleanExtra("app.iso.gk.DESTINATION_PICKER", false)) "Choose destination folder"
                else "Choose source folder"
            }
            else -> {
                val screenTitleRes = when {
                    !moveModeActive -> R.string.albums
                    moveMediaViewModel.copyOnly -> R.string.copy_to_album
                    else -> R.string.move_to_album
                }
                val titleWithCount = when {
                    moveModeActive && moveMediaViewModel.copyOnly ->
                        "Copy ${moveMediaViewModel.selectedItemCount} selected items to album"
                    moveModeActive -> getString(R.string.move_selected_count, moveMediaViewModel.selectedItemCount)
                    else -> "${getString(screenTitleRes)} ${formatCount(if (albumMediaType == 0) albumCount else displayedAlbumCount)}"
                }
                titleWithCount
            }
        }
        setOverviewTitle(title)
    }

    /**
     * Uses the default locale's grouping, so 12345 reads "12,345" in English.
     */
    private fun formatCount(count: Int): String = NumberFormat.getIntegerInstance().format(count)

    /**
     * Counting runs on the default dispatcher. The previous job is cancelled so an older count
     * cannot overwrite a newer one.
     */
    private fun updateHeaderMediaCounts(items: List<MediaItemObj>) {
        val context = requireContext().applicationContext
        val isDestinationMode = sourcePickerMode || moveModeActive || choiceHost != null ||
            parentFragment is AlbumsDestinationSheet
        headerCountsJob?.cancel()
        headerCountsJob = viewLifecycleOwner.lifecycleScope.launch {
            val counts = withContext(Dispatchers.Default) {
                countMedia(isDestinationMode, context, items)
            }
            binding.layoutHeaderMusic.visibility = View.GONE
            setHeaderMediaCount(binding.layoutHeaderPhotos, binding.txtHeaderPhotoCount, counts.photos)
            setHeaderMediaCount(binding.layoutHeaderVideos, binding.txtHeaderVideoCount, counts.videos)
        }
    }

    /**
     * Logs the chosen destination and hands the album to the move view model, whose events arrive
     * in handleMoveEvent.
     */
    private fun startMoveToAlbum(album: Album) {
        val context = requireContext()
        LibraryDebugLog.mark(
            context,
            "move.destination.press",
            "album=${album.name} path=${album.folderPath} count=${album.mediaCount}"
        )
        moveMediaViewModel.moveToAlbum(album)
    }

    /**
     * A move-picker activity returns the moved ids and finishes. Otherwise the destination picker
     * closes.
     */
    private fun navigateToMoveOrigin() {
        val movePickerMode = requireActivity().intent.getBooleanExtra(
            "app.iso.gk.MOVE_PICKER",
            false
        )
        if (movePickerMode) {
            requireActivity().setResult(
                Activity.RESULT_OK,
                Intent().putExtra(
                    "app.iso.gk.MOVED_IDS",
                    moveMediaViewModel.completedMoveIds.toLongArray()
                )
            )
            requireActivity().finish()
            return
        }

        closeDestinationPicker()
    }

    /**
     * Inside the destination sheet the sheet is dismissed. Otherwise this screen is popped from
     * navigation.
     */
    private fun closeDestinationPicker() {
        val sheet = parentFragment as? AlbumsDestinationSheet
        if (sheet != null) {
            sheet.dismiss()
            return
        }
        binding.root.findNavController().popBackStack()
    }
}
