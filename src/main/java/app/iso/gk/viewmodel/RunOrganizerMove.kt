/*
 * Runs an organizer move or copy with notifications: it shows progress and moves the items, then
 * in a finally block finishes the transfer, reports cancel, completion or failure, and clears
 * organizer progress. It returns a snapshot of the completed ids.
 */
package app.iso.gk.viewmodel

import android.app.Application
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.AutoOrganizeActivity
import app.iso.gk.utils.MoveNotificationHelper
import app.iso.gk.utils.TransferProgress

internal suspend fun runOrganizerMove(
    app: Application,
    worker: MoveMediaViewModel,
    copy: Boolean,
    items: List<MediaItemObj>,
    destination: String,
    organizerHistory: Boolean
): Set<Long> {
    MoveNotificationHelper.showProgress(
        app,
        worker.progressMoved,
        worker.progressTotal,
        worker.pendingAlbumName,
        copy
    )
    try {
        worker.moveItems(items, destination, worker.pendingAlbumName)
    } finally {
        worker.finishTransfer()
        val completed = worker.completedMoveIds.size
        // Organizer activity is marked unread only when at least one item completed and history is
        // enabled.
        if (completed > 0 && organizerHistory) {
            AutoOrganizeActivity.unread(app, true)
        }
        if (TransferProgress.shouldStop(worker.transferProgressId)) {
            MoveNotificationHelper.showCanceled(app, copy)
        } else {
            MoveNotificationHelper.showComplete(app, completed, worker.pendingAlbumName, copy)
        }
        // Items that were neither completed nor skipped count as failures, so 10 items with 7 done
        // and 1 skipped give 2; no failure notice is shown after a stop.
        if (completed + worker.skippedFiles < items.size && !TransferProgress.shouldStop(worker.transferProgressId)) {
            MoveNotificationHelper.showFailure(
                app,
                items.size - completed - worker.skippedFiles,
                worker.pendingAlbumName,
                copy
            )
        }
        worker.organizerProgress = null
        worker.organizerCurrentFile = null
    }
    return worker.completedMoveIds.toSet()
}
