package app.iso.gk.ui.mainnavigation

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.findNavController
import app.iso.gk.R
import app.iso.gk.databinding.LayoutAlbumsBinding
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.DuplicateFolderPickerActivity
import app.iso.gk.ui.edit.AlbumsDestinationSheet
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.setHeaderMediaCount
import java.text.NumberFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AlbumsFragment : Fragment() {
    private lateinit var binding: LayoutAlbumsBinding
    private var moveModeActive = false
    private var albumCount = 0
    private var displayedAlbumCount = 0
    private var albumMediaType = 0
    private var overviewTitle: CharSequence? = null
    private var sharedCollection: SharedAndroidBrowseCollection? = null
    private var headerCountsJob: Job? = null

    private fun setOverviewTitle(title: CharSequence) {
        overviewTitle = title
        // The title is stored so it can be reapplied; with a shared collection it goes through
        // that path instead of the toolbar.
        if (sharedCollection != null) updateSharedTitle() else binding.collapsingToolbar.title = title
    }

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
                // Outside move mode the count is albumCount when albumMediaType is 0, otherwise
                // displayedAlbumCount.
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
     * Locale-aware grouping, e.g. 1234 becomes "1,234" in English.
     */
    private fun formatCount(count: Int): String = NumberFormat.getIntegerInstance().format(count)

    private fun updateHeaderMediaCounts(items: List<MediaItemObj>) {
        // Application context keeps the background work from holding onto the Activity.
        val context = requireContext().applicationContext
        // Read fragment state here on the main thread; only the computed flag and items go to the
        // background dispatcher.
        val isDestinationMode = sourcePickerMode || moveModeActive || choiceHost != null ||
            parentFragment is AlbumsDestinationSheet
        // Cancel the previous count job first so a slower, older result can't overwrite counts for
        // a newer item list.
        headerCountsJob?.cancel()
        // Tied to the view lifecycle, so the job is cancelled when the view is destroyed and never
        // touches a dead binding.
        headerCountsJob = viewLifecycleOwner.lifecycleScope.launch {
            val counts = withContext(Dispatchers.Default) {
                computeBrowseMediaCounts(isDestinationMode, context, items)
            }
            binding.layoutHeaderMusic.visibility = View.GONE
            setHeaderMediaCount(binding.layoutHeaderPhotos, binding.txtHeaderPhotoCount, counts.photos)
            setHeaderMediaCount(binding.layoutHeaderVideos, binding.txtHeaderVideoCount, counts.videos)
        }
    }

    private fun startMoveToAlbum(album: Album) {
        val context = requireContext()
        LibraryDebugLog.mark(
            context,
            "move.destination.press",
            "album=${album.name} path=${album.folderPath} count=${album.mediaCount}"
        )
        moveMediaViewModel.moveToAlbum(album)
    }

    private fun navigateToMoveOrigin() {
        val movePickerMode = requireActivity().intent.getBooleanExtra(
            "app.iso.gk.MOVE_PICKER",
            false
        )
        // As a move picker, return the moved ids to the caller and finish instead of navigating
        // back.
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

    private fun closeDestinationPicker() {
        // Hosted in the destination sheet, dismissing the sheet closes the picker; otherwise pop
        // the nav back stack.
        val sheet = parentFragment as? AlbumsDestinationSheet
        if (sheet != null) {
            sheet.dismiss()
            return
        }
        binding.root.findNavController().popBackStack()
    }

    companion object
}
