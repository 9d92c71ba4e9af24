package app.iso.gk.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.iso.gk.model.MediaItemObj
import app.iso.gk.repositories.FavoritesRepository
import app.iso.gk.utils.AppDiagnostics
import app.iso.gk.utils.MediaItemsCache
import app.iso.gk.utils.ScanTransferGuard
import app.iso.gk.utils.ScanTransferScope
import app.iso.gk.utils.TransferCompletion
import app.iso.gk.utils.TransferProgress
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

class MoveMediaViewModel(
    application: Application,
    private val favorites: FavoritesRepository
) : AndroidViewModel(application) {
    private companion object

    private data class PreparedMove(
        val items: List<MediaItemObj>,
        val ids: Set<Long>,
        val scope: ScanTransferScope,
        val bytes: Long
    )

    data class OrganizerMoveResult(
        val moved: Int,
        val skipped: Int,
        val canceled: Boolean,
        val conflictSkipped: List<MediaItemObj> = emptyList()
    )

    private val moveModeMLD = MutableLiveData<Boolean>()
    private var pendingItems: List<MediaItemObj> = emptyList()
    private var pendingMoveItems: List<MediaItemObj> = emptyList()
    private var pendingAlbumName = ""
    private var pendingTargetFolderPath = ""
    private var pendingBytes = 0L
    private var nextMoveIndex = 0
    private var progressMoved = 0
    private var progressTotal = 0
    var transferProgressId = 0L
        private set
    private var preparedScope: ScanTransferScope? = null
    private var preparation: Job? = null
    private var undoTransfer = false
    private val conflictSkipped: MutableList<MediaItemObj> = mutableListOf()

    // Reverts completed transfers, newest first, skipping entries changed since; returns the number restored.
    internal suspend fun undoCompletedTransfer(entries: List<TransferCompletion.Entry>, copied: Boolean): Int {
        val appContext = getApplication<Application>()
        // A separate instance runs the undo, so this model's pending move state and progress id
        // stay untouched; only that instance is flagged as an undo transfer.
        val undoModel = MoveMediaViewModel(appContext, favorites)
        undoModel.undoTransfer = true
        var restored = 0
        // Newest entries are reverted first, so a file moved twice returns through its
        // intermediate location before reaching the earlier one.
        entries.asReversed().forEach { entry ->
            val destination = entry.destination
            // Entries whose destination no longer matches the recorded state are skipped without
            // registering progress or counting.
            if (!TransferCompletion.unchanged(appContext, entry)) return@forEach
            try {
                val sourceFolderPath = entry.original.folderPath ?: ""
                undoModel.transferProgressId = TransferProgress.register(
                    false,
                    listOf(destination),
                    sourceFolderPath
                )
                ScanTransferGuard.transfer(
                    listOf(destination),
                    sourceFolderPath,
                    undoModel.transferProgressId
                ) {
                    val result = undoModel.startTransfer(
                        itemsToMove = listOf(destination),
                        targetFolderPath = entry.original.folderPath.orEmpty(),
                        targetInfo = MediaItemObj(
                            id = 0L,
                            displayName = File(entry.original.path).name,
                            folderPath = entry.original.folderPath,
                            relativePath = null,
                            dateAdded = entry.original.dateAdded,
                            title = null,
                            dateTaken = null,
                            mediaType = 0,
                            size = entry.original.size,
                            width = entry.original.width,
                            height = entry.original.height,
                            path = entry.original.path,
                            isVideo = entry.original.isVideo,
                            count = "0",
                            dateModified = entry.original.dateModified,
                            contentUri = entry.original.contentUri
                        ),
                        favoritesToMove = emptyList(),
                        delete = !copied,
                        renameIfNeeded = false
                    )
                    // After a copy, the restore must copy at least one item back, and then the
                    // destination copy is removed; either failure throws, so that entry is not
                    // counted.
                    if (copied) {
                        if (!result.success || result.itemsCopied <= 0) {
                            throw IOException("Failed to restore copied file")
                        }
                        if (!destination.filePath.runCatching { File(this).delete() }.getOrDefault(false)) {
                            throw IOException("Failed to remove copied file")
                        }
                    } else if (!result.success || result.itemsMoved <= 0) {
                        throw IOException("Failed to restore moved file")
                    }
                    restored++
                }
            } catch (error: Exception) {
                // Cancellation is rethrown so the caller's coroutine stops; every other failure is
                // only reported, and the loop continues with the next entry.
                if (error is CancellationException) throw error
                AppDiagnostics.report("transfer.undo", error)
            } finally {
                // Each attempted entry releases its progress registration, whether the transfer
                // succeeded, threw or was cancelled.
                TransferProgress.finish(undoModel.transferProgressId)
            }
        }
        // Cleared once after all entries, even when none were restored.
        MediaItemsCache.clear(appContext)
        return restored
    }

    private fun clearPendingMove() {
        // Cancelled before the fields are reset.
        preparation?.cancel()
        pendingItems = emptyList()
        pendingMoveItems = emptyList()
        pendingAlbumName = ""
        pendingTargetFolderPath = ""
        preparedScope = null
        pendingBytes = 0L
        nextMoveIndex = 0
        progressMoved = 0
        progressTotal = 0
        // postValue lets this run off the main thread.
        moveModeMLD.postValue(false)
    }
}
