/*
 * Coordinates file copies, moves and deletes with running duplicate scans and with device sync, so
 * that they do not work on the same locations at once. Each transfer describes what it touches as
 * a ScanTransferScope, built by scope or mutationScope from normalized paths, URIs and an
 * unknown-location flag. transfer waits until no active scan overlaps that scope, records it in
 * transfers so blocksScan can hold new scans back, runs the work, and always unregisters it in
 * finally. Queued transfers instead poll queuedReady, which reads snapshots that
 * refreshQueuedBlockers takes on the main thread and keeps one sync prompt per progress id in
 * syncChoices.
 */
package app.iso.gk.utils

import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import app.iso.gk.model.MediaItemObj
import app.iso.gk.sync.DeviceSync
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object ScanTransferGuard {
    /**
     * Ties a sync prompt to the sync run id and sync scope it was raised for, so queuedReady can
     * tell when the prompt no longer applies.
     */
    private data class SyncChoice(
        val run: Long,
        val scope: ScanTransferScope,
        val request: TransferConflicts.Request,
    )

    /**
     * Keyed by a fresh object for each transfer call, so two transfers with equal scopes still
     * keep separate entries; transfer only changes it inside main-thread blocks.
     */
    private val transfers = mutableMapOf<Any, ScanTransferScope>()
    /**
     * Snapshots written on the main thread by refreshQueuedBlockers and read by queuedReady;
     * queuedSyncRun is 0 and queuedSync is null when no sync is active.
     */
    @Volatile private var queuedScans: List<ScanTransferScope> = emptyList()
    @Volatile private var queuedSyncRun = 0L
    @Volatile private var queuedSync: ScanTransferScope? = null
    /**
     * Keyed by progress id; clearQueuedChoice may remove entries from any thread, while
     * queuedReady writes them on the main thread.
     */
    private val syncChoices = ConcurrentHashMap<Long, SyncChoice>()

    // Maps the /sdcard and /storage/self/primary aliases onto the external storage root.
    private fun path(value: String): String = File(
        when {
            // Matching the bare alias or the alias plus a slash keeps a name such as /sdcard2 from
            // being rewritten; normalize then removes dot segments, and trimEnd removes the
            // trailing slash.
            value == "/sdcard" || value.startsWith("/sdcard/") ->
                Environment.getExternalStorageDirectory().absolutePath.trimEnd('/') +
                    value.removePrefix("/sdcard")
            value == "/storage/self/primary" || value.startsWith("/storage/self/primary/") ->
                Environment.getExternalStorageDirectory().absolutePath.trimEnd('/') +
                    value.removePrefix("/storage/self/primary")
            else -> StorageTreePath.canonicalVolumePath(value)
        }
    ).toPath().normalize().toString().trimEnd('/')

    /**
     * Returns null for any other scheme or authority, or when the tree id cannot be parsed; scope
     * counts such a tree as an unknown location.
     */
    internal fun treePath(uri: Uri): String? =
        when {
            uri.scheme == "file" -> uri.path?.let(::path)
            uri.authority == "com.android.externalstorage.documents" -> runCatching {
                val documentId = DocumentsContract.getTreeDocumentId(uri)
                val volume = documentId.substringBefore(':')
                // An id with no colon gets an empty relative part, so it resolves to the volume
                // root. For example, primary:DCIM/Camera becomes the external storage root plus
                // /DCIM/Camera, and 1234-ABCD:Music becomes /storage/1234-ABCD/Music.
                val relative = documentId.substringAfter(':', "")
                val base = if (volume == "primary")
                    Environment.getExternalStorageDirectory().absolutePath
                else
                    "/storage/$volume"
                path("$base/$relative")
            }.getOrNull()
            else -> null
        }

    /**
     * Works at folder level: it adds each item's folder, the destination and each resolved tree.
     * The scope is marked unknown when any tree cannot be resolved or any item has no folder path.
     * With includeUris false, the scope carries no item URIs.
     */
    fun scope(
        items: List<MediaItemObj>,
        trees: List<Uri> = emptyList(),
        destination: String? = null,
        includeUris: Boolean = true,
    ): ScanTransferScope {
        val local = items.mapNotNull { it.folderPath?.takeIf(String::isNotBlank)?.let(::path) }.toMutableSet()
        destination?.let { local += path(it) }
        val treePaths = trees.map(::treePath)
        local += treePaths.filterNotNull()
        val uris = if (includeUris) items.mapNotNull { it.uri?.toString() }.toSet() else emptySet()
        return ScanTransferScope(
            local,
            uris,
            treePaths.any { it == null } || items.any { it.folderPath.isNullOrBlank() },
        )
    }

    /**
     * Unlike scope, this records each item's own file path, built from its folder and its raw name
     * (or name when the raw name is null). Items without a folder fall back to the document id of
     * their URI rather than a tree id.
     */
    fun mutationScope(
        items: List<MediaItemObj>,
        destination: String,
        destinationFolders: Map<String, String> = emptyMap(),
    ): ScanTransferScope {
        val sourcePaths = items.map { item ->
            item.folderPath?.takeIf(String::isNotBlank)?.let {
                path(File(it, item.nameRaw ?: item.name).path)
            } ?: item.uri?.let { uri ->
                when {
                    uri.scheme == "file" -> uri.path?.let(::path)
                    uri.authority == "com.android.externalstorage.documents" ->
                        runCatching {
                            val documentId = DocumentsContract.getDocumentId(uri)
                            val volume = documentId.substringBefore(':')
                            val relative = documentId.substringAfter(':', "")
                            val base = if (volume == "primary")
                                Environment.getExternalStorageDirectory().absolutePath
                            else
                                "/storage/$volume"
                            path("$base/$relative")
                        }.getOrNull()
                    else -> null
                }
            }
        }
        // A per-item output folder is looked up by the item's source folder, using an empty key
        // when that folder is null, and falls back to destination. Target paths are added only
        // when destination starts with '/'; otherwise only the source paths enter the scope.
        val destinations = items.mapIndexed { index, item ->
            val name = item.nameRaw ?: item.name
            val outputFolder = destinationFolders[item.folderPath ?: ""] ?: destination
            val local = destination.startsWith('/')
            listOfNotNull(
                sourcePaths[index],
                if (local) path(File(outputFolder, name).path) else null,
            )
        }
        // The scope is unknown only when some source path could not be resolved.
        return ScanTransferScope(
            destinations.flatten().toSet(),
            items.mapNotNull { it.uri?.toString() }.toSet(),
            sourcePaths.any { it == null },
        )
    }

    fun blocksScan(request: DuplicateScanSession.Request): Boolean =
        transfers.values.any { it.overlaps(request.transferScope) }

    /**
     * Counts only scans that are actually running: not finished, not paused and not waiting to
     * resume. transfer calls this inside a main-thread block.
     */
    private fun conflicts(scope: ScanTransferScope) =
        DuplicateScanSession.runningRequests().filter { request ->
            val state = request.model.state.value
            !request.finished &&
                state != null &&
                state.running &&
                !state.paused &&
                !state.resumeQueued &&
                scope.overlaps(request.transferScope)
        }

    /**
     * Stores every active scan without checking overlap; queuedReady checks each stored scope
     * against its own transfer later.
     */
    suspend fun refreshQueuedBlockers() = withContext(Dispatchers.Main) {
        queuedScans = DuplicateScanSession.runningRequests().filter { request ->
            val state = request.model.state.value
            !request.finished &&
                state != null &&
                state.running &&
                !state.paused &&
                !state.resumeQueued
        }.map(DuplicateScanSession.Request::transferScope)
        // The first value of the active sync context is kept as the run id and the second as the
        // folder, which becomes a single-folder scope.
        val active = DeviceSync.activeTransferContext()
        queuedSyncRun = active?.first ?: 0L
        queuedSync = active?.second?.let { folder ->
            ScanTransferScope(setOf(path(folder)))
        }
    }

    /**
     * The cancel answer is posted to the main looper, so it arrives after this call returns and
     * only if the prompt is still unanswered by then.
     */
    fun clearQueuedChoice(id: Long) {
        syncChoices.remove(id)?.let { choice ->
            Handler(Looper.getMainLooper()).post {
                if (!choice.request.answer.isCompleted) {
                    TransferConflicts.answer(
                        choice.request,
                        TransferConflicts.Decision(TransferConflicts.Action.CANCEL),
                    )
                }
            }
        }
    }

    /**
     * Returns true when the transfer may start or has already been stopped or cancelled, so
     * callers must check stop state themselves; false means poll again later.
     */
    suspend fun queuedReady(
        scope: ScanTransferScope,
        progressId: Long?,
        waitForScans: Boolean,
    ): Boolean {
        if (progressId != null && TransferProgress.shouldStop(progressId)) return true
        val sync = queuedSync
        // With no overlapping sync, any prompt left over from an earlier sync is dropped and
        // cancelled.
        if (sync == null || !sync.overlaps(scope)) {
            progressId?.let(::clearQueuedChoice)
        } else {
            // Without a progress id the user cannot be asked, so the transfer keeps waiting;
            // background transfers in the next step also wait without a prompt.
            val id = progressId ?: return false
            TransferProgress.waitingForSync(id)
            if (TransferProgress.snapshot(id)?.foreground != true) return false
            val request = withContext(Dispatchers.Main) {
                // A choice made for an earlier sync run or another sync scope is stale.
                val existing = syncChoices[id]
                if (existing != null && (existing.run != queuedSyncRun || existing.scope != sync)) {
                    syncChoices.remove(id)
                    if (!existing.request.answer.isCompleted) {
                        TransferConflicts.answer(
                            existing.request,
                            TransferConflicts.Decision(TransferConflicts.Action.CANCEL),
                        )
                    }
                }
                // Shows an existing prompt again if nothing else is pending, and reuses it instead
                // of creating a second prompt for the same transfer.
                syncChoices[id]?.request?.also { choice ->
                    if (!choice.answer.isCompleted && TransferConflicts.pending.value == null) {
                        TransferConflicts.pending.value = choice
                    }
                    return@withContext choice
                }
                // Another prompt is already on screen; the transfer waits rather than stacking a
                // second one.
                if (TransferConflicts.pending.value != null) return@withContext null
                TransferConflicts.Request(
                    transfer = id,
                    name = "Sync in progress",
                    sourceSize = 0,
                    targetSize = 0,
                    sourceDate = 0,
                    targetDate = 0,
                    syncFolders = sync.folders.toList(),
                    operation =
                        when (TransferProgress.snapshot(id)?.operation) {
                            TransferProgress.Operation.COPY -> "Copy"
                            TransferProgress.Operation.DELETE -> "Delete"
                            else -> "Move"
                        },
                    unknownLocation = scope.unknown,
                ).also {
                    syncChoices[id] = SyncChoice(queuedSyncRun, sync, it)
                    TransferConflicts.pending.value = it
                }
            } ?: return false
            // An unanswered prompt means keep polling; once the answer is complete, the await
            // below returns without suspending.
            if (!request.answer.isCompleted) return false
            // CONTINUE_SCAN leaves the choice stored, so later polls in the same sync run go
            // straight on to the scan check without asking again.
            when (request.answer.await().action) {
                TransferConflicts.Action.CONTINUE_SCAN -> Unit
                TransferConflicts.Action.CANCEL -> {
                    TransferProgress.cancel(id)
                    return true
                }
                else -> return false
            }
        }
        if (!waitForScans) return true
        // Also marks the transfer as waiting for a scan, so its progress shows why it is held.
        val conflict = queuedScans.any { it.overlaps(scope) }
        if (conflict) progressId?.let(TransferProgress::waitingForScan)
        return !conflict
    }

    suspend fun <T> transfer(
        items: List<MediaItemObj>,
        destination: String,
        progressId: Long?,
        copyOnly: Boolean = false,
        onWaiting: (() -> Unit)? = null,
        waitWithoutPrompt: Boolean = false,
        destinationFolders: Map<String, String> = emptyMap(),
        work: suspend () -> T,
    ): T? {
        val scope = mutationScope(items, destination, destinationFolders)
        // This identity key lets finally remove exactly this call's entry.
        val owner = Any()
        // Once the user chose to wait for the scan, keep polling without asking again.
        var waiting = waitWithoutPrompt
        return try {
            while (true) {
                // Transfers are held back while a settings restore is running.
                if (SettingsRestoreGate.active.get()) {
                    delay(250)
                    continue
                }
                if (progressId != null && TransferProgress.shouldStop(progressId)) return null
                // Checking conflicts and registering the scope happen in one main-thread block, so
                // no other main-thread work runs between them.
                val blockers = withContext(Dispatchers.Main) {
                    val conflicts = conflicts(scope)
                    if (conflicts.isEmpty()) transfers[owner] = scope
                    conflicts.map(DuplicateScanSession.Request::label)
                }
                if (blockers.isEmpty()) break
                onWaiting?.invoke()
                // Without a progress id there is no way to prompt, so the transfer gives up and
                // returns null after onWaiting has run.
                progressId ?: return null
                TransferProgress.waitingForScan(progressId)
                if (waiting) {
                    delay(250)
                    continue
                }
                when (TransferConflicts.ask(
                    TransferConflicts.Request(
                        transfer = progressId,
                        name = "Duplicate scan in progress",
                        sourceSize = 0,
                        targetSize = 0,
                        sourceDate = 0,
                        targetDate = 0,
                        scanLabels = blockers,
                        copyOnly = copyOnly,
                    ),
                ).action) {
                    // The user chose to go ahead despite the scan, so the scope is registered
                    // while an overlapping scan is still active.
                    TransferConflicts.Action.CONTINUE_SCAN -> {
                        withContext(Dispatchers.Main) { transfers[owner] = scope }
                        break
                    }
                    TransferConflicts.Action.WAIT_SCAN -> {
                        waiting = true
                        delay(250)
                    }
                    else -> {
                        TransferProgress.cancel(progressId)
                        return null
                    }
                }
            }
            // Stop state is checked once more, because a stop may have been requested during the
            // wait.
            if (progressId?.let(TransferProgress::shouldStop) == true) null else work()
        } finally {
            // NonCancellable makes sure the entry is removed even when the coroutine is cancelled;
            // scans are notified only if this call had actually registered.
            withContext(NonCancellable + Dispatchers.Main) {
                if (transfers.remove(owner) != null) DuplicateScanSession.transfersChanged()
            }
        }
    }
}
