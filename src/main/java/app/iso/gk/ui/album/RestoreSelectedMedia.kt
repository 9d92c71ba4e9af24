/*
 * Restores the selected empty albums, then the media items, updates the album and view model, and
 * shows one summary before clearing the selection. Folders are restored on the caller's dispatcher
 * and items on the IO dispatcher. Both phases write notes to the same recoveryMessages set, which
 * drops duplicate texts and keeps their order.
 */
package app.iso.gk.ui.album

import android.content.Context
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.restoreEmptyFolderWithReview
import app.iso.gk.utils.showMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AlbumInfoFragment.restoreSelectedMedia(
    emptyGroups: MutableList<Album>,
    itemsToRestore: MutableList<MediaItemObj>,
    ctx: Context?,
) {
    val recoveryMessages = linkedSetOf<String>()
    var restoredGroups = 0
    emptyGroups.forEach { group ->
        val restored = try {
            restoreEmptyFolderWithReview(requireActivity(), group.folderPath!!)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            recoveryMessages += error.message ?: "Empty folder restore needs review"
            false
        }
        if (restored) restoredGroups++
    }
    val restored = withContext(Dispatchers.IO) {
        restoreItems(itemsToRestore, ctx, recoveryMessages)
    }
    // Runs whenever empty groups were requested, even if none were restored.
    if (restored.isNotEmpty() || emptyGroups.isNotEmpty()) {
        removeDeletedItemsFromAlbum(restored)
        viewModel.reconcileMediaChanges(restored)
        if (restoredGroups > 0) viewModel.refreshAlbumMetadata()
    }
    // The fragment can detach during the suspensions above. With 3 files restored and 1 of 2
    // albums restored, the message reads "3 files restored; 1 of 2 empty albums restored".
    if (isAdded) {
        requireContext().showMessage(
            "${restored.size} files restored" +
                (if (emptyGroups.isNotEmpty()) "; $restoredGroups of ${emptyGroups.size} empty albums restored" else "") +
                (if (recoveryMessages.isNotEmpty()) "\n${recoveryMessages.joinToString("\n")}" else "")
        )
    }
    selection.clear()
}
