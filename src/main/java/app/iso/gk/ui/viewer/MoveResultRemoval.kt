/*
 * Removes moved items from the viewer after a move activity returns, and leaves the items in place
 * when the result was a copy.
 */
package app.iso.gk.ui.viewer

import android.content.Intent
import androidx.activity.result.ActivityResult
import app.iso.gk.utils.MoveQueue

class MoveResultRemoval(
    private val result: ActivityResult,
    private val fragment: PaneMediaViewerFragment,
) {
    suspend operator fun invoke() {
        if (result.data?.getBooleanExtra("app.iso.gk.COPY_MODE", false) == true) return

        val requestId = result.data?.getLongExtra("move_queue_request_id", 0L) ?: 0L
        // A request id of 0 means the ids arrive inline as a long array, and otherwise they are
        // awaited from MoveQueue. Missing data gives an empty set.
        val movedIds = if (requestId == 0L) result.data?.getLongArrayExtra("app.iso.gk.MOVED_IDS")?.toSet() ?: emptySet() else MoveQueue.await(requestId)

        if (movedIds.isNotEmpty()) {
            fragment.removeItems(movedIds)
        }
    }
}
