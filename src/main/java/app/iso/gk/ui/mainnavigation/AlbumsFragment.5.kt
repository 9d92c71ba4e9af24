package app.iso.gk.ui.mainnavigation

import android.view.View
import androidx.fragment.app.Fragment
import app.iso.gk.R
import app.iso.gk.databinding.LayoutAlbumsBinding
import app.iso.gk.model.Album
import app.iso.gk.sync.AndroidFolderViewing
import app.iso.gk.ui.edit.AlbumsDestinationSheet
import app.iso.gk.ui.offcanvas.SelectionDrawerController
import app.iso.gk.ui.offcanvas.SelectionOffCanvas
import app.iso.gk.utils.AlbumFavorites
import app.iso.gk.utils.AlbumSelectionActions
import app.iso.gk.utils.MediaSortUtil
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.showMessage
import app.iso.gk.viewmodel.MoveOrigin

// This excerpt shows part of the AlbumsFragment class: album selection, the
// transfer and destination flow, and the callbacks that set up the view.
// Members of the class used here and declared in other parts:
//   val viewModel: LibraryViewModel
//   val moveMediaViewModel: MoveMediaViewModel
//   private val transferAlbumPicker: Boolean
//   private val adapter: AlbumAdapter
//   private val selection: GallerySelection
//   fun renderCloudAlbums()
//   private fun hasAlbumMediaAccess(): Boolean
//   private fun loadDestinationAlbums()
//   private fun requestAlbumMediaAccess()
//   private fun revealReturnFolder()
//   private fun toggleHeaderSearch()
//   private fun openSearchDuplicates()
//   private fun submitFilteredAlbums()
class AlbumsFragment : Fragment() {
    private lateinit var binding: LayoutAlbumsBinding
    /**
     * The root provider returns null until the binding has been set.
     */
    private val selectionDrawer by lazy {
        SelectionDrawerController(
            this,
            ::buildSelectionActions,
            { count -> "$count ${getString(R.string.albums)}" },
            ::handleSelectionAction,
            { selection.clear() },
            { if (::binding.isInitialized) binding.root else null },
            { null },
            selection,
            { transferSelectedAlbums(false) },
            { transferSelectedAlbums(true) },
            { adapter },
            { position -> sharedCollection?.scrollTo(position) },
            { inset -> sharedCollection?.setSelectionInset(inset) },
        )
    }
    private var pendingReturnFolder: String? = null
    private var sharedCollection: SharedAndroidBrowseCollection? = null
    private var albumBootstrapRead = false
    private var searchQuery: String? = null

    private fun hasAlbums(): Boolean = adapter.albumCount > 0

    private fun bootstrapAlbumsAfterLayout(view: View) {
        // Waits two animation frames so the first layout is drawn before albums load.
        view.postOnAnimation {
            view.postOnAnimation {
                // Skips the load if the view was destroyed or replaced while the frames were
                // pending.
                if (this.view === view) {
                    // Set even when media access is missing and nothing loads.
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

    private fun onCloudAlbumsChanged() {
        renderCloudAlbums()
        viewModel.applyAlbumSort(SettingsSharedPrefs.getSortMode(SettingsSortTarget.ALBUMS, requireContext()))
    }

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

    fun buildSelectionActions(): List<SelectionOffCanvas.Action> {
        // One pinned album in the selection is enough to mark the selection as pinned; favorites
        // work the same way.
        val isPinned = selection.keys.any { SettingsSharedPrefs.getPinnedAlbumKeys(requireContext()).contains(it) }
        val isFavorite = selection.keys.any { AlbumFavorites.keys(requireContext()).contains(it) }
        val singleFolder = selectedAlbums().singleOrNull()?.folderPath
        // Viewable only when exactly one album is selected and its folder path is eligible; a null
        // path gives false.
        val isViewable = singleFolder?.let(AndroidFolderViewing::eligible) == true
        return AlbumSelectionActions.menu(isPinned, isFavorite, true, isViewable)
    }
    fun selectedAlbums(): List<Album> =
        adapter.albums.filter { selection.keys.contains(MediaSortUtil.getAlbumKey(it)) }
    private fun transferSelectedAlbums(copy: Boolean) {
        // Nested albums are dropped via a slash-terminated prefix, so a parent of /DCIM or /DCIM/
        // gives /DCIM/: /DCIM/Camera is dropped, /DCIMX is kept.
        val albums = selectedAlbums()
        // Albums nested inside another selected album are covered by their parent.
        val topLevelAlbums = albums
            .filter { album -> albums.none { parent -> parent != album && album.folderPath?.startsWith("${parent.folderPath.orEmpty().trimEnd('/')}/") == true } }
        val selectedAlbums = topLevelAlbums
            .mapNotNull { album -> viewModel.completeAlbumForRename(album) }
        // If any album can't be completed yet, nothing is transferred, not even the ready albums.
        if (selectedAlbums.size != topLevelAlbums.size) {
            requireContext().showMessage("Wait for Library to finish loading")
            return
        }
        // An item reachable through several albums is transferred only once.
        val sourceItems = selectedAlbums.flatMap { it.mediaItems }.distinctBy { it.id }
        if (sourceItems.isEmpty()) {
            requireContext().showMessage("The selected albums have no media to transfer")
            return
        }
        // Cleared only after both checks pass, so a refused transfer keeps the selection for a
        // retry.
        selection.clear()
        moveMediaViewModel.moveOrigin = MoveOrigin.Library
        // showNow commits synchronously, so the sheet exists before the move starts.
        AlbumsDestinationSheet().showNow(requireActivity().supportFragmentManager, "albums_destination_sheet")
        moveMediaViewModel.startMove(sourceItems, copy)
    }
    private fun hasOtherDestinationSheet(): Boolean {
        val manager = requireActivity().supportFragmentManager
        if (manager.findFragmentByTag("create_move_album") != null) return true
        // When this fragment sits inside the destination sheet, that sheet doesn't count as
        // another one.
        if (parentFragment is AlbumsDestinationSheet) return false
        return manager.findFragmentByTag("albums_destination_sheet") != null
    }
}
