package app.iso.gk.ui.mainnavigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import app.iso.gk.adapter.AlbumAdapter
import app.iso.gk.databinding.LayoutAlbumsBinding
import app.iso.gk.main.App
import app.iso.gk.model.Album
import app.iso.gk.sync.CloudAlbum
import app.iso.gk.ui.custom.SharedBrowserEmptyState
import app.iso.gk.ui.custom.SharedHeaderSearch
import app.iso.gk.ui.edit.AlbumsDestinationSheet
import app.iso.gk.ui.offcanvas.AlbumChoiceHost
import app.iso.gk.utils.AlphabetSearchFilter
import app.iso.gk.utils.AlphabetSearchStrip
import app.iso.gk.utils.FileAccessPrompt
import app.iso.gk.utils.FirstScreenSnapshot
import app.iso.gk.utils.GallerySelection
import app.iso.gk.utils.LibraryViewType
import app.iso.gk.utils.PriorityHeader
import app.iso.gk.utils.SearchDuplicateScope
import app.iso.gk.utils.StorageTreePath
import app.iso.gk.utils.SystemMoveDraft
import app.iso.gk.utils.showMessage
import app.iso.gk.viewmodel.CreateAlbumViewModel
import app.iso.gk.viewmodel.LibraryViewModel
import app.iso.gk.viewmodel.MoveMediaViewModel
import com.google.android.material.appbar.AppBarLayout
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AlbumsFragment : Fragment() {

    companion object {
        const val RETURN_FOLDER_KEY = "albums.returnFolder"
        private const val SYSTEM_MOVE_DRAFT_KEY = "albums.systemMoveDraft"
    }

    internal var systemMoveDraft: String? = null
    private var systemPickerPreparing = false
    private lateinit var binding: LayoutAlbumsBinding
    private var sharedOffset = 0
    private var sharedCollection: SharedAndroidBrowseCollection? = null
    private var sharedIndex = 0
    private var albumBootstrapRead = false
    private var albumCount = 0
    private var albumMediaType = 0
    private var alphabetStrip: AlphabetSearchStrip? = null
    private var browsingSelectedAlbum = false
    private var destinationAlbumsFromCache = false
    private var displayedAlbumCount = 0
    private var duplicateScopeAlbums: List<Album>? = null
    private var duplicateScopeJob: Job? = null
    private var emptyState: SharedBrowserEmptyState? = null
    private var headerCountsJob: Job? = null
    private var headerSearch: SharedHeaderSearch? = null
    private var manuallyRefreshing = false
    private var moveModeActive = false
    private var overviewTitle: CharSequence? = null
    private var pendingReturnFolder: String? = null
    private var pickerGrid = false
    private var priorityHeader: PriorityHeader? = null
    private var requestedMediaAccess = false
    private var searchExpanded = false
    private var startup: FirstScreenSnapshot<Album>? = null
    private val viewModel: LibraryViewModel by lazy {
        (requireActivity().application as App).libraryViewModel
    }
    private val moveMediaViewModel: MoveMediaViewModel by activityViewModels()
    private val createAlbumViewModel: CreateAlbumViewModel by viewModels()
    private val sourceFolderPicker = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        val draft = systemMoveDraft
        // No saved draft means a plain folder pick for a host, a source result or a move.
        if (draft == null) {
            useSystemFolder(uri)
        } else {
            // A saved system selection is waiting for its destination folder
            val appContext = requireContext().applicationContext
            // The application context is captured so completing the draft does not depend on this
            // fragment's context.
            lifecycleScope.launch {
                completeSystemDraftPick(uri, appContext, draft)
            }
        }
    }
    private val createAlbumFolderPicker = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { createAlbumViewModel.create(it) }
    private val choiceHost: AlbumChoiceHost? get() = parentFragment as? AlbumChoiceHost
    internal var sharedAlbums: List<CloudAlbum> = emptyList()
    private var localPage = emptyList<Album>()
    private var allAlbums = emptyList<Album>()
    private val duplicateScope = SearchDuplicateScope()
    private val adapter by lazy { AlbumAdapter(requireContext(), choiceHost == null, true) }
    private val searchHelper by lazy { searchHelperDelegate() }
    private val localSelection = GallerySelection()
    private val alphabet = AlphabetSearchFilter()
    private var searchQuery = ""
    private val mediaAccessLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { mediaAccessLauncherResult(it) }
    private var pickerColumns = 3
    private var pickerLayout = LibraryViewType.GRID
    private var loopPasses = 1
    private val selectionDrawer by lazy { selectionDrawerDelegate() }
    private val sharedTitleOffset = AppBarLayout.OnOffsetChangedListener { layout, i ->
        sharedTitleOffsetChanged(layout, i)
    }

    fun refreshAlbumChoices() {
        adapter.refreshSelectionControls()
    }

    fun focusSystemFolderPicker() {
        binding.appBar.setExpanded(true, false)
        binding.btnSystemFolderPicker.apply {
            visibility = View.VISIBLE
            contentDescription = "Choose music folder from system files"
            isFocusableInTouchMode = true
            requestFocus()
            // Any running pulse is cancelled and the scale reset, so repeated calls always start
            // from normal size.
            animate().cancel()
            scaleX = 1f
            scaleY = 1f
            animate()
                .scaleX(1.18f)
                .scaleY(1.18f)
                .setDuration(250L)
                .withEndAction {
                    // The fragment's view can be gone after the first 250 ms, so the shrink back
                    // is skipped then.
                    if (view != null) animate().scaleX(1f).scaleY(1f).setDuration(250L).start()
                }
                .start()
            sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_FOCUSED)
        }
    }
    /**
     * True in every picker context, including a move started from the activity intent.
     */
    private val fullAlbumPicker get() = sourcePickerMode ||
        choiceHost != null ||
        parentFragment is AlbumsDestinationSheet ||
        moveMediaViewModel.moveMode.value == true ||
        requireActivity().intent.getBooleanExtra("app.iso.gk.MOVE_PICKER", false)
    /**
     * True only for a destination sheet that is neither a source pick nor serving a choice host.
     */
    private val transferAlbumPicker get() =
        if (parentFragment !is AlbumsDestinationSheet || sourcePickerMode || choiceHost != null) {
            false
        } else {
            true
        }
    private val sourcePickerMode get() =
        requireActivity().intent.getBooleanExtra("app.iso.gk.SOURCE_PICKER", false)

    /**
     * Hands the chosen folder back to the caller and closes this activity.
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

    private fun launchSystemFolderPicker() {
        // Blocks a second launch while a draft is being saved or while a saved draft still waits
        // for its destination folder.
        if (systemPickerPreparing || systemMoveDraft != null) return
        // Choosing a folder for a host or returning a source never carries media, so no move
        // selection is read.
        val selection = if (choiceHost != null || sourcePickerMode) null
            else moveMediaViewModel.systemPickerSelection()
        if (selection == null) {
            // A destination sheet needs a selection to move, so opening the picker without one
            // would have nothing to act on.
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
                // The selection is written to storage off the main thread before the picker opens,
                // so it survives while the system picker is in front.
                systemMoveDraft = withContext(Dispatchers.IO) {
                    saveSystemMoveDraft(appContext, selection)
                }
                sourceFolderPicker.launch(null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only non-null here if the save succeeded and the picker launch then threw; a
                // failed save never assigns the field, and the guard above keeps it null until
                // then.
                systemMoveDraft?.let { SystemMoveDraft.clear(appContext, it) }
                systemMoveDraft = null
                requireContext().showMessage(e.message ?: "Could not save your selection. Try again.")
            } finally {
                systemPickerPreparing = false
            }
        }
    }

    private fun useSystemFolder(uri: Uri?) {
        // The system picker returns null when the user backs out without choosing.
        if (uri == null) return
        val host = choiceHost
        val movePicker = host == null && !sourcePickerMode && moveMediaViewModel.moveMode.value == true
        val context = requireContext()
        runCatching {
            val documentId = DocumentsContract.getTreeDocumentId(uri)
            val path = StorageTreePath.resolve(context, uri.authority, documentId)
                ?: error("Choose a folder on this device or its SD card")
            var flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            // Write access is requested only when this fragment moves files itself; a choice host
            // only needs to read the folder.
            if (host == null) flags = flags or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            try {
                context.contentResolver.takePersistableUriPermission(uri, flags)
            } catch (e: SecurityException) {
                // A refused persistable grant is tolerated only for a move when broad file access
                // already covers the folder; otherwise the pick fails with the exception's
                // message.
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

}
