/*
 * Sends a batch of media items to the recycle bin, or deletes them for good if they are already in
 * it, and reports progress and the outcome to the user. A progress batch is registered first, then
 * the work is queued on MoveQueue and runs inside ScanTransferGuard.transfer. The loop is
 * bracketed by begin/endKnownDeletionBatch on the main thread, and its results then update the
 * library view model and notifications. The caller's reconcile callback runs only after the queued
 * lock is awaited, using the list of handled items stored by the queued block.
 */
package app.iso.gk.utils

import android.content.Context
import app.iso.gk.R
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

object GridBatchRecycle {
    suspend fun run(context: Context, requested: List<MediaItemObj>, reconcile: (List<MediaItemObj>) -> Unit) {
        if (!BackupReadOnly.allow(context)) return
        val app = context.applicationContext as App
        val destination = RecycleBinUtil.recycleBinDirectory.path
        // Total bytes clamp negative sizes to zero. The source folder comes from the first item,
        // or is empty when nothing is requested.
        val progressId = TransferProgress.registerBatch(false, requested.size, requested.sumOf { it.size.coerceAtLeast(0L) }, requested.firstOrNull()?.folderPath.orEmpty(), destination, operation = TransferProgress.Operation.DELETE)
        var recycled: List<MediaItemObj> = emptyList()
        val lock = try {
            // The block yields the ids of handled items. If transfer returns null, an empty set is
            // used instead.
            MoveQueue.enqueue(app, requested.map { it.id }.toSet(), progressId, ScanTransferGuard.mutationScope(requested, destination), true) {
                ScanTransferGuard.transfer(requested, destination, progressId) {
                    TransferProgress.start(progressId)
                    DeleteNotificationHelper.showProgress(app, 0, requested.size)
                    val result = mutableListOf<MediaItemObj>()
                    val recycleKeys = mutableListOf<String>()
                    var recoveryPending = 0
                    withContext(Dispatchers.Main) { app.libraryViewModel.beginKnownDeletionBatch() }
                    try {
                        for (media in requested) {
                            // The stop flag is checked before each item, so no further items are
                            // tried once a stop is requested.
                            if (TransferProgress.shouldStop(progressId)) break
                            TransferProgress.file(progressId, media, destination)
                            // Any exception becomes a failed attempt here instead of ending the
                            // loop.
                            val attempt = runCatching {
                                if (RecycleBinUtil.isRecycleBinMedia(media)) deleteFromRecycleBin(app, media) else moveMediaToRecycleBin(app, media) { recycleKeys.add(it) }
                            }
                            val done = attempt.getOrDefault(false)
                            val needsRecovery = attempt.exceptionOrNull() is RecycleOperationPendingException
                            if (needsRecovery) recoveryPending++
                            // Items whose file change went through but still need metadata recovery count as handled
                            if (done || needsRecovery) result.add(media)
                            TransferProgress.fileDone(progressId, media, done)
                        }
                    } finally {
                        // NonCancellable makes sure the deletion batch is closed even if the loop
                        // throws or the coroutine is cancelled.
                        withContext(NonCancellable + Dispatchers.Main) { app.libraryViewModel.endKnownDeletionBatch(result) }
                    }
                    recycled = result.toList()
                    withContext(Dispatchers.Main) {
                        app.libraryViewModel.removeMediaItems(recycled)
                        app.libraryViewModel.reconcileMediaChanges(recycled)
                        val remaining = requested.size - recycled.size
                        // Pending recovery takes priority over a stop. For example, with 5
                        // requested, 3 done and 1 pending, recycled holds 4 and remaining is 1.
                        if (recoveryPending > 0) { DeleteNotificationHelper.showCanceled(app); app.showMessage("$recoveryPending file operation(s) completed their file changes but still need metadata recovery. $remaining other item(s) were not completed.") }
                        else if (TransferProgress.shouldStop(progressId)) { DeleteNotificationHelper.showCanceled(app); DeleteCompletion.show(app, "${recycled.size} files deleted. Remaining files were kept.", recycleKeys, "Delete stopped") }
                        else if (remaining == 0) { DeleteNotificationHelper.showComplete(app, recycled.size); DeleteCompletion.show(app, app.getString(R.string.deleted), recycleKeys, count = recycled.size) }
                        else { DeleteNotificationHelper.showCanceled(app); app.showMessage("Could not complete $remaining item(s). Check their status before retrying.") }
                    }
                    result.map { it.id }.toSet()
                } ?: emptySet()
            }
        } catch (error: Exception) { TransferProgress.finish(progressId); throw error }
        // The recycled list is only complete after the queued work releases its lock.
        MoveQueue.await(lock); reconcile(recycled)
    }
}
