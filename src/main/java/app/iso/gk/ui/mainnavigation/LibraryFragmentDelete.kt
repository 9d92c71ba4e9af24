/*
 * Recycles the items in a batch, removes and reconciles any actually recycled ones in the view
 * model, then clears the pending delete list.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.GridBatchRecycle

internal suspend fun LibraryFragment.runConfirmedDelete(context: Context?, items: List<MediaItemObj>) {
    // The context must not be null here, or !! throws.
    GridBatchRecycle.run(context!!, items) { recycled ->
        if (recycled.isNotEmpty()) {
            viewModel.removeMediaItems(recycled)
            viewModel.reconcileMediaChanges(recycled)
        }
        recyclePermissions.completed()
    }
    itemsToDelete = emptyList()
}
