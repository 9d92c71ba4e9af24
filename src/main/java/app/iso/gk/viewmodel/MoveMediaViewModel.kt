/*
 * Drives a selection of photos and videos through a move or copy into one target folder, and can
 * later undo a finished transfer. startMove stores the selection, moveToAlbum prepares it on the
 * IO dispatcher, and requestMediaWriteAccess asks the system for write consent when it is needed.
 * beginMove then hands a freshly configured instance to MoveQueue, or on Android 10 runs
 * continueMove in place so that a recoverable security exception can pause and resume the loop.
 * The per-item loop settles name conflicts and then tries a MediaStore rename, a direct file move
 * or copy, a copy through a granted SD card document tree, and a verified MediaStore insert. While
 * a batch runs, media-scanner work and move bookkeeping are deferred to one indexing pass. The
 * pending fields are shared mutable state that clearPendingMove resets after each finished, failed
 * or canceled request.
 */
package app.iso.gk.viewmodel

import android.app.Application
import android.content.ContentUris
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.repositories.FavoritesRepository
import app.iso.gk.utils.AutoOrganizeRule
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.MirrorMoveConsent
import app.iso.gk.utils.MoveNotificationHelper
import app.iso.gk.utils.ScanTransferScope
import app.iso.gk.utils.SingleEvent
import app.iso.gk.utils.SystemMoveDraft
import app.iso.gk.utils.TransferCompletion
import app.iso.gk.utils.TransferConflicts
import java.io.File
import java.util.concurrent.CancellationException
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.iso.gk.utils.CrossAlbumSelection
import app.iso.gk.utils.MoveQueue
import app.iso.gk.utils.TransferExecution
import app.iso.gk.utils.TransferProgress
import app.iso.gk.utils.currentMediaLocation
import app.iso.gk.utils.hasAllFilesAccess
import app.iso.gk.main.App
import app.iso.gk.utils.AutoOrganizeStore
import app.iso.gk.utils.ScanTransferGuard
import java.util.LinkedHashSet
import kotlinx.coroutines.NonCancellable
import android.media.MediaScannerConnection
import app.iso.gk.utils.AutoOrganizeHistory
import app.iso.gk.utils.MediaArrivals
import app.iso.gk.utils.PinStore
import app.iso.gk.utils.readMediaMetadata
import app.iso.gk.utils.remapVisibilityAfterMutation
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.Pair
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import android.app.RecoverableSecurityException
import android.os.Environment
import app.iso.gk.utils.AppDiagnostics
import android.provider.DocumentsContract
import app.iso.gk.ui.edit.VerifiedMediaOverwrite
import app.iso.gk.utils.DirectMoveNames
import app.iso.gk.utils.TransferConflictPreferences
import java.io.FileInputStream
import java.io.FileOutputStream
import android.content.ContentValues
import app.iso.gk.utils.MoveFileNames
import app.iso.gk.utils.MovePaths
import app.iso.gk.utils.RecycleFileExtras
import java.security.MessageDigest
import app.iso.gk.utils.VerifiedFileCopy
import androidx.documentfile.provider.DocumentFile
import app.iso.gk.utils.MediaIdentity
import app.iso.gk.utils.TransferAutomation
import kotlin.coroutines.suspendCoroutine
import app.iso.gk.utils.MediaItemsCache
import java.io.IOException
import app.iso.gk.utils.DeleteExecution
import app.iso.gk.utils.DuplicateScanSession
import app.iso.gk.utils.moveMediaToRecycleBin
import kotlin.jvm.internal.Ref


// Part 7 of 10 of the MoveMediaViewModel class. This file shows the code that moves one matched
// media file into a target folder, through the MediaStore or through SD card document access.
// Members declared elsewhere in the class that this part uses:
//   fun findTreeForPath(path: String): Uri?
//   private fun organizerSourceStillCurrent(item: MediaItemObj): Boolean
//   private suspend fun moveLegacyFile(mediaItem: MediaItemObj, targetFolderPath: String): MediaItemObj?
//   private fun indexPath(path: String)
//   private suspend fun scannedDestination(original: MediaItemObj, folder: String, name: String, fallbackUri: Uri): MediaItemObj?
//   private fun toRelativePath(folderPath: String): String?
//   private fun getRelativePathForTree(treeUri: Uri, folderPath: String): String?
//   private fun getOrCreateFolder(treeUri: Uri, relativePath: String): DocumentFile?
//   private fun uniqueDocumentName(folder: DocumentFile, fileName: String): String

/**
 * Moves or copies selected photos and videos into an album folder.
 *
 * Moves try a rename first and fall back to copy-then-delete.
 */

@HiltViewModel
class MoveMediaViewModel @Inject constructor(
    application: Application,
    private val favorites: FavoritesRepository
) : AndroidViewModel(application) {
    /**
     * Shorthand used by the per-item loop; it calls getApplication on every access.
     */
    private val app: Application get() = getApplication()

    /**
     * The two values match the literal codes that moveItemsAfterScan returns and continueMove
     * checks: -1 means the loop paused for user approval, and -2 means a security failure with no
     * recovery.
     */
    private companion object {
        @Deprecated("Legacy move status")
        const val MOVE_FAILED = -2

        @Deprecated("Legacy move status")
        const val MOVE_WAITING_FOR_PERMISSION = -1
    }

    /**
     * The pending state is cleared before the Canceled event is published. copyOnly is not reset
     * by clearPendingMove, so the canceled notification still says copy or move as the request
     * did.
     */
    fun cancelMove() {
        LibraryDebugLog.mark(getApplication(), "move.cancel")
        clearPendingMove()
        moveEventMLD.value = SingleEvent(MoveMediaEvent.Canceled)
        MoveNotificationHelper.showCanceled(getApplication(), copyOnly)
    }

    /**
     * Count of completed items. It carries over when a paused loop resumes, and moveItemsAfterScan
     * starts counting from it.
     */
    internal var progressMoved = 0
    /**
     * Number of prepared items. Notifications show progress against it, and the queued path uses
     * it to work out how many items failed.
     */
    internal var progressTotal = 0
    /**
     * Index of the next item for moveItemsAfterScan. It advances past each handled or skipped
     * item, so a resumed loop does not redo finished work.
     */
    internal var nextMoveIndex = 0
    /**
     * Counts sources skipped because they changed after matching, or because of a conflict
     * decision. The queued path subtracts it before reporting failures.
     */
    internal var skippedFiles = 0
    /**
     * Size of the raw selection from startMove, not of the prepared list, which can be smaller
     * when some items are already in the destination.
     */
    val selectedItemCount: Int
        get() = pendingItems.size
    /**
     * True only on the worker built by undoCompletedTransfer. It stops new undo entries and keeps
     * finishTransfer from offering a receipt, so reversing a transfer cannot offer an undo of the
     * undo.
     */
    private var undoTransfer = false
    /**
     * Receives a source path and a target folder before each file, and the destination path and
     * target folder after each success.
     */
    internal var organizerCurrentFile: ((String, String) -> Unit)? = null

    /**
     * Copied from the foreground flag of an organizer run. It lets the mirror consent check prompt
     * during that run, and manual moves may always prompt.
     */
    private var organizerMayPrompt = false

    /**
     * Checked before each item. A false result cancels the transfer's progress, and the loop then
     * stops.
     */
    private var organizerAllowed: (() -> Boolean)? = null

    /**
     * Set only for organizer runs. When it is non-null, each source's current location is read
     * again before the move, and MediaStore updates and deletes are limited to the expected source
     * path.
     */
    private var organizerSourceAllowed: ((MediaItemObj) -> Boolean)? = null

    /**
     * Set when a path-guarded MediaStore update matched no row, which means the source is no
     * longer where it was matched. moveMatchedFile then returns without trying the fallbacks. The
     * flag is reset for each item.
     */
    private var organizerSourceChanged = false

    /**
     * Whether this is null is how the code tells organizer runs from manual moves, for rule
     * tracking, history entries and prompts.
     */
    internal var organizerProgress: ((Int, Int, String) -> Unit)? = null

    /**
     * Non-null while moveItems runs a batch. indexPath and scannedDestination then queue paths
     * here instead of scanning each file at once, and finishBatchIndexing scans them together.
     */
    internal var batchIndexPaths: LinkedHashSet<String>? = null
    /**
     * Pairs of source and provisional destination. finishBatchIndexing records them once the
     * destinations have content URIs; outside a batch, moves are recorded immediately.
     */
    internal var batchMoved: MutableList<Pair<MediaItemObj, MediaItemObj>>? = null
    /**
     * When set, the destination takes this name instead of the source name.
     * restoreCompletedTransfer uses it to put files back under their earlier names.
     */
    internal var restoreName: String? = null
    /**
     * Key for every TransferProgress call. It is 0 until beginMove or moveOrganizerMatches
     * registers the transfer.
     */
    internal var transferProgressId = 0L
    /**
     * Makes finishTransfer publish its completion at most once per instance.
     */
    private var completionPublished = false
    /**
     * Backup of a target that an overwrite replaced. The next successful item stores it in its
     * undo entry and then clears it; finishTransfer deletes a leftover backup when there are no
     * entries.
     */
    private var overwriteBackup: File? = null
    /**
     * Byte total from preparation, passed to TransferProgress.register as totalBytes.
     */
    private var pendingBytes = 0L
    /**
     * The one preparation or permission coroutine. Each new step cancels the previous one, so a
     * stale result cannot overwrite newer pending state.
     */
    private var preparation: Job? = null
    /**
     * Required by MoveQueue.enqueue. beginMove's checkNotNull fails when no preparation has set
     * it.
     */
    private var preparedScope: ScanTransferScope? = null
    /**
     * True while a selection waits for a destination. clearPendingMove uses postValue, so it can
     * be reset off the main thread.
     */
    private val moveModeMLD = MutableLiveData(false)
    val moveMode: LiveData<Boolean> = moveModeMLD

    /**
     * Carries the system confirmation IntentSender, either from MediaStore.createWriteRequest or
     * from an Android 10 RecoverableSecurityException raised during the loop.
     */
    private val permissionForMoveMLD = MutableLiveData<SingleEvent<IntentSender>>()
    val permissionForMove: LiveData<SingleEvent<IntentSender>> =
        permissionForMoveMLD

    /**
     * One-shot results: Canceled, Error, AlreadyInDestination, Complete and Queued.
     */
    private val moveEventMLD = MutableLiveData<SingleEvent<MoveMediaEvent>>()
    val moveEvent: LiveData<SingleEvent<MoveMediaEvent>> = moveEventMLD

    private val folderPermissionMLD = MutableLiveData<SingleEvent<Uri>>()
    val permissionForMoveFolder: LiveData<SingleEvent<Uri>> = folderPermissionMLD
    /**
     * When true, sources are kept. Write consent is not requested, and the copy chain replaces the
     * move chain in the loop.
     */
    var copyOnly = false
        internal set
    /**
     * The property setter gets a different JVM name so that it does not clash with the
     * setMoveOrigin function below, which has the same JVM signature.
     */
    @set:JvmName("updateMoveOrigin")
    var moveOrigin: MoveOrigin = MoveOrigin.Library

    /** The Java-style setter some screens call. */
    fun setMoveOrigin(origin: MoveOrigin) {
        moveOrigin = origin
    }
    /** Ids of the items in the prepared transfer. */
    var movingItemIds: Set<Long> = emptySet()
        private set
    /**
     * Selection stored by startMove. moveToAlbum prepares it into pendingMoveItems.
     */
    private var pendingItems: List<MediaItemObj> = emptyList()
    /**
     * Prepared items that will actually be transferred. undo restores also set it to the single
     * destination being moved back.
     */
    internal var pendingMoveItems: List<MediaItemObj> = emptyList()
    internal var pendingAlbumName: String = ""
    internal var pendingTargetFolderPath: String = ""

    /**
     * Keyed by source id, in insertion order. undoCompletedTransfer walks the entries in reverse,
     * so the newest move is undone first.
     */
    private val undoEntries = linkedMapOf<Long, TransferCompletion.Entry>()
    /**
     * Destination keys of manual moves whose new location matches an enabled organizer rule. They
     * are cleared at the start of each batch.
     */
    internal val manualOrganizerKeys = linkedSetOf<String>()
    internal var manualOrganizerRules: List<AutoOrganizeRule> = emptyList()
    /**
     * Ids of sources that finished. Its size is the moved count reported by the queued and
     * organizer paths.
     */
    val completedMoveIds = mutableSetOf<Long>()
    /**
     * Items left in place by a skip or cancel decision on a conflict; they are returned in
     * OrganizerMoveResult.
     */
    private val conflictSkipped = mutableListOf<MediaItemObj>()
    /**
     * A decision marked for all files, reused without prompting for every later conflict in this
     * transfer.
     */
    private var conflictPolicy: TransferConflicts.Decision? = null
    /**
     * When false, organizer runs skip AutoOrganizeHistory entries.
     */
    private var recordOrganizerHistory = true
    /**
     * Maps a source folder path to its own destination. Lookups use the exact folder string, and a
     * miss falls back to the run's target folder.
     */
    private var destinationFolders: Map<String, String> = emptyMap()
    /**
     * Per-instance consent state, consulted for each item before the transfer touches it.
     */
    private val mirrorMoveConsent = MirrorMoveConsent()

    /**
     * Only resets completion state. The counters and prepared fields are reset later, by
     * moveToAlbum or clearPendingMove.
     */
    fun startMove(mediaItems: List<MediaItemObj>, copy: Boolean = false) {
        if (!BackupReadOnly.allow(getApplication())) return
        // A preparation still running for an earlier selection is canceled, so its result cannot
        // land after this one.
        preparation?.cancel()
        copyOnly = copy
        completedMoveIds.clear()
        undoEntries.clear()
        overwriteBackup = null
        completionPublished = false
        LibraryDebugLog.mark(
            getApplication(),
            "move.start",
            "items=${mediaItems.size} ids=${mediaItems.take(5).joinToString { it.id.toString() }}"
        )
        // The new selection replaces any earlier one. Move mode is on only when the selection is
        // non-empty.
        pendingItems = mediaItems
        moveModeMLD.value = mediaItems.isNotEmpty()
    }

    /**
     * Null when nothing is selected. Otherwise the selection is handed on with the current copy
     * flag.
     */
    internal fun systemPickerSelection(): SystemMoveDraft.Selection? =
        pendingItems.takeIf { it.isNotEmpty() }?.let { SystemMoveDraft.Selection(it, copyOnly) }

    /**
     * The album's folderPath is preferred. An album without one falls back to the folder of its
     * first item, and an empty album yields no target and an Error event.
     */
    fun moveToAlbum(album: Album) {
        if (!BackupReadOnly.allow(getApplication())) return
        val targetFolderPath = album.folderPath ?: album.mediaItems.firstOrNull()?.folderPath
        LibraryDebugLog.mark(
            getApplication(),
            "move.album.request",
            "album=${album.name} target=$targetFolderPath pending=${pendingItems.size}"
        )
        // Both a target and a selection are needed; the log line after this block records which
        // one was missing.
        if (!targetFolderPath.isNullOrBlank() && pendingItems.isNotEmpty()) {
            preparation?.cancel()
            // Captured before launching, so later changes to the fields cannot change what this
            // preparation works on.
            val selection = pendingItems
            val copy = copyOnly
            preparation = viewModelScope.launch {
                // Preparation runs on the IO dispatcher and produces the items to move, their ids,
                // the scan scope and the byte total.
                val prepared = withContext(Dispatchers.IO) {
                    prepareAlbumMove(selection, targetFolderPath, copy)
                }
                val items = prepared.items
                movingItemIds = prepared.ids
                preparedScope = prepared.scope
                pendingBytes = prepared.bytes
                // An empty prepared list is reported as AlreadyInDestination and ends the request
                // without asking for any permission.
                if (items.isEmpty()) {
                    LibraryDebugLog.mark(
                        getApplication(),
                        "move.album.already_in_destination",
                        "album=${album.name}"
                    )
                    moveEventMLD.value = SingleEvent(MoveMediaEvent.AlreadyInDestination(album.name))
                    clearPendingMove()
                    return@launch
                }
                pendingMoveItems = items
                pendingAlbumName = album.name
                pendingTargetFolderPath = targetFolderPath
                // Counters restart because this is a fresh transfer, not a resumed one.
                nextMoveIndex = 0
                progressMoved = 0
                progressTotal = items.size
                LibraryDebugLog.mark(
                    getApplication(),
                    "move.album.ready",
                    "album=${album.name} moving=${items.size} sdk=${Build.VERSION.SDK_INT}"
                )
                // The request continues with write consent, which either shows a system prompt or
                // starts the move at once.
                requestMediaWriteAccess()
            }
            return
        }
        // When the target is present, the pending selection must be what was missing.
        LibraryDebugLog.mark(
            getApplication(),
            "move.album.error",
            "reason=" + if (!targetFolderPath.isNullOrBlank()) "missing_pending" else "missing_target"
        )
        moveEventMLD.value = SingleEvent(MoveMediaEvent.Error)
    }

    /**
     * A null uri means the folder picker returned nothing, and the request ends as denied.
     */
    fun folderAccessGranted(uri: Uri?) {
        if (uri == null) {
            permissionDenied()
            return
        }
        val app = getApplication<Application>()
        val target = pendingTargetFolderPath
        // Any earlier preparation is canceled so that only the latest grant drives the request.
        preparation?.cancel()
        preparation = viewModelScope.launch {
            try {
                val granted = withContext(Dispatchers.IO) {
                    // Keeps access to the chosen tree for the transfer into the target folder.
                    app.contentResolver.takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )
                    // The grant counts only when a target folder is still pending; otherwise the
                    // request ends with an Error.
                    target.isNotBlank()
                }
                if (granted) {
                    requestMediaWriteAccess()
                } else {
                    moveEventMLD.value = SingleEvent(MoveMediaEvent.Error)
                    clearPendingMove()
                }
            } catch (e: SecurityException) {
                // Thrown when the uri cannot be persisted; the request then ends as denied.
                permissionDenied()
            }
        }
    }

    /**
     * Snapshots the pending fields and launches the consent step as the current preparation job.
     * The result is either an IntentSender for the screen, or an immediate beginMove.
     */
    private fun requestMediaWriteAccess() {
        val app = getApplication<Application>()
        val items = pendingMoveItems
        val target = pendingTargetFolderPath
        val copy = copyOnly
        preparation = viewModelScope.launch {
            // A non-null sender means the system has to confirm write access first.
            val sender: IntentSender? = try {
                withContext(Dispatchers.IO) {
                    // Copies leave sources untouched, and createWriteRequest exists only from
                    // Android 11, so in these cases the move starts without a prompt.
                    if (copy || target.isBlank() || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        null
                    } else {
                        // Each item's id is turned into a row URI in the external Files
                        // collection, which is the form createWriteRequest accepts.
                        val uris = items.map {
                            ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), it.id)
                        }
                        MediaStore.createWriteRequest(app.contentResolver, uris).intentSender
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a replaced preparation is not reported as a
                // permission denial.
                throw e
            } catch (e: Exception) {
                // Any other failure to build the write request ends the request as denied.
                permissionDenied()
                return@launch
            }
            if (sender != null) {
                permissionForMoveMLD.value = SingleEvent(sender)
            } else {
                beginMove()
            }
        }
    }



    // Pending move request to be executed after permission is granted


    internal fun findTreeForPath(path: String): Uri? {
        // Scans the persisted grants in the order the resolver returns them, and returns the first
        // tree whose document id covers the path.
        val persisted = getApplication<Application>().contentResolver.persistedUriPermissions
        for (perm in persisted) {
            // Only grants with both read and write access are used, because the trees are used to
            // create, copy and delete documents.
            if (!perm.isReadPermission || !perm.isWritePermission) continue
            if (perm.uri.authority != "com.android.externalstorage.documents") continue
            // A non-null relative path means the path lies inside this tree.
            val rel = getRelativePathForTree(perm.uri, path)
            if (rel != null) {
                return perm.uri
            }
        }
        return null
    }

    /**
     * Runs after consent. Every branch below registers progress first, and then either queues the
     * work or runs the loop here.
     */
    fun beginMove() {
        if (pendingMoveItems.isEmpty()) {
            LibraryDebugLog.mark(getApplication<Application>(), "move.begin.skip", "reason=empty_pending_move")
            return
        }
        // Without all-files access the move goes through scoped storage. This branch only logs
        // that.
        if (!hasAllFilesAccess()) {
            // Write access was already settled by requestMediaWriteAccess, so the transfer proceeds.
            LibraryDebugLog.mark(getApplication<Application>(), "move.begin.scoped", "copy=$copyOnly")
        }

        LibraryDebugLog.mark(
            getApplication<Application>(),
            "move.begin",
            "total=$progressTotal album=$pendingAlbumName target=$pendingTargetFolderPath"
        )
        // Registered here, so the queued worker and the in-place loop report against the same
        // progress id.
        transferProgressId = TransferProgress.register(
            copyOnly,
            pendingMoveItems,
            pendingTargetFolderPath,
            totalBytes = pendingBytes
        )
        // Copies, and moves on every version except Android 10, go to the queue. Android 10 moves
        // run in place, where a RecoverableSecurityException can pause the loop and resume it with
        // the saved pending state.
        if (copyOnly || Build.VERSION.SDK_INT != Build.VERSION_CODES.Q) {
            // The queued work runs on a separate instance that holds its own copy of the pending
            // fields, because this instance clears them right after enqueuing.
            val transferViewModel = MoveMediaViewModel(getApplication(), favorites).apply {
                copyOnly = this@MoveMediaViewModel.copyOnly
                pendingMoveItems = this@MoveMediaViewModel.pendingMoveItems
                pendingAlbumName = this@MoveMediaViewModel.pendingAlbumName
                pendingTargetFolderPath = this@MoveMediaViewModel.pendingTargetFolderPath
                progressTotal = this@MoveMediaViewModel.progressTotal
                transferProgressId = this@MoveMediaViewModel.transferProgressId
            }
            val appContext = getApplication<Application>()
            // enqueue returns a request id for the Queued event. If it throws, the registered
            // progress is finished and an Error is published.
            val queuedId = try {
                MoveQueue.enqueue(
                    appContext,
                    movingItemIds,
                    transferProgressId,
                    checkNotNull(preparedScope)
                ) {
                    val albumName = transferViewModel.pendingAlbumName
                    MoveNotificationHelper.showProgress(
                        appContext,
                        0,
                        transferViewModel.progressTotal,
                        albumName,
                        transferViewModel.copyOnly
                    )
                    // The failure is captured rather than thrown at once, so finishTransfer and
                    // the notifications still run. It is rethrown afterwards.
                    val failure = runCatching {
                        withContext(TransferExecution.dispatcher) {
                            transferViewModel.moveWork(albumName)
                        }
                    }.exceptionOrNull()
                    // Publishes the undo receipt for whatever finished before the notifications
                    // are shown.
                    transferViewModel.finishTransfer()
                    val movedCount = transferViewModel.completedMoveIds.size
                    if (TransferProgress.shouldStop(transferViewModel.transferProgressId)) {
                        MoveNotificationHelper.showCanceled(appContext, transferViewModel.copyOnly)
                    } else {
                        MoveNotificationHelper.showComplete(appContext, movedCount, albumName, transferViewModel.copyOnly)
                    }
                    // For example, 10 prepared items with 7 moved and 1 skipped leave 2 items that
                    // failed, which gets its own notification unless the transfer was stopped.
                    val remainingCount = transferViewModel.progressTotal - movedCount - transferViewModel.skippedFiles
                    if (!TransferProgress.shouldStop(transferViewModel.transferProgressId) && remainingCount > 0) {
                        MoveNotificationHelper.showFailure(appContext, remainingCount, albumName, transferViewModel.copyOnly)
                    }
                    // The captured failure is rethrown only after the notifications, so the
                    // main-thread selection handoff and the id set below are skipped when the work
                    // failed.
                    failure?.let { throw it }
                    withContext(Dispatchers.Main) { transferViewModel.finishMoveOnMain() }
                    // The ids of the finished items are the value the queued request completes
                    // with.
                    transferViewModel.completedMoveIds.toSet()
                }
            } catch (exception: Exception) {
                // Releases the progress registered above when the queue rejects the request.
                transferViewModel.finishTransfer()
                moveEventMLD.value = SingleEvent(MoveMediaEvent.Error)
                return
            }
            // After a successful enqueue this instance no longer owns the transfer, so its pending
            // state is cleared.
            clearPendingMove()
            moveEventMLD.value = SingleEvent(MoveMediaEvent.Queued(
                requestId = queuedId,
                batches = MoveQueue.pendingCount
            ))
            return
        }
        continueMove()
    }

    /**
     * Runs or resumes the loop in place on the transfer dispatcher. It starts from nextMoveIndex
     * and progressMoved, so a call after approval continues where the loop paused.
     */
    fun continueMove() {
        val items = pendingMoveItems
        val targetPath = pendingTargetFolderPath
        val albumName = pendingAlbumName
        // A cleared request has nothing to resume.
        if (items.isEmpty() || targetPath.isBlank()) {
            LibraryDebugLog.mark(
                getApplication<Application>(),
                "move.continue.skip",
                "items=${items.size} targetBlank=${targetPath.isBlank()}"
            )
            return
        }

        viewModelScope.launch {
            LibraryDebugLog.mark(
                getApplication<Application>(),
                "move.continue.start",
                "items=${items.size} progress=$progressMoved"
            )
            // The result is the number moved, or -1 for paused, or -2 for a security failure on
            // versions without a recovery path.
            val result = withContext(TransferExecution.dispatcher) {
                moveMediaItems(items, targetPath, albumName)
            }
            // A paused transfer keeps its progress registration, and no completion is published,
            // so the resumed loop reports under the same id.
            if (result != -1) {
                finishTransfer()
            }
            LibraryDebugLog.mark(
                getApplication<Application>(),
                "move.continue.result",
                "moved=$result album=$albumName"
            )
            // The selection is told which ids finished even when the result is an error or a
            // pause.
            CrossAlbumSelection.completed(completedMoveIds.toSet())

            // A positive count completes the request. 0 and -2 both end in Error with a canceled
            // notification. -1 leaves the pending state in place for the approval prompt.
            when {
                result > 0 -> {
                    MoveNotificationHelper.showComplete(getApplication<Application>(), result, albumName)
                    moveEventMLD.value = SingleEvent(MoveMediaEvent.Complete(result, albumName))
                    clearPendingMove()
                }
                result == -2 -> {
                    LibraryDebugLog.mark(getApplication<Application>(), "move.error", "album=$albumName")
                    moveEventMLD.value = SingleEvent(MoveMediaEvent.Error)
                    MoveNotificationHelper.showCanceled(getApplication<Application>(), copyOnly)
                    clearPendingMove()
                }
                result == 0 -> {
                    LibraryDebugLog.mark(getApplication<Application>(), "move.error", "album=$albumName")
                    moveEventMLD.value = SingleEvent(MoveMediaEvent.Error)
                    MoveNotificationHelper.showCanceled(getApplication<Application>(), copyOnly)
                    clearPendingMove()
                }
                else -> Unit
            }
        }
    }

    /**
     * Ends the request as canceled and clears all pending state.
     */
    fun permissionDenied() {
        LibraryDebugLog.mark(getApplication<Application>(), "move.permission.denied")
        moveEventMLD.value = SingleEvent(MoveMediaEvent.Canceled)
        MoveNotificationHelper.showCanceled(getApplication<Application>(), copyOnly)
        clearPendingMove()
    }

    /**
     * Used by organizer runs to re-check a source just before a fallback or an overwrite.
     */
    private fun organizerSourceStillCurrent(item: MediaItemObj): Boolean {
        // For manual moves there is no source filter, so the source always counts as current.
        val allowed = organizerSourceAllowed ?: return true
        // A source whose location can no longer be read counts as changed.
        val current = runCatching { currentMediaLocation(getApplication<Application>(), item) }.getOrNull() ?: return false
        // The source is still current when its folder and raw name are unchanged and the
        // organizer's filter still accepts the freshly read item.
        return current.folderPath?.trimEnd(*charArrayOf()) == item.folderPath?.trimEnd(*charArrayOf()) &&
            current.nameRaw == item.nameRaw &&
            allowed(current)
    }


    /**
     * Runs organizer matches on a separate worker instance configured through its fields, enqueues
     * the work and suspends until it finishes. The result reports the moved and skipped counts,
     * whether the transfer stopped, and the conflict skips.
     */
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
        // A separate instance keeps this run's counters, callbacks and undo entries apart from any
        // manual request on this instance.
        val model = MoveMediaViewModel(app, favorites)
        model.pendingMoveItems = items
        model.copyOnly = copy
        model.recordOrganizerHistory = organizerHistory
        model.destinationFolders = destinationFolders
        model.pendingTargetFolderPath = destination
        // The album name is the last path segment of the destination, for example "Trips" for a
        // destination ending in "/Pictures/Trips".
        model.pendingAlbumName = File(destination).name
        model.progressTotal = items.size
        val prepared = withContext(Dispatchers.IO) {
            prepareOrganizerMove(items, destination, destinationFolders)
        }
        // The foreground and history flags are passed to the progress registration along with the
        // prepared byte total.
        model.transferProgressId = TransferProgress.register(copy, items, destination, foreground, prepared.bytes, organizerHistory)
        // Setting organizerProgress is what puts the worker into organizer mode for history, rule
        // tracking and prompts.
        model.organizerMayPrompt = foreground
        model.organizerProgress = progress
        model.organizerCurrentFile = currentFile
        model.organizerAllowed = allowed
        model.organizerSourceAllowed = sourceAllowed
        // Reported before the queue wait, so the caller shows a status while other batches run
        // first.
        progress(0, 0, if (copy) "Queued for copy" else "Queued for move")
        val move: Long
        try {
            // The worker is configured completely before enqueuing, because the queued block reads
            // its fields when it runs.
            move = MoveQueue.enqueue(
                app,
                prepared.ids,
                model.transferProgressId,
                prepared.scope
            ) {
                runOrganizerMove(app, model, copy, items, destination, organizerHistory)
            }
        } catch (exception: Exception) {
            // Releases the progress registration before the enqueue failure reaches the caller.
            model.finishTransfer()
            throw exception
        }
        try {
            // Suspends until the queued request finishes, so the counts read below are final.
            MoveQueue.await(move)
        } catch (cancelled: CancellationException) {
            // Only runs with per-folder destinations stop the transfer here and wait, without
            // cancellation, for the worker to finish its current file before the cancellation goes
            // on.
            if (destinationFolders.isNotEmpty()) {
                TransferProgress.cancel(model.transferProgressId)
                withContext(NonCancellable) { cancelMove(move) }
            }
            throw cancelled
        }
        // canceled is true when the transfer was stopped, whether by the caller, by a conflict
        // cancel or by mirror consent.
        return OrganizerMoveResult(
            model.completedMoveIds.size,
            model.skippedFiles,
            TransferProgress.shouldStop(model.transferProgressId),
            model.conflictSkipped.toList()
        )
    }

    /**
     * Wraps one transfer in the scan guard. The library's refresh is held, batch collections are
     * set up, the loop runs, and the library is released even on failure or cancellation.
     */
    internal suspend fun moveItems(
        items: List<MediaItemObj>,
        targetFolderPath: String,
        albumName: String
    ): Int {
        // The callback lets organizer runs report that they are waiting for a duplicate scan.
        val moved = ScanTransferGuard.transfer(
            items,
            targetFolderPath,
            transferProgressId,
            copyOnly,
            { reportWaitingForScan() },
            destinationFolders = destinationFolders
        ) {
            // The library view model is held on the main thread for the whole batch.
            val libraryViewModel = (getApplication<Application>() as App).libraryViewModel
            // Holds back the library's MediaStore-triggered refresh while files move.
            withContext(Dispatchers.Main) { holdLibrary(libraryViewModel) }
            // Fresh collections turn on batch mode, so the scans and move records of the whole run
            // happen in one pass at the end.
            batchIndexPaths = LinkedHashSet()
            batchMoved = ArrayList()
            manualOrganizerKeys.clear()
            // Manual moves apply the enabled auto-organize rules; copies and organizer runs do not.
            manualOrganizerRules = if (!copyOnly && organizerProgress == null) {
                // Only enabled rules are used when manual moves are checked against organizer
                // rules.
                AutoOrganizeStore.rules(getApplication<Application>()).filter { it.enabled }
            } else {
                emptyList()
            }
            try {
                // The batch end indexes the moved files and records each move (undo entry, organizer history, arrivals).
                moveItemsAfterScan(items, targetFolderPath, albumName).also { finishMoveBatch(libraryViewModel) }
            } finally {
                // NonCancellable makes sure the held library is released even when the transfer
                // coroutine was canceled.
                withContext(NonCancellable) { releaseLibrary(libraryViewModel) }
            }
        }
        // When the guard yields null, the count recorded in progressMoved is returned instead.
        return moved ?: progressMoved
    }


    /** File-system destination paths recorded during the current transfer, scanned as one batch. */
    /** Completed moves awaiting their content-URI index, applied in a single batch at the end. */

    /** Runs the prepared transfer on the transfer worker; returns the number moved. */
    internal suspend fun moveWork(albumName: String): Int =
        moveItems(pendingMoveItems, pendingTargetFolderPath, albumName)

    /**
     * Private alias used by continueMove.
     */
    private suspend fun moveMediaItems(items: List<MediaItemObj>, targetFolderPath: String, albumName: String): Int =
        moveItems(items, targetFolderPath, albumName)

    /** Hands the finished ids to the selection that started the move. */
    internal fun finishMoveOnMain() {
        // Called on the main thread by the queued block after a transfer that did not fail.
        CrossAlbumSelection.completed(completedMoveIds.toSet())
    }

    /** Holds back the library's MediaStore-triggered refresh while files move. */
    private fun holdLibrary(library: LibraryViewModel) = library.beginKnownDeletionBatch()

    /**
     * The batch finishes with an empty list, so the release reports no known deletions.
     */
    private fun releaseLibrary(library: LibraryViewModel) = library.finishKnownDeletionBatch(emptyList())

    /**
     * Starts a library refresh with false as its argument.
     */
    internal fun refreshLibraryOnMain(library: LibraryViewModel) = library.refreshMediaItems(false)

    /** Waits, once stopped, for the queued organizer run to finish its current file. */
    private suspend fun cancelMove(request: Long) {
        // Suspends until the queued request finishes.
        MoveQueue.await(request)
    }

    /**
     * The undo lambda handed to TransferCompletion calls this. It captures only the context,
     * repository, entries and copy flag, not this instance's fields.
     */
    private suspend fun finishTransferUndo(
        context: Application,
        repository: FavoritesRepository,
        entries: List<TransferCompletion.Entry>,
        copying: Boolean,
    ) {
        // A new instance does the undo on the transfer dispatcher, so it does not disturb this
        // instance's pending state.
        withContext(TransferExecution.dispatcher) {
            MoveMediaViewModel(context, repository).undoCompletedTransfer(entries, copying)
        }
    }

    /**
     * Only organizer runs show this status, with the current moved and skipped counts.
     */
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
    internal suspend fun finishBatchIndexing() {
        // Runs at the end of a batch, after the loop has queued every source and destination path.
        val app = getApplication<Application>()
        // Outside a batch the list is empty and only the moved pairs, if any, are recorded.
        val paths = (batchIndexPaths ?: emptySet()).toList()
        organizerProgress?.invoke(progressMoved, skippedFiles, "Updating moved files in the library…")
        // Switches the progress display to its indexing stage.
        TransferProgress.indexing(transferProgressId)
        var indexed = true
        // Content URIs keyed by absolute path, written from the scanner's callback thread.
        val uriByPath = ConcurrentHashMap<String, Uri>()
        LibraryDebugLog.mark(app, "move.batch.index.start", "paths=${paths.size}")
        // Paths are scanned in chunks of 128, and each chunk waits at most 60 seconds. For
        // example, 300 paths scan as 128, 128 and 44.
        paths.chunked(128).forEach { chunk ->
            val completed = withTimeoutOrNull(60_000) {
                suspendCancellableCoroutine<Unit> { continuation ->
                    val remaining = AtomicInteger(chunk.size)
                    // Each path reports once through the callback. A null uri marks the batch as
                    // not fully indexed, and the counter resumes the coroutine after the chunk's
                    // last path.
                    MediaScannerConnection.scanFile(app, chunk.toTypedArray(), null) { path, uri ->
                        if (uri != null) uriByPath[path] = uri else indexed = false
                        // Resuming only on the last callback means one wait covers the whole
                        // chunk.
                        if (remaining.decrementAndGet() == 0) continuation.resume(Unit)
                    }
                }
            }
            // A chunk that timed out also marks the batch as not fully indexed.
            if (completed == null) indexed = false
        }
        // Record each move, re-reading the destination's metadata when it was indexed.
        (batchMoved ?: emptyList()).forEach { (original, destination) ->
            val path = File(destination.folderPath ?: "", destination.nameRaw ?: "").absolutePath
            // The lookup key is built with File.absolutePath, the same way scannedDestination
            // queued the path, so the two strings match.
            val uri = uriByPath[path]
            // Destinations without a scanned uri keep the provisional item built during the loop.
            val indexedDestination = if (uri == null) {
                destination
            } else {
                // Metadata is read again through the new content uri, and the provisional item is
                // kept when the read returns null.
                readMediaMetadata(app, destination.copy(uri = uri), false) ?: destination
            }
            // Recording happens after indexing, so undo entries and remaps see the indexed
            // destination.
            recordMovedItem(original, indexedDestination)
        }
        // Reports whether every chunk finished and every path returned a uri.
        TransferProgress.indexed(transferProgressId, indexed)
        LibraryDebugLog.mark(app, "move.batch.indexed", "paths=${paths.size} indexed=${uriByPath.size}")
    }

    /**
     * Records one completed move: its undo entry, organizer marks and history, arrivals, pins,
     * favorites and visibility state.
     */
    private suspend fun recordMovedItem(original: MediaItemObj, destination: MediaItemObj) {
        // Called for every successful item, either at once or from finishBatchIndexing in batch
        // mode.
        val app = getApplication<Application>()
        // The entry made in the loop is rebuilt with the indexed destination and keeps its
        // original item and overwrite backup. Undo workers keep no entries.
        if (!undoTransfer) undoEntries[original.id]?.let { entry ->
            undoEntries[original.id] = TransferCompletion.Entry(entry.original, destination, entry.overwritten)
        }
        // The key joins the destination path with its size and modification value. For example, a
        // 2048-byte a.jpg in /x/Pictures starts with "/x/Pictures/a.jpg:2048:".
        val key = "${destination.folderPath}/${destination.nameRaw}:${destination.size}:${destination.dateModified}"
        // Organizer runs mark the destination as moved, and can add a history entry.
        val autoOrganizerMove = organizerProgress != null
        if (autoOrganizerMove) {
            AutoOrganizeStore.recordMoved(app, key)
            // The history entry's last argument is true when this move overwrote nothing.
            if (recordOrganizerHistory) AutoOrganizeHistory.file(
                app,
                "Moved",
                original,
                destination,
                undoEntries[original.id]?.overwritten == null,
            )
        }
        // Undo moves also mark their key in AutoOrganizeStore.
        if (undoTransfer) AutoOrganizeStore.recordMoved(app, key)
        // Track the destination of a manual move that matches an organizer rule.
        if (!copyOnly && organizerProgress == null && manualOrganizerRules.any {
                // A manual move whose destination matches an enabled rule keeps its key for later
                // use.
                it.matches(destination.folderPath.orEmpty(), destination.nameRaw.orEmpty(), destination.dateAdded)
            }) manualOrganizerKeys.add(key)
        // A copy only registers an arrival. A move also carries pins, favorites and visibility
        // over from the old id to the new one.
        if (copyOnly) {
            MediaArrivals.get(app).copied(destination)
        } else {
            // Arrivals record a move with both its source and its destination.
            MediaArrivals.get(app).moved(original, destination)
            // Pins are remapped outside the try below, so an exception here is not caught by it.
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
        // Reconciliation of the moved item runs on the main thread.
        withContext(Dispatchers.Main) {
            reconcileMovedItems(app, original, destination)
        }
    }



    // Items waiting for permission
    // Per-source-folder destinations; folders without an entry use the run's target folder.

    private suspend fun moveItemsAfterScan(items: List<MediaItemObj>, targetFolderPath: String, albumName: String): Int {
        // The loop resumes from the saved count and index. The result is the count moved, -1 when
        // paused for Android 10 approval, or -2 for a security failure on other versions.
        var moved = progressMoved
        // After a pause, nextMoveIndex still points at the item that raised the exception, so that
        // item is tried again.
        var index = nextMoveIndex
        // Marks the transfer as started, including on a resumed call.
        TransferProgress.start(transferProgressId)
        // Each pass handles one item, and the stop check below ends the loop early.
        while (index < items.size) {
            // An organizer's disallowed state is turned into a cancel, which the next line acts
            // on.
            organizerAllowed?.let { allowed -> if (!allowed()) TransferProgress.cancel(transferProgressId) }
            // The progress registry is the one stop signal, set by callers, by conflict cancels
            // and by mirror consent.
            if (TransferProgress.shouldStop(transferProgressId)) break
            // Cleared so a guarded update failure for the previous item does not affect this one.
            organizerSourceChanged = false
            val originalItem = items[index]
            val verifySource = organizerSourceAllowed
            // Organizer runs read the source's current location again. A failed read becomes null
            // and the item is skipped below.
            val item = if (verifySource == null) originalItem else runCatching { currentMediaLocation(app, originalItem) }.getOrNull()
            // Skip sources that were moved, renamed or deleted since they were matched.
            if (verifySource != null && (item == null || item.folderPath?.trimEnd(*charArrayOf()) != originalItem.folderPath?.trimEnd(*charArrayOf()) || item.nameRaw != originalItem.nameRaw || !verifySource(item))) {
                // Skipped sources count toward skippedFiles, so the queued path does not report
                // them as failures.
                skippedFiles++
                nextMoveIndex = index + 1
                TransferProgress.skipped(transferProgressId, originalItem)
                organizerProgress?.invoke(progressMoved, skippedFiles, "Skipped a file that moved or was deleted after matching")
                index++
                continue
            }
            if (item == null) {
                index++
                continue
            }
            // A source without a folder uses the empty string, which can only match an
            // empty-string entry in destinationFolders.
            val sourceFolder = item.folderPath ?: ""
            // A source folder with no entry uses the run's target.
            val itemTargetFolder = destinationFolders[sourceFolder] ?: targetFolderPath
            // Prompts are allowed for manual moves and foreground organizer runs. A refusal stops
            // the whole transfer and leaves the remaining sources where they are.
            if (!mirrorMoveConsent.allow(app, transferProgressId, item.nameRaw ?: "", sourceFolder, itemTargetFolder, copyOnly, organizerProgress == null || organizerMayPrompt)) {
                organizerProgress?.invoke(progressMoved, skippedFiles, "Mirror destination needs approval · source files retained")
                TransferProgress.cancel(transferProgressId)
                break
            }
            // Progress and the organizer callback are told the current file before any work starts
            // on it.
            TransferProgress.file(transferProgressId, item, itemTargetFolder)
            // When nameRaw is null, the display name takes its place in the reported path.
            organizerCurrentFile?.invoke(File(sourceFolder, item.nameRaw ?: item.name).path, itemTargetFolder)

            // Errors inside this block end the loop in different ways. Security errors may pause
            // or fail the transfer, cancellation propagates, and any other exception returns the
            // count so far.
            try {
                organizerProgress?.invoke(moved, skippedFiles, "${if (copyOnly) "Copying" else "Moving"} ${item.nameRaw}")
                LibraryDebugLog.mark(app, "move.item.start", "index=$index${item.id} name=${item.nameRaw} from=${item.folderPath} target=$itemTargetFolder")
                // Direct file access exists before Android 10, or from Android 11 with all-files
                // access. Android 10 never counts as full access here.
                val hasFullStorageAccess = Build.VERSION.SDK_INT < 29 || (Build.VERSION.SDK_INT >= 30 && Environment.isExternalStorageManager())
                // The pair means: (false, null) there is no conflict or a rename was chosen, so
                // the normal path runs; (true, null) the item was skipped or the transfer
                // canceled; (true, item) an overwrite already finished.
                val resolution = resolveConflict(item, itemTargetFolder)
                // The conflict ended without a destination, so the source stays where it is.
                if (resolution.first && resolution.second == null) {
                    conflictSkipped.add(item)
                    // A cancel decision ends the loop without counting the item as skipped.
                    if (TransferProgress.shouldStop(transferProgressId)) break
                    // A skip decision counts the item and moves on to the next one.
                    skippedFiles++
                    if (organizerProgress != null && recordOrganizerHistory) {
                        AutoOrganizeHistory.file(app, "Skipped · source retained", item)
                    }
                    organizerProgress?.invoke(moved, skippedFiles, "Skipped ${item.nameRaw}")
                    TransferProgress.skipped(transferProgressId, item)
                    nextMoveIndex = index + 1
                    index++
                    continue
                }

                // An overwrite result is used as it is. Moves use the rename-first chain. Copies
                // try a direct verified copy when there is full access, then a copy through the SD
                // card tree, and then a MediaStore insert.
                val success = when {
                    resolution.first -> resolution.second
                    !copyOnly -> moveMatchedFile(item, itemTargetFolder)
                    else -> (if (hasFullStorageAccess) copyLegacyFile(item, itemTargetFolder) else null)
                        ?: moveWithSdCardAccess(item, itemTargetFolder)
                        ?: autoMoveToPrimary(item, itemTargetFolder)
                }

                // Increment progress counter and update notification
                if (success != null) {
                    // The overwrite backup made for this item goes into its undo entry and is then
                    // cleared, so the next item does not inherit it.
                    if (!undoTransfer) undoEntries[item.id] = TransferCompletion.Entry(item, success, overwriteBackup)
                    // Cleared for every success, including on undo workers that keep no entries.
                    overwriteBackup = null
                    completedMoveIds.add(item.id)
                    organizerCurrentFile?.invoke(File(success.folderPath ?: "", success.nameRaw ?: success.name).path, itemTargetFolder)
                    // In batch mode the pair waits for indexing. Otherwise it is recorded now with
                    // the scanned destination.
                    if (batchMoved != null) {
                        batchMoved?.add(item to success)
                    } else {
                        recordMovedItem(item, success)
                    }
                    // The local count and progressMoved advance together, so a pause returns to
                    // the right count.
                    moved++
                    progressMoved = moved
                    LibraryDebugLog.mark(app, "move.item.done", "${item.id} moved=$moved/$progressTotal")
                    MoveNotificationHelper.showProgress(app, moved, progressTotal, albumName, copyOnly)
                } else {
                    LibraryDebugLog.mark(app, "move.item.not_moved", "${item.id}")
                }
                // Organizer history notes failed items whose source was left in place.
                if (organizerProgress != null && recordOrganizerHistory && success == null) {
                    AutoOrganizeHistory.file(app, "Move failed · source retained", item)
                }
                organizerProgress?.invoke(moved, skippedFiles, if (success != null) "${if (copyOnly) "Copied" else "Moved"} ${item.nameRaw}" else "Could not ${if (copyOnly) "copy" else "move"} ${item.nameRaw}")
                // Reports the item as done, with whether it succeeded.
                TransferProgress.fileDone(transferProgressId, item, success != null)
                // Advanced on success and on failure alike; only a pause leaves the index on the
                // current item.
                nextMoveIndex = index + 1
            } catch (e: SecurityException) {
                // The exception message is logged before the version-specific handling below.
                LibraryDebugLog.mark(app, "move.item.security", "${item.id} message=${e.message}")
                // Condition Check: Handles version-specific responses to security exceptions.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    // Scoped Storage (Android 10): Use the user-approval flow for this item.
                    val recoverableException = e as? RecoverableSecurityException
                        ?: throw e // If it's not recoverable, something is wrong.

                    // Save state and wait for the user to approve.
                    pendingMoveItems = items
                    // The count is saved for continueMove. nextMoveIndex is deliberately left on
                    // this item.
                    progressMoved = moved
                    // postValue is used because the loop runs on the transfer dispatcher.
                    permissionForMoveMLD.postValue(SingleEvent(recoverableException.userAction.actionIntent.intentSender))
                    // -1 tells continueMove to keep the pending state and publish nothing.
                    return -1
                } else {
                    // Other Android versions: treat as permission denial (no recovery path)
                    return -2
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the transfer coroutine ends normally.
                throw e
            } catch (e: Exception) {
                // Any other failure stops the loop and returns the items finished before it.
                AppDiagnostics.report("move.item", e)
                LibraryDebugLog.mark(app, "move.item.exception", "${item.id} message=${e.message}")
                return moved
            }
            // Only reached after a handled item. Skips have already advanced the index and
            // continued.
            index++
        }

        // The count moved once every item is handled or the transfer stopped.
        return moved
    }



    /** Returns whether the conflict was handled and, after an overwrite, the scanned destination. */
    private suspend fun resolveConflict(item: MediaItemObj, folder: String): Pair<Boolean, MediaItemObj?> {
        // The target is found through direct file access, a granted document tree or a MediaStore
        // path query, and then a decision is applied.
        val ctx = getApplication<Application>()
        // The restore name wins over the source's raw name. Without either, there is nothing to
        // compare and no conflict.
        val name = restoreName ?: item.nameRaw ?: return false to null
        // The conflicting target is the chosen name in the destination folder.
        val targetFile = File(folder, name)
        val sourceFile = File(item.folderPath ?: "", item.nameRaw ?: "")
        // True when the target is a readable and writable file, so its size, time and uri can be
        // read directly.
        val fileRoot = targetFile.isFile && targetFile.canRead() && targetFile.canWrite()

        // Whether the folder can be used directly decides if a document tree is searched below.
        val accessible = DirectMoveNames.accessible(File(folder))
        // The name is still free, so there is no conflict to settle.
        if (DirectMoveNames.available(File(folder), name))
            return false to null

        // Locate the existing target and its size and modification time.
        val treeUri = if (accessible) null else findTreeForPath(folder)
        // The tree lookup may create the relative folder while searching; the document is null
        // when the file is not there.
        val existing = if (treeUri != null) {
            val relative = getRelativePathForTree(treeUri, folder)
            val folderDoc = if (relative != null)
                getOrCreateFolder(treeUri, relative)
            else null

            folderDoc?.findFile(name)
        } else null

        // A file uri is preferred, then the document's uri.
        var targetUri: Uri? = if (fileRoot) Uri.fromFile(targetFile) else existing?.uri
        // Document sizes and times fall back to 0 when no document was found.
        var targetSize = if (fileRoot) targetFile.length() else existing?.length() ?: 0L
        var targetMod = if (fileRoot) targetFile.lastModified() else existing?.lastModified() ?: 0L

        // When neither route found the target, MediaStore is asked for a row at the same absolute
        // path.
        if (targetUri == null) {
            // The query matches the DATA column against the target's path and reads its id, size
            // and modification time.
            ctx.contentResolver.query(
                MediaStore.Files.getContentUri("external"),
                arrayOf(
                    MediaStore.MediaColumns._ID,
                    MediaStore.MediaColumns.SIZE,
                    MediaStore.MediaColumns.DATE_MODIFIED
                ),
                "${MediaStore.MediaColumns.DATA}=?",
                arrayOf(targetFile.path),
                null
            )?.use { c ->

                if (c.moveToFirst()) {
                    val id = c.getLong(0)
                    targetUri = ContentUris.withAppendedId(
                        MediaStore.Files.getContentUri("external"),
                        id
                    )
                    targetSize = c.getLong(1)
                    // MediaStore keeps DATE_MODIFIED in seconds, so it is scaled to milliseconds.
                    // For example, 1,000 becomes 1,000,000, which matches File.lastModified.
                    targetMod = c.getLong(2) * 1000
                }
            }
        }

        // When nothing exists at the target, the move goes ahead without a conflict.
        val conflict = targetUri ?: return false to null

        // File.lastModified returns 0 when the source cannot be read directly.
        var sourceModified = sourceFile.lastModified()

        // When that happens, the source's MediaStore row supplies the time, in seconds scaled to
        // milliseconds.
        if (sourceModified <= 0) {
            // A failed query leaves the time at 0, which later makes a NEWER decision skip.
            runCatching {
                item.uri?.let { uri ->
                    ctx.contentResolver.query(
                        uri,
                        arrayOf(MediaStore.MediaColumns.DATE_MODIFIED),
                        null,
                        null,
                        null
                    )?.use { c ->

                        if (c.moveToFirst())
                            sourceModified = c.getLong(0) * 1000
                    }
                }
            }
        }

        // A choice made for all files is reused for every later conflict.
        if (conflictPolicy == null) {
            // Organizer runs show that they are waiting while a prompt is open.
            organizerProgress?.invoke(progressMoved, skippedFiles, "Waiting for your filename conflict decision")
        }

        // The order is a remembered all-files decision, then a stored preference for this name,
        // then a prompt with both sizes, times and paths.
        val decision = conflictPolicy
            ?: TransferConflictPreferences.read(ctx, name)
            ?: TransferConflicts.ask(
                TransferConflicts.Request(
                    transfer = transferProgressId,
                    name = name,
                    sourceSize = item.size,
                    targetSize = targetSize,
                    sourceDate = sourceModified,
                    targetDate = targetMod,
                    copyOnly = copyOnly,
                    sourcePath = sourceFile.path,
                    targetPath = targetFile.path
                )
            ).also {
                // A decision for all files is remembered unless it is a cancel, which already
                // stops the transfer.
                if (it.all && it.action != TransferConflicts.Action.CANCEL)
                    conflictPolicy = it
            }

        // The action decides whether the item is skipped, renamed, overwritten or the transfer
        // canceled.
        when (decision.action) {

            // Cancel stops the transfer and leaves this source untouched.
            TransferConflicts.Action.CANCEL -> {
                TransferProgress.cancel(transferProgressId)
                return true to null
            }

            // Skip leaves the source and the existing target untouched and moves to the next item.
            TransferConflicts.Action.SKIP -> return true to null

            // Rename reports no conflict, so the normal path writes under a unique name.
            TransferConflicts.Action.RENAME -> return false to null

            // Newer overwrites only when both times are known and the source is later. For
            // example, a source at 5,000 and a target at 4,000 are overwritten, while a target at
            // 0 is skipped.
            TransferConflicts.Action.NEWER -> {

                if (!(sourceModified > 0 && targetMod > 0 &&
                    sourceModified > targetMod)
                ) {
                    return true to null
                }
            }

            // Overwrite goes straight to the replacement below.
            TransferConflicts.Action.OVERWRITE -> {}

            else -> {
                // Any other action is treated like a cancel.
                TransferProgress.cancel(transferProgressId)
                return true to null
            }
        }

        // The source may have changed while the prompt was shown.
        if (!organizerSourceStillCurrent(item)) return true to null
        // When source and target are the same file, or the source uri is the conflicting row, the
        // overwrite is skipped.
        if (sourceFile.canonicalPath == targetFile.canonicalPath || item.uri == conflict)
            return true to null

        // The source is staged in the cache first, so the target is only replaced with a complete,
        // size-checked copy.
        val temp = File.createTempFile("transfer-overwrite-", ".bin", ctx.cacheDir)
        // The staged temp file is deleted in the finally block whatever happens.
        try {
            // Direct reads are used when possible, and the item's content uri otherwise. A missing
            // uri fails through requireNotNull.
            val input = if (sourceFile.isFile && sourceFile.canRead())
                FileInputStream(sourceFile)
            else ctx.contentResolver.openInputStream(requireNotNull(item.uri)) ?: error("Cannot read source")
            input.use { source -> FileOutputStream(temp).use { source.copyTo(it) } }
            // When the item's size is known, a staged copy of a different length means the source
            // changed, and the overwrite is abandoned.
            if (item.size > 0 && temp.length() != item.size) throw IllegalStateException("Source size changed")

            // The verifying stage covers both the backup and the replacement.
            TransferProgress.verifying(transferProgressId)
            // Backups go in app storage under transfer-undo, so they outlive the cache until
            // finishTransfer or undo uses them.
            val undoRoot = File(ctx.filesDir, "transfer-undo").apply { mkdirs() }
            // Each backup gets a unique temp name, so several overwrites in one transfer do not
            // collide.
            val undo = File.createTempFile("transfer-undo-", ".bin", undoRoot)
            // Keep a copy of the old target so that it can be put back.
            try {
                // The old target's bytes are copied before the replace, so undo can put them back.
                ctx.contentResolver.openInputStream(conflict)!!.use { old -> undo.outputStream().use { old.copyTo(it) } }

                // VerifiedMediaOverwrite writes the staged bytes over the conflicting uri.
                VerifiedMediaOverwrite.replace(ctx, conflict, temp)
                // The backup is only recorded after the replace succeeds. On failure it is deleted
                // and the error goes to the loop.
                overwriteBackup = undo
            } catch (e: Exception) {
                // A backup of a target that was never replaced is discarded.
                undo.delete()
                throw e
            }

            // A copy keeps its source, so only moves remove it after the overwrite.
            if (!copyOnly) {
                // Organizer sources held by MediaStore are deleted by their row and source path.
                val sourceResolver = organizerSourceAllowed
                // For organizer runs, a MediaStore delete also checks the DATA path, so a row that
                // has moved since is not deleted.
                val deleted = if (sourceResolver != null && item.uri?.authority == MediaStore.AUTHORITY) {
                    // The delete counts as done when it removes at least one row.
                    ctx.contentResolver.delete(item.uri!!, MediaStore.MediaColumns.DATA + "=?",
                        arrayOf(sourceFile.path)
                    ) > 0
                } else {
                    // Otherwise the source is deleted as a file, then as a document, then through
                    // the resolver.
                    if (sourceFile.isFile && sourceFile.canWrite()) sourceFile.delete()
                    else if (item.uri?.authority?.endsWith(".documents") == true)
                        DocumentsContract.deleteDocument(ctx.contentResolver, item.uri!!)
                    else ctx.contentResolver.delete(requireNotNull(item.uri), null, null) > 0
                }
                // When the source could not be removed, the old target is restored from its backup
                // before the error is thrown, so the move does not end with both copies.
                if (!deleted) {
                    // The backup is cleared in the finally block even if restoring the old target
                    // fails.
                    try {
                        // The backup's bytes are written back over the conflicting uri, and the
                        // backup file is then deleted.
                        VerifiedMediaOverwrite.replace(ctx, conflict, undo)
                        undo.delete()
                    } finally {
                        overwriteBackup = null
                    }
                    throw IllegalStateException("Original could not be removed; destination restored")
                }
                // The removed source path is indexed, so MediaStore drops it.
                indexPath(sourceFile.path)
            }
            // The destination is built from the conflicting uri, which is used if no scan result
            // arrives.
            return true to scannedDestination(item, folder, name, conflict)
        } finally {
            // Deleted on success and on every failure path.
            temp.delete()
        }
    }

    /**
     * Tries a MediaStore rename first, then a direct file move, then a copy through a document
     * tree. Organizer runs check the source again before each fallback.
     */
    private suspend fun moveMatchedFile(item: MediaItemObj, destination: String): MediaItemObj? {
        // Direct file access works before scoped storage or with all-files access.
        val processStorage = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()
        // A MediaStore rename needs Android 10 or later and a source folder in primary storage.
        val mediaStoreSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            item.folderPath?.let(::toRelativePath) != null
        // A SecurityException from this call reaches the loop's handler.
        val mediaStore = if (mediaStoreSupported) moveMediaStoreItem(item, destination) else null
        // A guarded update that matched no row means the source moved away, so the fallbacks are
        // not tried.
        if (mediaStore != null || organizerSourceChanged) return mediaStore
        // Organizer sources are checked again before a fallback touches them.
        if (!organizerSourceStillCurrent(item)) return null
        // Direct moves need the same storage access as processStorage above.
        val legacy = if (processStorage) moveLegacyFile(item, destination) else null
        if (legacy != null) return legacy
        // The document-tree route needs Android 10 or later and a source that is still current.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            organizerSourceStillCurrent(item)) {
            moveWithSdCardAccess(item, destination)
        } else {
            null
        }
    }
    /**
     * Moves a row by changing its RELATIVE_PATH and DISPLAY_NAME through the resolver. It returns
     * null when this route cannot be used.
     */
    private fun moveMediaStoreItem(mediaItem: MediaItemObj, targetFolderPath: String): MediaItemObj? {
        val context = getApplication<Application>()
        // Only items that have a content uri can be updated this way.
        val uri = mediaItem.uri ?: return null
        // Rows from other providers, and items for which RecycleFileExtras.generic returns true,
        // go to the fallbacks.
        if (uri.authority != MediaStore.AUTHORITY || RecycleFileExtras.generic(mediaItem)) return null
        // The target must lie inside primary external storage to have a relative path.
        val relativePath = toRelativePath(targetFolderPath) ?: run {
            LibraryDebugLog.mark(context, "move.mediastore.skip", "id=${mediaItem.id} reason=relative_path target=$targetFolderPath")
            return null
        }
        // The restore name takes precedence over the raw name, and without either the route is
        // skipped.
        val sourceName = restoreName ?: mediaItem.nameRaw ?: return null
        // A candidate counts as taken when a MediaStore row already exists at that absolute path.
        val name = MoveFileNames.unique(sourceName) { fileName ->
            context.contentResolver.query(MediaStore.Files.getContentUri("external"), arrayOf(MediaStore.Files.FileColumns._ID), "${MediaStore.Files.FileColumns.DATA}=?", arrayOf(File(targetFolderPath, fileName).absolutePath), null)?.use { it.moveToFirst() } ?: false
        }
        // Changing RELATIVE_PATH and DISPLAY_NAME on the row makes MediaStore move and rename the
        // file.
        val values = ContentValues().apply {
            put(MediaStore.Files.FileColumns.RELATIVE_PATH, relativePath)
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        }
        // runCatching turns failures into null, except for the SecurityException that is rethrown.
        return runCatching {
            // Organizer runs add a DATA selection, so the update only applies while the file is
            // still at the matched path.
            val updated = context.contentResolver.update(
                uri,
                values,
                organizerSourceAllowed?.let { "${MediaStore.Files.FileColumns.DATA}=?" },
                organizerSourceAllowed?.let { arrayOf(File(mediaItem.folderPath.orEmpty(), mediaItem.nameRaw.orEmpty()).path) }
            )
            // Zero rows under that selection is read as the source having changed.
            if (updated == 0 && organizerSourceAllowed != null) organizerSourceChanged = true
            LibraryDebugLog.mark(context, "move.mediastore.result", "id=${mediaItem.id} relative=$relativePath updated=$updated")
            // A successful update is read back through the same uri with the new name and folder.
            if (updated <= 0) null else readMediaMetadata(
                context,
                mediaItem.copy(nameRaw = name, name = File(targetFolderPath).name, folderPath = targetFolderPath),
                false
            )
        }.getOrElse { throwable ->
            if (throwable is SecurityException) throw throwable
            // Other failures are logged and the next route is tried.
            LibraryDebugLog.mark(context, "move.mediastore.exception", "id=${mediaItem.id} message=${throwable.message}")
            null
        }
    }
    /**
     * Copies the file into a granted document tree, checks the copy by SHA-256 and length, and for
     * moves then deletes the source. Any failure removes the new document and returns null.
     */
    internal suspend fun moveWithSdCardAccess(mediaItem: MediaItemObj, targetFolderPath: String): MediaItemObj? {
        val context = getApplication<Application>()
        // A granted read-write tree must cover the target folder.
        val treeUri = findTreeForPath(targetFolderPath) ?: run {
            LibraryDebugLog.mark(context, "move.sd.skip", "id=${mediaItem.id} reason=no_tree_uri")
            return null
        }
        // Returns null when the target folder cannot be expressed relative to the tree.
        val relativePath = getRelativePathForTree(treeUri, targetFolderPath) ?: run {
            LibraryDebugLog.mark(context, "move.sd.skip", "id=${mediaItem.id} reason=relative_path target=$targetFolderPath tree=$treeUri")
            return null
        }
        // Missing folders along the relative path are created.
        val targetFolder = getOrCreateFolder(treeUri, relativePath) ?: run {
            LibraryDebugLog.mark(context, "move.sd.skip", "id=${mediaItem.id} reason=target_folder relative=$relativePath")
            return null
        }
        val sourceName = mediaItem.nameRaw ?: run {
            LibraryDebugLog.mark(context, "move.sd.skip", "id=${mediaItem.id} reason=no_name")
            return null
        }
        val sourceUri = mediaItem.uri ?: run {
            LibraryDebugLog.mark(context, "move.sd.skip", "id=${mediaItem.id} reason=no_uri")
            return null
        }

        // The name is made unique within the target folder. The restore name is used when set.
        val name = uniqueDocumentName(targetFolder, restoreName ?: sourceName)
        // A blank MIME type falls back to the resolver's type, and then to
        // application/octet-stream.
        val mimeType = mediaItem.mimeType?.ifBlank { null }
            ?: context.contentResolver.getType(sourceUri)
            ?: "application/octet-stream"
        // createFile can return null, which ends this route before any bytes are written.
        val targetFile = targetFolder.createFile(mimeType, name) ?: return null
        // Without a folder path there is no source path, and the media uri is used instead.
        val absoluteSourcePath = mediaItem.folderPath?.let { File(it, sourceName).absolutePath }
        // When the source also lies in a granted tree, it is read and deleted through its document
        // uri.
        val sourceTree = absoluteSourcePath?.let(::findTreeForPath)
        // A source document uri needs both a source tree and a source path.
        val treeSourceUri = if (sourceTree == null || absoluteSourcePath == null) {
            null
        } else {
            val root = Environment.getExternalStorageDirectory().absolutePath
            MovePaths.documentId(root, absoluteSourcePath)?.let {
                DocumentsContract.buildDocumentUriUsingTree(sourceTree, it)
            }
        }
        // The document uri is preferred, and the media uri is used otherwise.
        val readUri = treeSourceUri ?: sourceUri
        // The digest is fed during the copy, so the source is read only once.
        val expectedDigest = MessageDigest.getInstance("SHA-256")

        // Any exception in the copy or the check fails the whole route.
        runCatching {
            var bytes = 0L
            (context.contentResolver.openInputStream(readUri) ?: error("Could not open source")).use { input ->
                (context.contentResolver.openOutputStream(targetFile.uri, "w") ?: error("Could not open destination")).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    // Copies in 64 KiB chunks. Each chunk updates the digest and reports the
                    // running byte count.
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        expectedDigest.update(buffer, 0, read)
                        bytes += read
                        TransferProgress.bytes(transferProgressId, bytes)
                    }
                }
            }
            // The progress display enters its verifying stage before the new document is read
            // back.
            TransferProgress.verifying(transferProgressId)
            // The new document is read back in full and hashed separately.
            val verifyDigest = MessageDigest.getInstance("SHA-256")
            // The count of bytes read back is compared with the count written.
            val verifiedBytes = (context.contentResolver.openInputStream(targetFile.uri) ?: error("Could not verify destination")).use { input -> var total = 0L
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    verifyDigest.update(buffer, 0, read)
                    total += read
                }
                total
            }
            val expected = expectedDigest.digest()
            // The check fails when the counts differ, the hashes differ, or a known item size does
            // not match. For example, an item of 5,000 bytes that copied 4,096 fails.
            if (bytes != verifiedBytes || !expected.contentEquals(verifyDigest.digest()) || mediaItem.size > 0L && mediaItem.size != bytes) error("Check failed.")
            LibraryDebugLog.mark(context, "move.copy.verified", "id=${mediaItem.id} bytes=$bytes sha256=${expected.joinToString("") { "%02x".format(it) }}")
        }.onSuccess {
            // The source is deleted only after verification, so a failed check never loses the
            // original.
            if (!copyOnly) {
                // A delete failure or exception counts as not deleted.
                val sourceDeleted = runCatching {
                    if (treeSourceUri != null) {
                        DocumentsContract.deleteDocument(context.contentResolver, treeSourceUri)
                    } else {
                        context.contentResolver.delete(sourceUri, null, null) > 0
                    }
                }.getOrDefault(false)
                // When the source stays, the new copy is removed, so the move does not leave two
                // copies.
                if (!sourceDeleted) {
                    LibraryDebugLog.mark(context, "move.sd.delete_source_failed", "id=${mediaItem.id}")
                    targetFile.delete()
                    return null
                }
            }
        }.onFailure {
            // Any copy or check failure removes the partly written document.
            targetFile.delete()
            return null
        }
        // For moves, the removed source path is indexed so MediaStore drops it.
        if (!copyOnly) {
            absoluteSourcePath?.let(::indexPath)
        }
        // The new document's uri is used as the destination's uri when the scanner gives none.
        return scannedDestination(mediaItem, targetFolderPath, name, targetFile.uri)
    }


    // Preferred destination file name; the source file's name is used when unset.


    internal suspend fun autoMoveToPrimary(item: MediaItemObj, targetFolderPath: String): MediaItemObj? {
        // MediaStore inserts with RELATIVE_PATH need Android 10 or later.
        if (Build.VERSION.SDK_INT < 29) return null
        // The target must lie in primary external storage.
        val path = toRelativePath(targetFolderPath) ?: return null
        // The first segment of the relative path, for example "Pictures" for "Pictures/Trips".
        val root = path.substringBefore('/')
        // Only these four top-level folders are accepted. A target such as "Documents/x" returns
        // null.
        if (root !in setOf("Download", "Pictures", "Movies", "DCIM")) return null

        val app = getApplication<Application>()
        val uri = item.uri ?: return null
        val name = item.nameRaw ?: return null
        val oldPath = item.folderPath?.let { File(it, name).absolutePath } ?: return null
        // A move deletes the original through its document uri, so the source must lie in a
        // granted tree. Copies skip this check.
        if (!copyOnly && findTreeForPath(oldPath) == null) return null

        // The collection is chosen from the path and media type. Only paths below "Download/" go
        // to Downloads; "Download" on its own uses the type-based choice.
        val collection = when {
            // Paths under Download go in the Downloads collection.
            path.startsWith("Download/") -> MediaStore.Downloads.EXTERNAL_CONTENT_URI
            item.isVideo -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            item.isImage -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            else -> MediaStore.Files.getContentUri("external")
        }

        // A candidate counts as taken when a MediaStore row already exists at that absolute path
        // in the target.
        val storageName = MoveFileNames.unique(restoreName ?: name) {
            val duplicate = app.contentResolver.query(
                MediaStore.Files.getContentUri("external"),
                arrayOf(MediaStore.MediaColumns._ID),
                "${MediaStore.MediaColumns.DATA}=?",
                arrayOf(File(targetFolderPath, it).absolutePath),
                null
            )
            duplicate?.use { cursor -> cursor.moveToFirst() } ?: false
        }

        val resolver = app.contentResolver
        // The row is inserted as pending, and IS_PENDING is cleared only after the copy is
        // verified.
        val destination = resolver.insert(collection, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, storageName)
            put(MediaStore.MediaColumns.MIME_TYPE, item.mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, path)
            // IS_PENDING 1 marks the new row as still being written.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }) ?: return null

        val sourcePath = item.folderPath?.let { File(it, name).absolutePath }
        // Document URI of the source inside a granted tree, used to delete the original after the copy.
        val documentUri = sourcePath?.let { absolute ->
            findTreeForPath(absolute)?.let { tree ->
                val root = Environment.getExternalStorageDirectory().absolutePath
                MovePaths.documentId(root, absolute)?.let {
                    DocumentsContract.buildDocumentUriUsingTree(tree, it)
                }
            }
        }
        // The document uri is preferred for reading, and the media uri is used otherwise.
        val source = documentUri ?: uri
        // Fed during the copy and compared with a second hash of the new row.
        val digest = MessageDigest.getInstance("SHA-256")
        // Missing streams fail the block through error, just as a failed check does.
        val completed = runCatching {
            var bytes = 0L
            resolver.openInputStream(source)?.use { input ->
                resolver.openOutputStream(destination, "w")?.use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        bytes += read
                        TransferProgress.bytes(transferProgressId, bytes)
                    }
                } ?: error("Could not open destination")
            } ?: error("Could not open source")

            // The progress display enters its verifying stage before the new row is read back.
            TransferProgress.verifying(transferProgressId)
            val verify = MessageDigest.getInstance("SHA-256")
            var copied = 0L
            resolver.openInputStream(destination)?.use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    verify.update(buffer, 0, read)
                    copied += read
                }
            } ?: error("Could not verify destination")
            val sourceHash = digest.digest()
            val destinationHash = verify.digest()
            // The same three checks as the document-tree copy: equal byte counts, equal hashes,
            // and a matching size when it is known.
            if (bytes != copied ||
                !sourceHash.contentEquals(destinationHash) ||
                (item.size > 0L && item.size != bytes)
            ) error("Check failed.")
            LibraryDebugLog.mark(app, "move.copy.verified", "id=${item.id} bytes=$bytes sha256=${sourceHash.joinToString("") { "%02x".format(it) }}")
        }
        // A failed copy removes the pending row it inserted.
        if (completed.isFailure) {
            app.contentResolver.delete(destination, null, null)
            return null
        }

        // Clearing IS_PENDING publishes the row. It counts only when an update changed a row.
        val finalized = runCatching {
            resolver.update(destination, ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }, null, null) > 0
        }
        // When the row could not be published, it is removed, so no pending entry stays behind.
        if (finalized.getOrDefault(false) != true) {
            app.contentResolver.delete(destination, null, null)
            return null
        }

        // Moves delete the source only through its document uri. Without one the delete counts as
        // failed.
        if (!copyOnly) {
            // An exception during the document delete also counts as failed.
            val deleted = runCatching {
                documentUri != null && DocumentsContract.deleteDocument(app.contentResolver, documentUri)
            }
            // When the source stays, the new row is deleted, so the move does not end with two
            // copies.
            if (deleted.getOrDefault(false) != true) {
                app.contentResolver.delete(destination, null, null)
                return null
            }
        }
        // The removed source path is indexed so MediaStore drops it.
        if (!copyOnly && sourcePath != null) indexPath(sourcePath)
        // The result points at the new row, with the new folder and name, and its metadata read
        // back.
        return readMediaMetadata(
            app,
            item.copy(uri = destination, folderPath = targetFolderPath, nameRaw = storageName, folderName = File(targetFolderPath).name),
            false
        )
    }

    /**
     * Copies through direct file access with a size and content check. It never deletes the
     * source, so both moves and restores use it.
     */
    internal suspend fun copyLegacyFile(item: MediaItemObj, targetFolderPath: String): MediaItemObj? {
        // Returns null when the item has no folder or raw name.
        val sourceFile = File(item.folderPath ?: return null, item.nameRaw ?: return null)
        // The target folder is created when missing; a failure to create it shows up as a copy
        // error.
        val target = File(targetFolderPath).apply { mkdirs() }
        // The destination name is made unique in the folder, and the restore name is used when
        // set.
        val destination = target.uniqueFile(restoreName ?: sourceFile.name)
        // Progress is told the exact destination path.
        transferProgressId.let { TransferProgress.target(it, destination.path) }

        // Any exception from the copy or the scan turns into null.
        return try {
            // VerifiedFileCopy gets the expected size, a byte-progress callback and a callback for
            // the verifying stage.
            VerifiedFileCopy.copy(sourceFile, destination, item.size, { bytes -> TransferProgress.bytes(transferProgressId, bytes) }, { TransferProgress.verifying(transferProgressId) })
            scannedDestination(item, targetFolderPath, destination.name, Uri.fromFile(destination))
        } catch (e: Exception) {
            // A failed copy removes the partial destination.
            destination.delete()
            null
        }
    }




    /**
     * True if the user is copying the media
     */

    /**
     * Name to give the destination instead of the source name, if set.
     */

    /**
     * Paths queued for a single media scan while a batch runs; null outside a batch.
     */

    /**
     * Move the image or video to a different folder, renaming when possible and
     * falling back to copy-then-delete.
     */
    private suspend fun moveLegacyFile(mediaItem: MediaItemObj, targetFolderPath: String): MediaItemObj? {
        // Returns null when the item has no folder or raw name.
        val folderPath = mediaItem.folderPath ?: return null
        val nameRaw = mediaItem.nameRaw ?: return null
        val source = File(folderPath, nameRaw)
        // A missing source is skipped without creating anything at the target.
        if (!source.exists()) {
            LibraryDebugLog.mark(getApplication(), "move.legacy.skip", "id=${mediaItem.id} reason=missing_source path=${source.absolutePath}")
            return null
        }
        val destinationDir = File(targetFolderPath)
        // The target folder is created when missing.
        if (!destinationDir.exists()) destinationDir.mkdirs()
        // The name is made unique in the folder, and the restore name is used when set.
        val destination = destinationDir.uniqueFile(restoreName ?: nameRaw)
        TransferProgress.target(transferProgressId, destination.path)
        // File.renameTo returns false rather than throwing, for example when the two paths are on
        // different file systems, which leads to the copy below.
        val renamed = source.renameTo(destination)
        LibraryDebugLog.mark(getApplication(), "move.legacy.result", "id=${mediaItem.id} moved=$renamed target=${destination.absolutePath}")
        // A rename keeps the same bytes, so no check is needed.
        if (renamed) {
            // The old path is indexed so MediaStore drops it.
            indexPath(source.absolutePath)
            return scannedDestination(mediaItem, targetFolderPath, destination.name, Uri.fromFile(destination))
        }
        // The copy is verified, and a failed copy leaves the source untouched.
        val copied = copyLegacyFile(mediaItem, targetFolderPath) ?: return null
        // File.delete returns false when the source cannot be removed.
        if (!source.delete()) {
            // The source could not be removed, so the copy is discarded again.
            val copiedName = copied.nameRaw ?: return null
            // The discarded copy's path is indexed as well, so MediaStore does not keep a row for
            // it.
            File(targetFolderPath, copiedName).delete()
            // Indexing the removed copy's path lets MediaStore drop it.
            indexPath(File(targetFolderPath, copiedName).absolutePath)
            return null
        }
        // The removed source path is indexed only after the delete succeeded.
        indexPath(source.absolutePath)
        return copied
    }

    /**
     * Queues a path in batch mode. Outside a batch it scans the path at once without waiting for a
     * result.
     */
    private fun indexPath(path: String) {
        // batchIndexPaths is non-null only while moveItems runs a batch.
        val paths = batchIndexPaths
        if (paths != null) {
            paths.add(path)
        } else {
            // A standalone scan without a callback; nothing waits for it.
            @Suppress("DEPRECATION")
            MediaScannerConnection.scanFile(getApplication(), arrayOf(path), null, null)
        }
    }

    /**
     * Builds the destination item. In batch mode the item is provisional; otherwise the scanner's
     * uri and fresh metadata are used when they arrive within 10 seconds.
     */
    private suspend fun scannedDestination(
        original: MediaItemObj, folderPath: String, name: String, fallbackUri: Uri,
    ): MediaItemObj? {
        val context = getApplication<Application>()
        val destinationPath = File(folderPath, name).absolutePath
        // batchIndexPaths is non-null only while moveItems runs a batch.
        val paths = batchIndexPaths
        // In a batch, the path is queued for a later scan instead of waiting for the scanner.
        if (paths != null) {
            // The path is scanned later by finishBatchIndexing, which also records the move.
            paths.add(destinationPath)
            // The provisional item takes an id derived from the fallback uri, plus the new folder
            // and name. Its display name drops the last extension, so "IMG_1.jpg" becomes "IMG_1".
            return original.copy(
                id = MediaIdentity.externalId(fallbackUri.toString()),
                uri = fallbackUri,
                nameRaw = name,
                folderName = File(folderPath).name,
                folderPath = folderPath,
                name = name.substringBeforeLast('.'),
            )
        }
        // Waits at most 10 seconds. A timeout leaves scanned null, just as a null uri from the
        // scanner does.
        val scanned = withTimeoutOrNull(10_000L) {
            // The scanner reports one uri for the single path, possibly null.
            suspendCoroutine<Uri?> { continuation ->
                @Suppress("DEPRECATION")
                MediaScannerConnection.scanFile(context, arrayOf(destinationPath), null) { _, uri ->
                    continuation.resume(uri)
                }
            }
        }
        // The fallback uri is used when the scan gave nothing.
        val destinationUri = scanned ?: fallbackUri
        // The id is derived from the uri only when nothing was scanned.
        val indexed = if (scanned == null) {
            // Without a scanned uri, derive the id from the fallback uri.
            MediaIdentity.externalId(fallbackUri.toString())
        } else {
            // A scanned destination keeps the original item's id.
            original.id
        }
        // The display name drops only the last extension, so "a.b.c" becomes "a.b"; a name without
        // a dot stays whole.
        val destination = original.copy(
            id = indexed,
            uri = destinationUri,
            nameRaw = name,
            folderName = File(folderPath).name,
            folderPath = folderPath,
            name = name.substringBeforeLast('.'),
        )
        // Metadata is read again only for scanned destinations. Otherwise the built item is
        // returned as it is.
        return if (scanned != null) readMediaMetadata(context, destination, false) else destination
    }

    /**
     * Get the relative path of a folder in primary external storage.
     */
    private fun toRelativePath(folderPath: String): String? =
        MovePaths.primaryRelativePath(Environment.getExternalStorageDirectory().absolutePath, folderPath)

    /**
     * Get the relative path of a folder below the given document tree.
     */
    private fun getRelativePathForTree(treeUri: Uri, folderPath: String): String? {
        // The folder is converted to a document id relative to the primary storage root, and null
        // is returned when it lies outside that root.
        val documentId = MovePaths.documentId(Environment.getExternalStorageDirectory().absolutePath, folderPath) ?: return null
        // An invalid tree uri makes getTreeDocumentId throw, which becomes null.
        return MovePaths.relativeToTree(runCatching { DocumentsContract.getTreeDocumentId(treeUri) }.getOrNull() ?: return null, documentId)
    }

    /**
     * Find or create a subfolder below the document tree.
     * Such folders can only be accessed through the SAF API.
     */
    private fun getOrCreateFolder(treeUri: Uri, relativePath: String): DocumentFile? {
        // Walks the relative path from the tree's root.
        val context = getApplication<Application>()
        // Returns null when the tree uri gives no root document.
        val root = DocumentFile.fromTreeUri(context, treeUri) ?: return null
        // Each segment is found or created in turn. For example, "DCIM/Trips" finds DCIM and then
        // finds or creates Trips. Once a step yields null, every later step does too.
        return relativePath.split(File.separatorChar).filter(String::isNotBlank)
            .fold<String, DocumentFile?>(root) { current, part ->
                current?.findFile(part) ?: current?.createDirectory(part)
            }
    }

    /**
     * Generate a document name not yet used in [folder].
     */
    private fun uniqueDocumentName(folder: DocumentFile, fileName: String): String =
        MoveFileNames.unique(fileName) { candidate -> folder.findFile(candidate) != null }

    /**
     * Generate a file in this folder whose name is not yet taken, using [MoveFileNames.unique].
     */
    private fun File.uniqueFile(fileName: String): File =
        File(this, MoveFileNames.unique(fileName) { name -> File(this, name).exists() })

    /**
     * Releases the progress registration, then publishes a completion at most once. The undo
     * receipt's lambda captures its own copy of the entries, so clearing them here does not affect
     * it.
     */
    internal fun finishTransfer() {
        // Finished on every call, including repeated calls and calls on undo workers.
        TransferProgress.finish(transferProgressId)
        // Undo workers never publish, and later calls do nothing after the first.
        if (completionPublished || undoTransfer) return
        completionPublished = true
        // Without entries, no receipt is offered, and a leftover overwrite backup is deleted
        // because no entry refers to it.
        if (undoEntries.isEmpty()) {
            TransferCompletion.finishWithoutReceipt(transferProgressId)
            overwriteBackup?.delete()
            return
        }
        // The entries are copied before clearing, so the receipt keeps them.
        val entries = undoEntries.values.toList()
        // Cleared so the same moves cannot be offered for undo again.
        undoEntries.clear()
        val context = getApplication<Application>()
        val repository = favorites
        val copying = copyOnly
        // The undo uses only captured values, so it does not depend on this instance's later
        // state.
        val undo: suspend () -> Unit = { finishTransferUndo(context, repository, entries, copying) }
        // Automation is told about the destination folders of the finished entries and whether
        // they were copies.
        TransferAutomation.completed(
            context,
            entries.mapNotNull { it.destination.folderPath },
            copying,
        )
        // Offers the receipt with the album name, the entries and the undo action.
        TransferCompletion.offer(transferProgressId, copying, pendingAlbumName, entries, undo)
    }


    /**
     * Result of preparation: the items still to transfer, their ids for the queue, the scan scope
     * and the total bytes.
     */
    internal data class PreparedMove(
        val items: List<MediaItemObj>,
        val ids: Set<Long>,
        val scope: ScanTransferScope,
        val bytes: Long
    )

    /**
     * What an organizer run reports back. canceled reflects the transfer's stop state when the run
     * ended.
     */
    data class OrganizerMoveResult(
        val moved: Int,
        val skipped: Int,
        val canceled: Boolean,
        val conflictSkipped: List<MediaItemObj> = emptyList()
    )


    // Reverts completed transfers, newest first, skipping entries changed since; returns the number restored.
    internal suspend fun undoCompletedTransfer(entries: List<TransferCompletion.Entry>, copied: Boolean): Int {
        /**
         * Undo runs each entry under its own guard and progress registration.
         */
        val appContext = getApplication<Application>()
        /**
         * A separate worker marked for undo keeps no undo entries and offers no receipt.
         */
        val undoModel = MoveMediaViewModel(appContext, favorites)
        undoModel.undoTransfer = true
        /**
         * A mutable counter that restoreCompletedTransfer increments for each entry it restores.
         */
        val restored = Ref.IntRef()
        /**
         * Newest first, so chained moves unwind in reverse order.
         */
        entries.asReversed().forEach { entry ->
            val destination = entry.destination
            // Entries whose files have changed since the transfer are left alone.
            if (!TransferCompletion.unchanged(appContext, entry)) return@forEach
            try {
                val sourceFolderPath = entry.original.folderPath ?: ""
                // Each entry registers its own progress for moving its destination back to the
                // source folder.
                undoModel.transferProgressId = TransferProgress.register(
                    false,
                    listOf(destination),
                    sourceFolderPath
                )
                // The restore runs under the same scan guard as a forward transfer.
                ScanTransferGuard.transfer(
                    listOf(destination),
                    sourceFolderPath,
                    undoModel.transferProgressId
                ) {
                    restoreCompletedTransfer(copied, entry, undoModel, destination, restored, appContext)
                }
            } catch (error: Exception) {
                // Cancellation is rethrown. Other errors are reported, and undo goes on with the
                // next entry.
                if (error is CancellationException) throw error
                AppDiagnostics.report("transfer.undo", error)
            } finally {
                // Each registration is finished whether its restore worked or not.
                TransferProgress.finish(undoModel.transferProgressId)
            }
        }
        /**
         * The media cache is cleared once all entries are processed.
         */
        MediaItemsCache.clear(appContext)
        return restored.element
    }

    /**
     * Resets everything tied to one request. copyOnly, completedMoveIds, undo entries and skip
     * counts are left for the completion paths.
     */
    private fun clearPendingMove() {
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
        moveModeMLD.postValue(false)
    }
}

/**
 * Reverses one entry on the undo worker and adds one to restored only when every step for the
 * entry succeeds.
 */
private suspend fun restoreCompletedTransfer(
    copied: Boolean, entry: TransferCompletion.Entry, worker: MoveMediaViewModel, destination: MediaItemObj,
    restored: Ref.IntRef, app: Application
) {
    // A plain copy is undone by recycling the copied file. A copy that overwrote a target keeps it
    // and restores its bytes further down.
    if (copied && entry.overwritten == null) {
        val removed = kotlinx.coroutines.withContext(DeleteExecution.dispatcher) {
            moveMediaToRecycleBin(app, destination)
        }
        // When the copy could not be recycled, the entry is not counted.
        if (!removed) return
        withContext(Dispatchers.Main) {
            DuplicateScanSession.removed(destination.id)
        }
    }
    // A move is undone by moving the destination back to the original folder under the original
    // raw name.
    if (!copied) {
        // Makes the moved-back file take its original name instead of the destination's name.
        worker.restoreName = entry.original.nameRaw
        worker.pendingAlbumName = entry.original.folderName ?: ""
        worker.progressTotal = 1
        worker.progressMoved = 0
        worker.nextMoveIndex = 0
        worker.completedMoveIds.clear()
        // Runs the normal move loop for this single item, including conflict handling.
        val restoredRows = worker.moveItems(
            listOf(destination),
            entry.original.folderPath ?: "",
            worker.pendingAlbumName
        )
        // Anything other than exactly one restored item leaves the entry uncounted.
        if (restoredRows != 1) return
    }
    // The backup of a target that the transfer overwrote, if any.
    val overwritten = entry.overwritten
    if (overwritten == null) {
        restored.element++
        return
    }
    // For a copy that overwrote a target, the backup's bytes are written back over the
    // destination.
    if (copied) {
        // Writes the backup's bytes back over the destination's content uri.
        VerifiedMediaOverwrite.replace(app, requireNotNull(destination.uri), overwritten)
        restored.element++
        return
    }
    // copyOnly keeps the copy routes from deleting the backup file while its bytes are put back at
    // the old target location.
    worker.copyOnly = true
    worker.restoreName = destination.nameRaw
    // The backup is described as a media item, so the copy routes can read it.
    val restoredDestination = destination.copy(
        uri = Uri.fromFile(overwritten),
        nameRaw = overwritten.name,
        folderPath = overwritten.parent,
        size = overwritten.length()
    )
    // The same three copy routes as the forward copy chain, tried in order.
    val replacement = worker.copyLegacyFile(restoredDestination, destination.folderPath ?: "")
        ?: worker.moveWithSdCardAccess(restoredDestination, destination.folderPath ?: "")
        ?: worker.autoMoveToPrimary(restoredDestination, destination.folderPath ?: "")
    // Reset so later entries on this worker move again instead of copying.
    worker.copyOnly = false
    // A restored target is registered as an arrival. When every route fails, the backup is kept
    // and the error reaches undoCompletedTransfer's handler.
    if (replacement != null) MediaArrivals.get(app).copied(replacement)
    else error("Replaced file recovery was retained")
    restored.element++
}
