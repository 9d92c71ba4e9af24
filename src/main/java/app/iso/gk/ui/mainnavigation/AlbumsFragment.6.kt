package app.iso.gk.ui.mainnavigation

import android.content.DialogInterface
import android.net.Uri
import android.provider.DocumentsContract
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import app.iso.gk.R
import app.iso.gk.databinding.LayoutAlbumsBinding
import app.iso.gk.sync.AndroidFolderViewing
import app.iso.gk.sync.QuickSend
import app.iso.gk.ui.edit.AlbumNameInput
import app.iso.gk.ui.edit.AlbumsDestinationSheet
import app.iso.gk.ui.edit.CreateMoveAlbumDialog
import app.iso.gk.ui.offcanvas.RecycleSelectionController
import app.iso.gk.ui.offcanvas.SettingsOffCanvas
import app.iso.gk.utils.AlbumSelectionActions
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.MediaSharing
import app.iso.gk.utils.SelectionActions
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.showMessage
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class AlbumsFragment : Fragment() {

    companion object {
    }

    private lateinit var binding: LayoutAlbumsBinding
    private var manuallyRefreshing = false
    private var moveModeActive = false
    private var sharedCollection: SharedAndroidBrowseCollection? = null
    private val createAlbumFolderPicker: ActivityResultLauncher<Uri>

    fun onSelectionAction(id: Int) {
        if (AlbumSelectionActions.metadataAsync(requireContext(), id, selection.keys) {
                if (view != null && isAdded) {
                    selection.clear()
                    adapter.refreshBadges()
                }
            }) return
        when (id) {
            R.id.actionSetAlbumCover -> AlbumSelectionActions.cover(this, selectedAlbums())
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
            R.id.actionRename -> {
                val albums = selectedAlbums()
                selection.clear()
                SelectionActions.renameAlbums(this, albums) {}
            }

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
            R.id.actionShareForViewing -> selectedAlbums().singleOrNull()?.folderPath?.let {
                AndroidFolderViewing.manage(requireContext(), it)
            }
        }
    }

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
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val name = input.validatedName() ?: return@setOnClickListener
                createAlbumViewModel.setPendingName(name)
                dialog.dismiss()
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

    private fun setUpTracker() {
        adapter.setSelection(selection)
        choiceHost?.let {
            adapter.setAlwaysShowSelection(true)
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
        binding.swipeRefresh.setOnRefreshListener {
            manuallyRefreshing = true
            LibraryDebugLog.mark(requireContext(), "albums.refresh.gesture")
            viewModel.refreshMediaItems()
        }

        binding.btnHeaderLibrary.visibility = if (!sourcePickerMode && !moveModeActive && choiceHost == null && parentFragment !is AlbumsDestinationSheet) View.VISIBLE else View.GONE
        binding.btnHeaderLibrary.setOnClickListener { onHeaderLibraryClick(it) }
        binding.layoutHeaderMusic.visibility = View.GONE
        binding.layoutHeaderPhotos.setOnClickListener { onHeaderPhotosClick(this, it) }
        binding.layoutHeaderVideos.setOnClickListener { onHeaderVideosClick(this, it) }

        adapter.setOnAlbumClick { album, view -> onAlbumClick(this, album, view) }
    }

}
