package app.iso.gk.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.repositories.FavoritesRepository
import app.iso.gk.utils.AutoOrganizeRule
import app.iso.gk.utils.AutoOrganizeStore
import app.iso.gk.utils.MoveQueue
import app.iso.gk.utils.ScanTransferGuard
import app.iso.gk.utils.TransferProgress
import java.io.File
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class MoveMediaViewModel(
    application: Application,
    private val favorites: FavoritesRepository
) : AndroidViewModel(application) {

    private var progressTotal = 0
    private var progressMoved = 0
    private var transferProgressId = 0L
    private var pendingAlbumName = ""
    private var pendingTargetFolderPath = ""
    private var pendingMoveItems = emptyList<MediaItemObj>()
    var copyOnly = false
        private set
    private var destinationFolders = emptyMap<String, String>()
    /**
     * A set counts each moved id once, and the linked set keeps the order they finished in.
     */
    private val completedMoveIds: MutableSet<Long> = LinkedHashSet()
    private var skippedFiles = 0
    private val conflictSkipped: MutableList<MediaItemObj> = ArrayList()
    private var recordOrganizerHistory = false
    private var organizerProgress: ((Int, Int, String) -> Unit)? = null
    private var organizerCurrentFile: ((String, String) -> Unit)? = null
    private var organizerAllowed: (() -> Boolean)? = null
    private var organizerSourceAllowed: ((MediaItemObj) -> Boolean)? = null
    private var organizerMayPrompt = false
    private val manualOrganizerKeys = LinkedHashSet<String>()
    private var manualOrganizerRules = emptyList<AutoOrganizeRule>()
    private var batchIndexPaths = LinkedHashSet<String>()
    private var batchMoved = emptyList<Pair<MediaItemObj, MediaItemObj>>()

    suspend fun moveOrganizerMatches(
        items: List<MediaItemObj>,
        destination: String,
        foreground: Boolean,
        allowed: () -> Boolean,
        copy: Boolean,
        organizerHistory: Boolean,
        destinationFolders: Map<String, String>,
        sourceAllowed: (MediaItemObj) -> Boolean,
        currentFile: (String, String) -> Unit,
        progress: (Int, Int, String) -> Unit
    ): OrganizerMoveResult {
        val app = getApplication<Application>()
        // Each organizer run gets its own instance, so its counters, callbacks and pending items
        // stay apart from this model's fields.
        val model = MoveMediaViewModel(app, favorites)
        model.pendingMoveItems = items
        model.copyOnly = copy
        model.recordOrganizerHistory = organizerHistory
        model.destinationFolders = destinationFolders
        model.pendingTargetFolderPath = destination
        model.pendingAlbumName = File(destination).name
        model.progressTotal = items.size
        val prepared = withContext(Dispatchers.IO) {
            prepareMove(items, destination, destinationFolders)
        }
        model.transferProgressId = TransferProgress.register(copy, items, destination, foreground, prepared.bytes, organizerHistory)
        model.organizerMayPrompt = foreground
        model.organizerProgress = progress
        model.organizerCurrentFile = currentFile
        model.organizerAllowed = allowed
        model.organizerSourceAllowed = sourceAllowed
        // Reports a queued state before enqueueing, since the job may wait behind other transfers.
        progress(0, 0, if (copy) "Queued for copy" else "Queued for move")
        val move: Long
        try {
            move = MoveQueue.enqueue(
                app,
                prepared.ids,
                model.transferProgressId,
                prepared.scope
            ) {
                requestMove(app, model, copy, items, destination, organizerHistory)
            }
        } catch (exception: Exception) {
            // The progress entry is already registered, so it is finished here before rethrowing
            // rather than left open.
            model.finishTransfer()
            throw exception
        }
        try {
            MoveQueue.await(move)
        } catch (cancelled: CancellationException) {
            // Cleanup runs only when destination folders were given. cancelMove runs as
            // NonCancellable because the coroutine is already cancelled, and the cancellation is
            // then rethrown.
            if (destinationFolders.isNotEmpty()) {
                TransferProgress.cancel(model.transferProgressId)
                withContext(NonCancellable) { cancelMove(move) }
            }
            throw cancelled
        }
        // The conflict list is copied, so the result does not change if the model's list changes
        // later.
        return OrganizerMoveResult(
            model.completedMoveIds.size,
            model.skippedFiles,
            TransferProgress.shouldStop(model.transferProgressId),
            model.conflictSkipped.toList()
        )
    }

    internal suspend fun moveItems(
        items: List<MediaItemObj>,
        targetFolderPath: String,
        albumName: String
    ): Int {
        val moved = ScanTransferGuard.transfer(
            items,
            targetFolderPath,
            transferProgressId,
            copyOnly,
            { onScanTransferGuard() },
            destinationFolders = destinationFolders
        ) {
            val libraryViewModel = (getApplication<Application>() as App).libraryViewModel
            withContext(Dispatchers.Main) { holdLibrary(libraryViewModel) }
            // Batch state is reset for each transfer so paths and moves from an earlier batch are
            // not reused.
            batchIndexPaths = LinkedHashSet()
            batchMoved = ArrayList()
            manualOrganizerKeys.clear()
            // Manual moves apply the enabled auto-organize rules; copies and organizer runs do not.
            manualOrganizerRules = if (!copyOnly && organizerProgress == null) {
                AutoOrganizeStore.rules(getApplication<Application>()).filter { it.enabled }
            } else {
                emptyList()
            }
            try {
                moveItemsAfterScan(items, targetFolderPath, albumName)
            } finally {
                // The library hold taken on Main is always released, even on failure or
                // cancellation.
                withContext(NonCancellable) { releaseLibrary(libraryViewModel) }
            }
        }
        // When the guard returns null, the count kept during the move is used instead.
        return moved ?: progressMoved
    }

}
