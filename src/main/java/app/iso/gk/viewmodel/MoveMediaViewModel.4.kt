package app.iso.gk.viewmodel

import android.app.Application
import android.media.MediaScannerConnection
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import app.iso.gk.model.MediaItemObj
import app.iso.gk.repositories.FavoritesRepository
import app.iso.gk.utils.AutoOrganizeHistory
import app.iso.gk.utils.AutoOrganizeRule
import app.iso.gk.utils.AutoOrganizeStore
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.MediaArrivals
import app.iso.gk.utils.PinStore
import app.iso.gk.utils.TransferCompletion
import app.iso.gk.utils.TransferProgress
import app.iso.gk.utils.readMediaMetadata
import app.iso.gk.utils.remapVisibilityAfterMutation
import java.io.File
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.Pair
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class MoveMediaViewModel(
    application: Application,
    private val favorites: FavoritesRepository,
) : AndroidViewModel(application) {

    private companion object

    var progressMoved = 0
    var skippedFiles = 0
    var organizerProgress: ((Int, Int, String) -> Unit)? = null
    private var undoTransfer = false
    var copyOnly = false
        private set
    var manualOrganizerRules = emptyList<AutoOrganizeRule>()
        private set
    val manualOrganizerKeys = LinkedHashSet<String>()
    var transferProgressId = 0L
        private set
    private val undoEntries = LinkedHashMap<Long, TransferCompletion.Entry>()
    /** File-system destination paths recorded during the current transfer, scanned as one batch. */
    private var batchIndexPaths: LinkedHashSet<String>? = null
    /** Completed moves awaiting their content-URI index, applied in a single batch at the end. */
    private var batchMoved: List<Pair<MediaItemObj, MediaItemObj>>? = null

    private fun reportWaitingForScan() {
        organizerProgress?.invoke(
            progressMoved,
            skippedFiles,
            "Waiting for an active duplicate scan",
        )
    }

    /**
     * Indexes the transferred paths in chunks, each bounded by a timeout, then records every
     * completed move with its indexed destination.
     */
    private suspend fun finishBatchIndexing() {
        val app = getApplication<Application>()
        val paths = (batchIndexPaths ?: emptySet()).toList()
        organizerProgress?.invoke(progressMoved, skippedFiles, "Updating moved files in the library…")
        TransferProgress.indexing(transferProgressId)
        var indexed = true
        // Content URIs keyed by absolute path, written from the scanner's callback thread.
        val uriByPath = ConcurrentHashMap<String, Uri>()
        LibraryDebugLog.mark(app, "move.batch.index.start", "paths=${paths.size}")
        // Paths are scanned 128 at a time, so 300 paths make chunks of 128, 128 and 44, each given
        // up to 60 seconds.
        paths.chunked(128).forEach { chunk ->
            val completed = withTimeoutOrNull(60_000) {
                suspendCancellableCoroutine<Unit> { continuation ->
                    val remaining = AtomicInteger(chunk.size)
                    MediaScannerConnection.scanFile(app, chunk.toTypedArray(), null) { path, uri ->
                        if (uri != null) uriByPath[path] = uri else indexed = false
                        // Each chunk resumes only after the scanner has called back once for every
                        // path in it, so the remaining count must start at the chunk size.
                        if (remaining.decrementAndGet() == 0) continuation.resume(Unit)
                    }
                }
            }
            // A chunk that times out marks the batch as not fully indexed, but the later chunks
            // are still scanned.
            if (completed == null) indexed = false
        }
        // Record each move, re-reading the destination's metadata when it was indexed.
        (batchMoved ?: emptyList()).forEach { (original, destination) ->
            val path = File(destination.folderPath ?: "", destination.nameRaw ?: "").absolutePath
            val uri = uriByPath[path]
            // A destination the scanner did not index is recorded as it stands.
            val indexedDestination = if (uri == null) {
                destination
            } else {
                // If the metadata cannot be read, the destination is kept with its old URI.
                readMediaMetadata(app, destination.copy(uri = uri), false) ?: destination
            }
            recordMovedItem(original, indexedDestination)
        }
        TransferProgress.indexed(transferProgressId, indexed)
        LibraryDebugLog.mark(app, "move.batch.indexed", "paths=${paths.size} indexed=${uriByPath.size}")
    }

    /**
     * Records one completed move: its undo entry, organizer marks and history, arrivals, pins,
     * favorites and visibility state.
     */
    private suspend fun recordMovedItem(original: MediaItemObj, destination: MediaItemObj) {
        val app = getApplication<Application>()
        // Outside an undo, the undo entry is updated to point at the indexed destination, keeping
        // its original and overwritten item.
        if (!undoTransfer) undoEntries[original.id]?.let { entry ->
            undoEntries[original.id] = TransferCompletion.Entry(entry.original, destination, entry.overwritten)
        }
        val key = "${destination.folderPath}/${destination.nameRaw}:${destination.size}:${destination.dateModified}"
        // A set organizer progress callback marks this as an organizer run rather than a manual
        // move.
        val autoOrganizerMove = organizerProgress != null
        if (autoOrganizerMove) {
            AutoOrganizeStore.recordMoved(app, key)
            AutoOrganizeHistory.file(
                app,
                "Moved",
                original,
                destination,
                undoEntries[original.id]?.overwritten == null,
            )
        }
        if (undoTransfer) AutoOrganizeStore.recordMoved(app, key)
        // Track the destination of a manual move that matches an organizer rule.
        if (!copyOnly && organizerProgress == null && manualOrganizerRules.any {
                it.matches(destination.folderPath.orEmpty(), destination.nameRaw.orEmpty(), destination.dateAdded)
            }) manualOrganizerKeys.add(key)
        if (copyOnly) {
            MediaArrivals.get(app).copied(destination)
        } else {
            MediaArrivals.get(app).moved(original, destination)
            PinStore.remapMedia(app, original, destination)
            // A failure here is only logged, so the rest of the completed move still goes through.
            try {
                favorites.updateRenamedFavorite(original.id, destination)
                remapVisibilityAfterMutation(
                    app,
                    original.id,
                    destination.id,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                LibraryDebugLog.mark(
                    app,
                    "move.favorite_refresh.failed",
                    "id=${original.id}",
                )
            }
        }
        // Only the last step of the record runs on the main thread.
        withContext(Dispatchers.Main) {
            finishRecordOnMain(app, original, destination)
        }
    }

}
