/*
 * Applies a move picker result to the open viewer: it resolves the moved media ids, removes them
 * from the item list, shared selection, pane state and thumbnail strip, then closes the viewer or
 * shows the next remaining item.
 */
package app.iso.gk.ui.viewer

import android.app.Activity
import androidx.activity.result.ActivityResult
import app.iso.gk.main.App
import app.iso.gk.utils.MediaViewerPositionUtil
import app.iso.gk.utils.MoveQueue
import app.iso.gk.utils.ViewerMoveSelection

internal class MovePickerResultHandler(
    private val activity: VideoPlayerActivity,
    private val result: ActivityResult,
) {
    suspend fun handle() {
        // The anchor is read before it is cleared, so it is reset even when the picker was
        // cancelled.
        val sourceMediaId = activity.moveAnchorId ?: activity.currentMedia?.id
        activity.moveAnchorId = null
        if (result.resultCode != Activity.RESULT_OK) return
        // A copy leaves the originals in place, so nothing is removed.
        if (result.data?.getBooleanExtra("app.iso.gk.COPY_MODE", false) == true) return

        val requestId = result.data?.getLongExtra("move_queue_request_id", 0L) ?: 0L
        // A nonzero request id means the moved ids arrive later through MoveQueue; otherwise they
        // come directly in the intent.
        val movedIds = if (requestId != 0L) {
            MoveQueue.await(requestId)
        } else {
            val longIds = result.data?.getLongArrayExtra("app.iso.gk.MOVED_IDS") ?: longArrayOf()
            longIds.toSet()
        }
        if (movedIds.isEmpty()) return

        val nextIndex = ViewerMoveSelection.nextItemIndex(activity.viewerMediaItems, sourceMediaId, movedIds) { it.id }
        App.viewerSelectedMediaIds.removeAll { it.toLongOrNull() in movedIds }
        activity.viewerMediaItems = activity.viewerMediaItems.filter { it.id !in movedIds }
        activity.paneState.viewerItems = activity.viewerMediaItems
        activity.thumbnailStrip.submitList(activity.viewerMediaItems)
        if (nextIndex == null) {
            activity.finish()
        } else {
            activity.currentMedia = null
            activity.navigateToPosition(
                MediaViewerPositionUtil.getAdapterPositionForMediaIndex(nextIndex, activity),
                false,
            )
            activity.updateViewerSelectionControl()
        }
    }
}
