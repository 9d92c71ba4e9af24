/*
 * Takes the move picker's result and updates the open viewer. It reads the moved ids from
 * MoveQueue or from the MOVED_IDS extra, then picks the landing index while the list still holds
 * the moved items. Next it removes those ids from the global selection and from the viewer list,
 * and finally refreshes the pager and thumbnail strip and navigates.
 */
package app.iso.gk.ui.gallery

import android.app.Activity
import androidx.activity.result.ActivityResult
import app.iso.gk.main.App
import app.iso.gk.utils.MoveQueue
import app.iso.gk.utils.ViewerMoveSelection

/**
 * Handles the result from the move-target picker: drops the moved items from the viewer and
 * navigates to the item picked by [ViewerMoveSelection.nextItemIndex].
 */
internal class MovePickerResultHandler(
    private val activity: GalleryPagerActivity,
    private val result: ActivityResult,
) {

    suspend fun handle() {
        // With no stored move anchor, the currently selected media serves as the anchor.
        val anchorMediaId = activity.moveAnchorId ?: activity.mediaSelected?.id
        activity.moveAnchorId = null // always clear once the anchor has been copied for use

        if (result.resultCode != Activity.RESULT_OK) return
        // Copy mode leaves the items where they are, so nothing is removed.
        if (result.data?.getBooleanExtra("app.iso.gk.COPY_MODE", false) == true) return

        // A request id of 0 means nothing is queued, so the ids come from the long-array extra,
        // which yields an empty set when it is absent.
        val moveQueueRequestId = result.data?.getLongExtra("move_queue_request_id", 0L) ?: 0L
        val ids = if (moveQueueRequestId != 0L) {
            MoveQueue.await(moveQueueRequestId)
        } else {
            (result.data?.getLongArrayExtra("app.iso.gk.MOVED_IDS") ?: LongArray(0)).toSet()
        }
        if (ids.isEmpty()) return

        val anchorIndex = ViewerMoveSelection.nextItemIndex(
            activity.viewerMediaItems,
            anchorMediaId,
            ids,
        ) { it.id } ?: 0

        // Selection ids are strings, and a non-numeric one maps to null, so it is kept.
        App.viewerSelectedMediaIds.removeAll { it.toLongOrNull() in ids }
        activity.viewerMediaItems.removeAll { it.id in ids }

        // Moving every item out closes the viewer.
        if (activity.viewerMediaItems.isEmpty()) {
            activity.finish()
            return
        }

        activity.adapter.notifyDataSetChanged()
        activity.thumbnailStrip.submitList(activity.viewerMediaItems.toList())
        GalleryPagerActivity.currentPlayPosition = -1
        activity.currentAdapterPosition = -1
        // The index is clamped to the shrunken list, so an anchor of 5 with 4 items left lands on
        // index 3.
        activity.navigateToPosition(
            activity.adapter.getAdapterPositionForMediaIndex(
                anchorIndex.coerceAtMost(activity.viewerMediaItems.lastIndex),
            ),
            false,
        )
    }
}
