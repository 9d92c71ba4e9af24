package app.iso.gk.ui.mainnavigation

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.databinding.LayoutAlbumsBinding
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.custom.showPickerColumnControls
import app.iso.gk.utils.AlbumMediaFilter
import app.iso.gk.utils.AlbumMediaFilterButtons
import app.iso.gk.utils.AlbumsAudioVisibility
import app.iso.gk.utils.AlphabetSearchFilter
import app.iso.gk.utils.FirstScreenSnapshot
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.SearchDuplicateScope
import app.iso.gk.utils.SingleEvent
import app.iso.gk.utils.setHeaderMediaCount
import app.iso.gk.utils.showMessage
import app.iso.gk.viewmodel.MoveMediaEvent
import app.obvoto.shared.screens.showPullRefreshIndicator
import com.google.android.material.appbar.AppBarLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Deals with album snapshots, filtering and search, duplicate scopes, the empty
// state, the folder picker button and the callbacks that observe the view model.
//
// Members used here and declared in other parts:
//   val viewModel: LibraryViewModel
//   val moveMediaViewModel: MoveMediaViewModel
//   private val choiceHost: AlbumChoiceHost?
//   private val fullAlbumPicker: Boolean
//   private val transferAlbumPicker: Boolean
//   private val sourcePickerMode: Boolean
//   private val adapter: AlbumAdapter
//   private val searchHelper: MediaSearchHelper<Album>
//   private val selection: GallerySelection
//   private val hasSearchFilter: Boolean
//   fun updateSharedTitle()
//   private fun hasOtherDestinationSheet(): Boolean
//   fun onSelectionAction(id: Int)
//   private fun updateAlbumsTitle()
//   private fun updateHeaderMediaCounts(list: List<MediaItemObj>)
//   private fun navigateToMoveOrigin()
//   private fun closeDestinationPicker()
class AlbumsFragment : Fragment() {

    private lateinit var binding: LayoutAlbumsBinding
    private var searchQuery: String? = null
    private val alphabet = AlphabetSearchFilter()
    private val duplicateScope = SearchDuplicateScope()
    private var allAlbums: List<Album>? = null
    private var albumCount: Int = 0
    private var displayedAlbumCount: Int = 0
    private var albumMediaType: Int = 0
    private var startup: FirstScreenSnapshot<Album>? = null
    private var manuallyRefreshing = false
    private var moveModeActive = false
    private var destinationAlbumsFromCache = false
    private var pickerGrid = false
    private var duplicateScopeJob: Job? = null
    private var duplicateScopeAlbums: List<Album>? = null

    private fun handleMoveEvent(event: SingleEvent<MoveMediaEvent>) {
        // This returns before contentIfNotHandled is read, so while a choice host or another
        // destination sheet is open the event stays unhandled for another observer.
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
                    // The result carries the queued request id and whether it is a copy.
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
                // Exactly one item uses the singular string.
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

    private fun onMediaItemsLoaded(items: List<MediaItemObj>) {
        LibraryDebugLog.mark(requireContext(), "albums.media.observe", "items=${items.size}")
        updateHeaderMediaCounts(items)
        viewModel.loadAlbums(items)
    }

    private fun onAlbumsSubmitted(albums: List<Album>) {
        LibraryDebugLog.mark(requireContext(), "albums.ui.submit", "albums=${albums.size}")
        // While destinationAlbumsFromCache is set, an empty list is ignored so it does not replace
        // the cached destination albums. The first non-empty list clears the flag.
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

    /**
     * The value is ignored because updateEmptyState reads the loading flags from the view model.
     */
    private fun onLoadingChanged(@Suppress("UNUSED_PARAMETER") loading: Boolean?) {
        updateEmptyState()
    }

    private fun showAlbumSnapshot(albums: List<Album>) {
        val scope = GalleryProfiles.scope(requireContext())
        allAlbums =
            if (fullAlbumPicker) {
                albums
            } else {
                // The full picker keeps every album. Otherwise only albums allowed by audio
                // visibility and the profile scope are kept.
                albums.filter { AlbumsAudioVisibility.show(it) && GalleryProfiles.allows(scope, it.folderPath) }
            }
        albumCount = allAlbums?.size ?: 0
        if (transferAlbumPicker) {
            binding.layoutHeaderMusic.visibility = View.GONE
            // The header counts sum over the unfiltered albums, not allAlbums.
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

    private fun toggleAlbumMediaType(mediaType: Int) {
        // Choosing the active type again clears the media type filter.
        albumMediaType =
            if (albumMediaType == mediaType) 0 else mediaType
        submitFilteredAlbums()
    }

    private fun openSearchDuplicates() {
        // With items selected, the duplicate search applies to the selection instead of the
        // albums.
        if (selection.hasSelection()) {
            onSelectionAction(R.id.btnFindDuplicates)
            return
        }
        // Repeated taps are ignored while a computation is running.
        if (duplicateScopeJob?.isActive == true) return
        val fastAlbums = duplicateScopeAlbums
        val caches = viewModel.mediaItems.value
        val title = getString(R.string.albums)
        // The query, letter, filter flag and media type are captured at tap time, so the
        // background result matches the filter the user saw.
        val queryAtRequest = searchQuery
        val alphabetAtRequest = alphabet.selected
        val filterAtRequest = hasSearchFilter
        val mediaTypeAtRequest = albumMediaType
        if (fastAlbums != null && caches != null) {
            val owner = viewLifecycleOwner
            duplicateScopeJob = owner.lifecycleScope.launch {
                val distinct = withContext(Dispatchers.Default) {
                    buildDuplicateItems(fastAlbums, caches, mediaTypeAtRequest)
                }
                // The job can finish after the user has left; its result is dropped unless the
                // view is still resumed.
                if (!viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@launch
                // The media changed meanwhile, so the computed items are stale.
                if (viewModel.mediaItems.value !== caches) {
                    // This opens the scope without publishing the precomputed items, the same way
                    // as when no filtered albums were cached.
                    duplicateScope.open(
                        this@AlbumsFragment,
                        title,
                        queryAtRequest,
                        alphabetAtRequest,
                        filterAtRequest
                    )
                    return@launch
                }
                // The precomputed items are published just before open and invalidated in finally,
                // so they cannot outlive this one open, even if open throws.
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

    private fun submitFilteredAlbums() {
        // Any pending duplicate computation and the cached list belong to the previous filter.
        // Until the search callback stores the new list, openSearchDuplicates takes the slower
        // path.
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
        // A null predicate means only the text query filters the albums.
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
            source,
            searchQuery,
            predicate
        ) { filtered ->
            if (view == null) return@search
            duplicateScopeAlbums = filtered
            displayedAlbumCount = filtered.size
            updateAlbumsTitle()
            val snapshot = startup
            // When the startup snapshot's submit returns false, the rest of this callback is
            // skipped. It gets whether loading is still in progress and whether any search filter
            // or media type filter is active.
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
            // The posted check runs later, so view is tested again before the binding is touched.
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

    private fun updateEmptyState() {
        val empty = displayedAlbumCount == 0
        val albumsLoading = viewModel.isLoadingAlbumsMLD.value == true
        val mediaLoading = viewModel.isLoadingMediaItemsMLD.value == true
        val visualLoading = albumsLoading || mediaLoading
        // The empty state shows only when nothing is displayed and neither albums nor media are
        // loading.
        binding.layoutNoData.root.isVisible = empty && !visualLoading
        binding.swipeRefresh.isRefreshing = showPullRefreshIndicator(
            manuallyRefreshing,
            visualLoading
        )
    }

    private fun updateFolderPickerButton() {
        val visible = if (
            sourcePickerMode || moveModeActive || choiceHost != null
        ) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // Column controls are attached only in grid mode. Choosing 2 columns keeps grid mode, and
        // any other count leaves it.
        if (pickerGrid) {
            binding.btnCancelMove.showPickerColumnControls { columns ->
                pickerGrid = columns == 2
                adapter.setGridMode(pickerGrid)
                applyLayoutCount(columns == 2)
            }
        }
        binding.btnSystemFolderPicker.visibility = visible
        binding.btnCreateAlbum.visibility = View.VISIBLE
    }

    private fun onSharedTitleOffset(layout: AppBarLayout, verticalOffset: Int) {
        updateSharedTitle()
    }
}
