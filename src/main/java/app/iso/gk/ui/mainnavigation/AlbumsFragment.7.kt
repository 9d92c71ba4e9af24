package app.iso.gk.ui.mainnavigation

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import app.iso.gk.R
import app.iso.gk.databinding.LayoutAlbumsBinding
import app.iso.gk.model.Album
import app.iso.gk.sync.CloudAlbum
import app.iso.gk.sync.RemoteFolderBrowser
import app.iso.gk.ui.custom.SharedHeaderSearch
import app.iso.gk.ui.edit.AlbumsDestinationSheet
import app.iso.gk.utils.AlphabetSearchStrip
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.FirstScreenSnapshot
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.MediaSortUtil
import app.iso.gk.utils.PriorityHeader
import app.iso.gk.utils.SearchDuplicateScope
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.hasLimitedVisualMediaAccess
import app.iso.gk.utils.hasVisualMediaAccess
import app.iso.gk.utils.showMessage
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import kotlinx.coroutines.Job

// This file is one section of the albums screen fragment. It holds the list's
// tap handling, the sort and view listeners, the resume and teardown steps,
// and the observers that keep the screen in step with its view models.
// It uses these members, which are declared in the other sections:
//   val viewModel: LibraryViewModel
//   val moveMediaViewModel: MoveMediaViewModel
//   private val createAlbumViewModel: CreateAlbumViewModel
//   private val choiceHost: AlbumChoiceHost?
//   private val fullAlbumPicker: Boolean
//   private val transferAlbumPicker: Boolean
//   private val sourcePickerMode: Boolean
//   private fun returnSource(path: String, uri: Uri? = null)
//   private val adapter: AlbumAdapter
//   private val searchHelper: MediaSearchHelper<Album>
//   private val selection: GallerySelection
//   private fun requestAlbumMediaAccess()
//   private fun renderSearchHeader(showKeyboard: Boolean = false)
//   private fun updateSharedGeometry()
//   fun updateSharedTitle()
//   private val selectionDrawer: SelectionDrawerController
//   private fun hasOtherDestinationSheet(): Boolean
//   private fun handleMoveEvent(event: SingleEvent<MoveMediaEvent>)
//   private fun onMediaItemsChanged(items: List<MediaItemObj>)
//   private fun onAlbumsChanged(albums: List<Album>)
//   private fun onMediaLoadingChanged(loading: Boolean)
//   private fun onAlbumsLoadingChanged(loading: Boolean)
//   private fun showAlbumSnapshot(albums: List<Album>)
//   private fun toggleAlbumMediaType(type: Int)
//   private fun submitFilteredAlbums()
//   private fun updateFolderPickerButton()
//   private fun updateAlbumsTitle()
//   private fun startMoveToAlbum(album: Album)
//   private fun closeDestinationPicker()
class AlbumsFragment : Fragment() {
    private var albumMediaType = 0
    private var pendingReturnFolder: String? = null

    private lateinit var binding: LayoutAlbumsBinding
    private lateinit var headerSearch: SharedHeaderSearch
    private var searchExpanded = false
    private var moveModeActive = false
    private var destinationAlbumsFromCache = false
    private var albumBootstrapRead = false
    private var duplicateScopeAlbums: List<Album>? = null
    private var duplicateScopeJob: Job? = null
    private var headerCountsJob: Job? = null
    private var alphabetStrip: AlphabetSearchStrip? = null
    private var priorityHeader: PriorityHeader? = null
    private var sharedCollection: SharedAndroidBrowseCollection? = null
    private var sharedIndex = 0
    private var sharedOffset = 0
    private var loopPasses = 0
    private var startup: FirstScreenSnapshot<Album>? = null
    internal var sharedAlbums: List<CloudAlbum> = emptyList()
    private val duplicateScope = SearchDuplicateScope()
    /**
     * The listener is kept in a field so the same instance can be removed in onDestroyView.
     */
    private val sharedTitleOffset = AppBarLayout.OnOffsetChangedListener { _, _ -> updateSharedTitle() }

    private fun toggleHeaderSearch() {
        searchExpanded = !searchExpanded
        if (!searchExpanded) {
            // Collapsing the search clears the query, so a hidden filter does not keep narrowing
            // the list.
            headerSearch.setQuery("")
        }
        renderSearchHeader(showKeyboard = searchExpanded)
    }

    // Selects every album currently listed by the adapter.
    private fun selectAllAlbums() {
        selection.selectAll(adapter.albums.map { MediaSortUtil.getAlbumKey(it) })
    }

    private fun setSortingListener() {
        // Sort changed from the settings off-canvas to a new sorting -> update its observable sorting mode
        requireActivity().supportFragmentManager.setFragmentResultListener(
            "settingsOffCanvasSortChanged",
            viewLifecycleOwner
        ) { _, args ->
            val target = args.getString("sortTarget")
            // Only sort changes aimed at albums apply here. The new mode is read from settings,
            // not from the result bundle.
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

    override fun onResume() {
        super.onResume()
        // The limited-access state is read before refreshing, so the refresh can be told whether
        // the grant was partial when the screen came back.
        val limitedBeforeRefresh = requireContext().hasLimitedVisualMediaAccess()
        // Without full access, or with only partial access, a running search and the first-screen
        // snapshot may list items that can no longer be read, so both are dropped.
        if (!requireContext().hasVisualMediaAccess() || limitedBeforeRefresh) {
            searchHelper.cancel()
            startup?.invalidateAccess()
        }
        if (!limitedBeforeRefresh && requireContext().hasVisualMediaAccess()) {
            // With full access, a refresh runs only after the album bootstrap has been read, and
            // never in the transfer picker.
            if (albumBootstrapRead && !transferAlbumPicker) {
                viewModel.refreshVisualMediaAccess()
            }
        } else {
            if (transferAlbumPicker) {
                // The transfer picker stops trusting cached destinations and shows an empty list
                // until the refresh delivers albums that can actually be reached.
                destinationAlbumsFromCache = false
                showAlbumSnapshot(emptyList())
            }
            viewModel.refreshVisualMediaAccess(limitedBeforeRefresh)
        }
        // This checks access again after the refresh call rather than reusing the earlier value.
        binding.btnMediaAccess.visibility =
            if (requireContext().hasLimitedVisualMediaAccess()) View.VISIBLE else View.GONE
        binding.btnMediaAccess.setOnClickListener { requestAlbumMediaAccess() }
        adapter.refreshBadges()
        // This is reset on every return, so a selection is kept across a teardown only when that
        // teardown follows a tap into an album.
        browsingSelectedAlbum = false
        selection.onChanged?.invoke()
    }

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
        // A choice host owns its own flow, so the shared selection is left alone. Otherwise the
        // selection is cleared, unless the user opened an album while holding it.
        if (choiceHost == null) {
            selection.onChanged = null
            selectionDrawer.dismiss()
            if (!browsingSelectedAlbum) {
                selection.clear()
            }
        }
        super.onDestroyView()
    }

    private fun setObservers() {
        createAlbumViewModel.busy.observe(viewLifecycleOwner) { busy ->
            binding.btnCreateAlbum.isEnabled = !busy
        }
        createAlbumViewModel.result.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandled()?.fold(
                onSuccess = { albumName ->
                    DuplicateScanCompletion.success(getString(R.string.album_created, albumName))
                    if (moveModeActive) {
                        // A new album has no media yet, so it is built with a count of 0. If no
                        // path was recorded, the album is created but no move starts.
                        createAlbumViewModel.createdPath?.let { path ->
                            startMoveToAlbum(Album(albumName, 0L, emptyList(), path))
                        }
                    }
                    headerSearch.setQuery("")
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
        binding.btnCancelMove.setOnClickListener {
            moveMediaViewModel.cancelMove()
            // When the screen was opened as a picker, cancelling finishes the activity with
            // RESULT_CANCELED. Otherwise only the destination picker closes.
            if (sourcePickerMode || requireActivity().intent.getBooleanExtra("app.iso.gk.MOVE_PICKER", false)) {
                requireActivity().setResult(Activity.RESULT_CANCELED); requireActivity().finish()
            } else closeDestinationPicker()
        }
        moveMediaViewModel.moveMode.observe(viewLifecycleOwner) { moveActive ->
            if (choiceHost != null || hasOtherDestinationSheet()) {
                return@observe
            }
            moveModeActive = moveActive
            updateFolderPickerButton()
            // The full album picker keeps the cancel button even outside move mode.
            binding.btnCancelMove.visibility = if (moveActive || fullAlbumPicker) View.VISIBLE else View.GONE
            if (moveActive) {
                // Entering move mode starts from media type 0 and from the top of the list,
                // whatever was being shown before.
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
        // The transfer picker only needs albums, so it does not follow media item changes.
        if (!transferAlbumPicker) {
            viewModel.mediaItems.observe(viewLifecycleOwner) { items -> onMediaItemsChanged(items) }
        }
        viewModel.albums.observe(viewLifecycleOwner) { albums -> onAlbumsChanged(albums) }
        viewModel.isLoadingMediaItemsMLD.observe(viewLifecycleOwner) { loading -> onMediaLoadingChanged(loading) }
        viewModel.isLoadingAlbumsMLD.observe(viewLifecycleOwner) { loading -> onAlbumsLoadingChanged(loading) }
    }
    private var browsingSelectedAlbum = false

    private fun setListenersLibraryNav(view: android.view.View) { view.findNavController().navigate(R.id.libraryFragment) }

    private fun setListenersPhotoType(view: android.view.View) {
        toggleAlbumMediaType(1)
    }

    private fun setListenersVideoType(view: android.view.View) {
        toggleAlbumMediaType(3)
    }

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
        // This is computed before the branches below, so onDestroyView knows whether to keep the
        // selection when this tap leads away.
        browsingSelectedAlbum = selection.hasSelection() && !sourcePickerMode && moveMediaViewModel.moveMode.value != true
        LibraryDebugLog.mark(requireContext(), "albums.album.press", "name=${album.name} count=${album.mediaCount} move=${moveMediaViewModel.moveMode.value == true}")
        if (sourcePickerMode) {
            album.folderPath?.let { returnSource(it) }
            return
        }
        if (moveMediaViewModel.moveMode.value == true) {
            // Cached destinations may point to folders that no longer exist, so the folder is
            // checked on disk. A null folderPath is also refused.
            if (destinationAlbumsFromCache && album.folderPath?.let { File(it).isDirectory } != true) {
                requireContext().showMessage("That folder is unavailable. Choose another folder.")
                return
            }
            startMoveToAlbum(album)
            return
        }
        if (parentFragment is AlbumsDestinationSheet) { requireContext().showMessage("Your selection is unavailable. Go back and select the files again."); return }
        // Albums without a folder path fall back to their name as the key.
        val key = album.folderPath ?: album.name
        val args = Bundle().apply {
            putString("albumNameKey", album.name)
            putString("albumFolderKey", key)
        }
        v.findNavController().navigate(R.id.action_albumsFragment_to_albumInfoFragment, args)
    }
}
