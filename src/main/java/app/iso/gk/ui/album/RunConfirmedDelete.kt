/*
 * Deletes the confirmed items in a batch, then removes the completed ones from the album and the
 * view model.
 */
package app.iso.gk.ui.album

import android.content.Context
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.GridBatchRecycle

internal suspend fun AlbumInfoFragment.runConfirmedDelete(ctx: Context, requested: List<MediaItemObj>) {
    GridBatchRecycle.run(ctx, requested) { completed ->
        if (completed.isNotEmpty()) {
            removeDeletedItemsFromAlbum(completed)
            viewModel.reconcileMediaChanges(completed)
        }
        // Runs whether or not any item completed.
        recyclePermissions.completed()
    }
    itemsToDelete = emptyList()
}
