package app.iso.gk.viewmodel

import android.app.Application
import android.net.Uri
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.edit.VerifiedMediaOverwrite
import app.iso.gk.utils.DeleteExecution
import app.iso.gk.utils.DuplicateScanSession
import app.iso.gk.utils.MediaArrivals
import app.iso.gk.utils.TransferCompletion
import app.iso.gk.utils.moveMediaToRecycleBin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

private suspend fun restoreCompletedTransfer(
    copied: Boolean, entry: TransferCompletion.Entry, worker: MoveMediaViewModel, destination: MediaItemObj,
    restored: Ref.IntRef, app: Application
) {
    // Undoing a copy that replaced nothing means recycling the copy. If recycling fails, nothing
    // is counted.
    if (copied && entry.overwritten == null) {
        val removed = kotlinx.coroutines.withContext(DeleteExecution.dispatcher) {
            moveMediaToRecycleBin(app, destination)
        }
        if (!removed) return
        withContext(Dispatchers.Main) {
            DuplicateScanSession.removed(destination.id)
        }
    }
    // A move is undone by moving the destination back to its original folder and name, as a fresh
    // one-item batch.
    if (!copied) {
        worker.restoreName = entry.original.nameRaw
        worker.pendingAlbumName = entry.original.folderName ?: ""
        worker.progressTotal = 1
        worker.progressMoved = 0
        worker.nextMoveIndex = 0
        worker.completedMoveIds.clear()
        val restoredRows = worker.moveItems(
            listOf(destination),
            entry.original.folderPath ?: "",
            worker.pendingAlbumName
        )
        // Any row count other than exactly one means the undo failed, so it is not counted.
        if (restoredRows != 1) return
    }
    val overwritten = entry.overwritten
    if (overwritten == null) {
        restored.element++
        return
    }
    if (copied) {
        VerifiedMediaOverwrite.replace(app, requireNotNull(destination.uri), overwritten)
        restored.element++
        return
    }
    // For a move that overwrote a file, the retained file is copied back under the destination's
    // name. Legacy copy, SD-card access and the primary-storage move are tried in that order.
    worker.copyOnly = true
    worker.restoreName = destination.nameRaw
    val restoredDestination = destination.copy(
        uri = Uri.fromFile(overwritten),
        nameRaw = overwritten.name,
        folderPath = overwritten.parent,
        size = overwritten.length()
    )
    val replacement = worker.copyLegacyFile(restoredDestination, destination.folderPath ?: "")
        ?: worker.moveWithSdCardAccess(restoredDestination, destination.folderPath ?: "")
        ?: worker.autoMoveToPrimary(restoredDestination, destination.folderPath ?: "")
    worker.copyOnly = false
    // If all three attempts return null, this throws and restored is left unchanged.
    if (replacement != null) MediaArrivals.get(app).copied(replacement)
    else error("Replaced file recovery was retained")
    restored.element++
}
