/*
 * Runs a duplicate-media scan, lets the user pick which copies to keep, and deletes the rest in a
 * queued background batch. A scan launches on viewModelScope and hands the work to
 * DuplicateScanSession, which can park it through ScanParked so a checkpoint can resume it later.
 * When the scan finishes, the groups that still have at least two members land in the LiveData
 * `state`, and `keeps` starts with one key per group. recycle() writes a delete plan on the IO
 * dispatcher and completes a deferred. A task already waiting in DuplicateDeleteQueue then runs
 * executeDeletion, which reports each file's result back into `state`.
 */
package app.iso.gk.viewmodel

import android.app.Application
import android.net.Uri
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.release.ScanSizeSummary
import app.iso.gk.utils.DeleteCompletion
import app.iso.gk.utils.DeleteExecution
import app.iso.gk.utils.DuplicateActivityHistory
import app.iso.gk.utils.DuplicateDeletePlan
import app.iso.gk.utils.DuplicateDeleteQueue
import app.iso.gk.utils.DuplicateDiagnostics
import app.iso.gk.utils.DuplicateKeeper
import app.iso.gk.utils.DuplicateMatchGroups
import app.iso.gk.utils.DuplicateMediaKind
import app.iso.gk.utils.DuplicateMediaRemovals
import app.iso.gk.utils.DuplicateQualitySamples
import app.iso.gk.utils.DuplicateScanCheckpoint
import app.iso.gk.utils.DuplicateScanMemoryBudget
import app.iso.gk.utils.DuplicateScanOptions
import app.iso.gk.utils.DuplicateScanSession
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.MediaFingerprint
import app.iso.gk.utils.RecycleBinUtil
import app.iso.gk.utils.TransferProgress
import app.iso.gk.utils.VideoSimilarity
import app.iso.gk.utils.WorkCoordinator
import app.iso.gk.utils.deleteFromRecycleBin
import app.iso.gk.utils.hasAllFilesAccess
import app.iso.gk.utils.moveMediaToRecycleBin
import app.iso.gk.utils.toggleDuplicateKeeper
import java.io.File
import java.text.NumberFormat
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps all scan, selection and deletion state for one duplicate session. `state` is what the
 * screen sees, and the plain fields hold the working sets and flags that those snapshots come
 * from.
 */
class DuplicateFinderViewModel(application: Application) :
    AndroidViewModel(application) {
    internal class QuotaExceeded(message: String) : Exception(message)
    /**
     * Builds with suppression disabled and no stack trace. The scan's exception handler treats it
     * as a signal to post the carried paused state, not as a failure.
     */
    internal class ScanParked(val pausedState: State) : RuntimeException(null, null, false, false)

    /**
     * Immutable snapshot of scan and delete progress. matchCount defaults to groups.size only when
     * a State is built, because copy() keeps the old matchCount unless the caller passes a new
     * one, as scan completion does.
     */
    data class State(
        val running: Boolean = false,
        val paused: Boolean = false,
        val resumeQueued: Boolean = false,
        val pausing: Boolean = false,
        val message: String = "",
        val groups: List<List<Entry>> = emptyList(),
        val matchCount: Int = groups.size,
        val busy: Boolean = false,
        val deleteQueued: Boolean = false,
        val scanned: Int = 0,
        val scanTotal: Int = 0,
        val cacheHits: Int = 0,
        val batchesDone: Int = 0,
        val batchesTotal: Int = 0,
        val deleteTotal: Int = 0,
        val deleted: Int = 0,
        val deleteFailed: Int = 0,
        val completed: Boolean = false,
        val options: DuplicateScanOptions = DuplicateScanOptions(),
        val likelyCopies: Int = 0,
        val activeDelete: DeleteProgress? = null
    )

    /**
     * Counts for the deletion batch now running; total is the number of copies planned for that
     * batch.
     */
    data class DeleteProgress(
        val total: Int,
        val deleted: Int = 0,
        val failed: Int = 0
    )

    /**
     * Pairs a media item with its print; fingerprint.key is the identity used by keeps,
     * keeperRecommendations and qualitySamples.
     */
    data class Entry(
        val media: MediaItemObj,
        val fingerprint: VideoSimilarity.Print
    )

    /**
     * Main-thread code sets `value`, while the scan's exception handler uses postValue because it
     * may run off the main thread.
     */
    val state = MutableLiveData(State())

    /**
     * Fingerprint keys to preserve, in insertion order. In recycle(), every grouped entry whose
     * key is missing here becomes a deletion candidate.
     */
    val keeps: MutableSet<String> = LinkedHashSet()
    /**
     * Keyed by fingerprint key; readers also check that the stored recommendation's own key equals
     * the entry's key before trusting it.
     */
    val keeperRecommendations: MutableMap<String, DuplicateKeeper.Recommendation> = LinkedHashMap()
    /**
     * Human-readable quality summary per fingerprint key, filled by analyzeQuality().
     */
    val qualitySamples: MutableMap<String, String> = LinkedHashMap()
    private var qualityJob: Job? = null
    var analyzingQuality = false; private set
    var scannedMedia: List<MediaItemObj> = emptyList(); var initialized = false
    var automated = false
    /**
     * Volatile because the deletion loop reads the stop flag on DeleteExecution.dispatcher while
     * stopDeletion() writes it from the main thread.
     */
    internal var deleteProgressId: Long? = null; @Volatile private var deleteStopRequested = false
    /**
     * Volatile so a write from pause(), resume() or cancel() is visible to code running on other
     * threads.
     */
    internal var job: Job? = null; @Volatile internal var pauseRequested = false
    internal var resumeFromCheckpoint = false; internal var startedAt = 0L
    /**
     * Identifies this run in diagnostics and names the checkpoint file; restore() and
     * prepareFreshRun() replace it.
     */
    var diagnosticId = System.currentTimeMillis().toString() + "-" + Integer.toHexString(System.identityHashCode(this))
    var isResumedSizeSummary = false; internal set
    /**
     * Derived from the diagnosticId at construction; prepareFreshRun() derives a new file from the
     * new id so a fresh run never shares an old checkpoint.
     */
    var checkpointFile: File = DuplicateScanCheckpoint.file(application, diagnosticId)
    var scanLabel = "Media"; var scanOptions = DuplicateScanOptions()
    /**
     * Taken once at construction and passed with every ledger query in wasRemoved().
     */
    private val removalCheckpoint = DuplicateMediaRemovals.ledger.checkpoint()
    /**
     * Concurrent so forgetMedia() and wasRemoved() can be called from different threads without
     * locking.
     */
    private val removedIds = ConcurrentHashMap.newKeySet<Long>()
    @Volatile internal var sizeSummary: ScanSizeSummary? =
        null; internal set

    /**
     * Ranks on the caller's dispatcher but merges the recommendations on Main, since
     * keeperRecommendations is a plain LinkedHashMap that the UI also reads. Returns the groups in
     * DuplicateKeeper's order.
     */
    internal suspend fun rankKeepers(groups: List<List<Entry>>): List<List<Entry>> {
        val ok = getApplication<Application>()
        val ranked = DuplicateKeeper.rank(ok, groups)
        withContext(Dispatchers.Main) { 
            keeperRecommendations.putAll(ranked.recommendations) 
        }
        return ranked.groups
    }

    /**
     * Returns the reason only when the recommendation stored under this key names this same key;
     * otherwise null.
     */
    fun keeperReason(entry: Entry): String? {
        val recommendation = keeperRecommendations[entry.fingerprint.key]
        return if (recommendation != null && recommendation.key == entry.fingerprint.key) recommendation.reason else null
    }

    /**
     * Picks the first entry whose key has a matching recommendation, or null when the group has
     * none.
     */
    fun recommended(group: List<Entry>): Entry? {
        return group.firstOrNull { keeperRecommendations[it.fingerprint.key]?.key == it.fingerprint.key }
    }

    /**
     * Cancelling is enough because analyzeQuality() clears analyzingQuality and calls its callback
     * in its own finally block.
     */
    fun cancelQualityAnalysis() { 
        qualityJob?.cancel()
        qualityJob = null 
    }

    /**
     * Refuses to start while sampling, scanning or deleting. It works on the group snapshot taken
     * at the call, ranking with the extra flag set to true before sampling each entry. The `done`
     * callback always runs from finally, whether the loop ends normally, is cancelled or returns
     * early.
     */
    fun analyzeQuality(done: () -> Unit) {
        val current = state.value ?: return
        if (analyzingQuality || current.running || current.busy) return
        analyzingQuality = true
        qualityJob = viewModelScope.launch {
            try {
                val ok = getApplication<Application>()
                val ranked = DuplicateKeeper.rank(ok, current.groups, true)
                keeperRecommendations.putAll(ranked.recommendations)
                // ensureActive() between entries is what lets cancelQualityAnalysis() stop the
                // loop before the next sample.
                current.groups.asSequence().flatten().forEach { entry ->
                    ensureActive()
                    val appState = state.value
                    // A scan or deletion started meanwhile; stop sampling altogether.
                    if (appState?.running == true || appState?.busy == true) return@launch
                    val key = entry.fingerprint.key
                    val recommended = ranked.recommendations[key]
                    // Files with identical contents gain nothing from sampling, so they get a
                    // fixed label and the loop moves to the next entry.
                    if (recommended?.reason?.startsWith("Identical contents") == true) { 
                        qualitySamples[key] = "Identical contents · sample analysis skipped"
                        return@forEach 
                    }
                    val sample = DuplicateQualitySamples.inspect(ok, entry)
                    qualitySamples[key] = sample
                }
            } finally {
                analyzingQuality = false
                done()
            }
        }
    }

    /**
     * Every diagnostic mark carries the current diagnosticId, so marks from a restored run are
     * filed under the saved run id.
     */
    internal fun debug(event: String, details: String = "", error: Throwable? = null) {
        DuplicateDiagnostics.mark(getApplication<Application>(), diagnosticId, event, details, error)
    }

    fun forgetMedia(id: Long) { 
        removedIds.add(id) 
    }
    
    /**
     * True if this view model forgot the id itself or the shared removal ledger reports it against
     * this model's checkpoint. Scan results and post-deletion groups are filtered through it.
     */
    fun wasRemoved(id: Long): Boolean { 
        return id in removedIds || DuplicateMediaRemovals.ledger.wasRemoved(id, removalCheckpoint) 
    }

    /**
     * Rebuilds a paused-but-running state from a saved checkpoint without starting any work.
     * initialized = true blocks scan() until resume() clears it. For example, next = 40 with 100
     * candidates shows "Paused · progress saved · 40 of 100".
     */
    fun restore(saved: DuplicateScanCheckpoint.Saved) {
        resumeFromCheckpoint = true
        automated = saved.automated
        diagnosticId = saved.runId.ifEmpty { diagnosticId }
        scanOptions = saved.options
        scanLabel = saved.label
        initialized = true
        pauseRequested = true
        keeps.clear()
        scannedMedia = emptyList()
        state.value = State(
            running = true, 
            paused = true, 
            message = "Paused · progress saved · ${saved.next} of ${saved.candidates.size}", 
            scanned = saved.next, 
            scanTotal = saved.candidates.size, 
            batchesDone = saved.batchesDone, 
            likelyCopies = saved.likelyCopies
        )
    }

    /**
     * Only sets the flag and the pausing message; it never touches the job. A second call is
     * ignored while pauseRequested is already set.
     */
    fun pause() {
        debug("pause.request")
        val current = state.value ?: return
        if (!current.running || pauseRequested) return
        pauseRequested = true
        state.value = state.value!!.copy(
            pausing = true, 
            message = "Finishing the current file and saving progress…"
        )
    }

    /**
     * If the old job is still active (the pause point was not reached yet), clearing the flag lets
     * it carry on. With a checkpoint to resume, it clears initialized so scan()'s guard passes and
     * starts a new scan with no items.
     */
    fun resume() {
        debug("resume.request")
        val current = state.value ?: return
        if (!current.paused) return
        pauseRequested = false
        if (job?.isActive == true) return
        if (resumeFromCheckpoint) {
            initialized = false
            scan(emptyList())
        }
    }

    /**
     * Stops cooperatively: the deletion loop checks the flag before each file. It also cancels the
     * registered progress entry, whose onCancel comes back here.
     */
    fun stopDeletion() {
        val current = state.value ?: return
        if (!current.busy) return
        deleteStopRequested = true
        deleteProgressId?.let(TransferProgress::cancel)
        state.value = state.value!!.copy(message = "Stopping deletion after the current file…")
    }

    /**
     * Shows the stopping message at once and returns the cleanup job so callers can wait for it.
     * The checkpoint is cleared and running, paused and pausing drop to false only after the old
     * scan job has finished joining.
     */
    fun cancel(): Job {
        val current = state.value
        debug("cancel", "scanned=${current?.scanned}")
        pauseRequested = false
        state.value = state.value!!.copy(message = "Stopping scan…")
        val activeJob = job
        return viewModelScope.launch {
            activeJob?.cancelAndJoin()
            job = null
            resumeFromCheckpoint = false
            DuplicateScanCheckpoint.clear(checkpointFile, diagnosticId)
            state.value = state.value!!.copy(running = false, paused = false, pausing = false, message = "Scan stopped")
        }
    }

    /**
     * Suspends until the old scan has stopped, then clears its checkpoint and replaces the whole
     * state, including groups and counters, with a fresh State.
     */
    suspend fun stopForRestart() {
        pauseRequested = false
        state.value = state.value!!.copy(message = "Stopping current scan before restarting…")
        job?.cancelAndJoin()
        job = null
        resumeFromCheckpoint = false
        DuplicateScanCheckpoint.clear(checkpointFile, diagnosticId)
        state.value = State(message = "Scan stopped for restart")
    }

    /**
     * Requires that no scan job is active; check() throws IllegalStateException otherwise. It then
     * resets every selection, sample and removal set and makes a new run id, with a checkpoint
     * file derived from it.
     */
    fun prepareFreshRun() {
        check(job == null || job?.isActive == false)
        cancelQualityAnalysis()
        initialized = false
        pauseRequested = false
        resumeFromCheckpoint = false
        keeps.clear()
        keeperRecommendations.clear()
        qualitySamples.clear()
        scannedMedia = emptyList()
        removedIds.clear()
        sizeSummary = null
        diagnosticId = "${System.currentTimeMillis()}-${UUID.randomUUID()}"
        checkpointFile = DuplicateScanCheckpoint.file(getApplication(), diagnosticId)
    }

    fun useQueuedCheckpoint() { 
        resumeFromCheckpoint = true 
    }

    /**
     * Does nothing while `initialized` is set, so repeated calls start one scan. When resuming,
     * the current state (counters included) is both the starting state and the checkpoint passed
     * to DuplicateScanSession.
     */
    fun scan(
        items: List<MediaItemObj>,
        tree: Uri? = null,
        trees: List<Uri> = listOfNotNull(tree)
    ) {
        if (initialized) return
        initialized = true
        sizeSummary = null
        // Captured before `state` is overwritten below, so the session receives the paused
        // counters, not the fresh running state.
        val checkpoint = if (resumeFromCheckpoint) state.value else null
        state.value = (checkpoint ?: State()).copy(
            running = true, 
            paused = false,
            resumeQueued = false,
            message = "Finding likely photo, video, and audio duplicates…"
        )
        // The handler separates a parked scan, whose paused state is posted as-is, from a real
        // failure, which stops running and shows the error message or the exception's class name.
        job = viewModelScope.launch(
            CoroutineExceptionHandler { _, error ->
                if (error is ScanParked) {
                    state.postValue(error.pausedState)
                } else {
                    debug("scan.failed", error.toString(), error)
                    state.value?.let {
                        state.postValue(
                            it.copy(
                                running = false,
                                pausing = false,
                                message = "Scan failed: ${error.message ?: error.javaClass.simpleName}"
                            )
                        )
                    }
                }
            }
        ) {
            startedAt = SystemClock.elapsedRealtime()
            debug(
                "scan.start", 
                "items=${items.size} trees=${trees.size} scope=${DuplicateDiagnostics.token(scanLabel)}"
            )
            // The session returns the match groups and the count of items it skipped.
            val (groups, skipped) = WorkCoordinator.scanSession(diagnosticId) {
                DuplicateScanSession.run(this@DuplicateFinderViewModel, trees, items, checkpoint)
            }
            // Drops members deleted while the scan ran, then any group left with fewer than two. A
            // group of 3 with one removed stays as 2, while a group of 2 with one removed
            // disappears.
            val grouped = groups.map { group -> group.filterNot { wasRemoved(it.media.id) } }
                .filter { it.size > 1 }
            debug(
                "scan.complete",
                "groups=${grouped.size} skipped=$skipped " +
                    "reused=${state.value?.cacheHits} " +
                    "elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
            )
            keeps.clear()
            // Seeds keeps with the first entry of each group, so by default each group keeps
            // exactly one copy and every other member is selected for deletion.
            grouped.forEach { keeps.add(it.first().fingerprint.key) }
            // likelyCopies counts the extra copies: groups of sizes 3 and 2 give 2 + 1 = 3.
            state.value = state.value!!.copy(
                running = false,
                paused = false,
                pausing = false,
                message = "${grouped.size} likely-match groups" +
                        if (skipped > 0) " · $skipped unreadable or inconclusive items skipped" else "",
                groups = grouped,
                matchCount = grouped.size,
                completed = true,
                likelyCopies = grouped.sumOf { it.size - 1 }
            )
        }
    }
    /**
     * Regroups the given entries by raw name, media kind and print, using the content and metadata
     * flags of the current scanOptions.
     */
    internal fun selectedGroups(entries: List<Entry>): List<List<Entry>> {
        return DuplicateMatchGroups.groups(
            entries.map { 
                DuplicateMatchGroups.Item(
                    it, 
                    it.media.nameRaw, 
                    kind(it), 
                    it.fingerprint
                ) 
            },
            scanOptions.needsContent,
            scanOptions.usesMetadataRules
        )
    }

    /**
     * Reduces the entry's raw name, MIME type and media type to DuplicateMediaKind's integer kind.
     */
    internal fun kind(entry: Entry): Int { 
        return DuplicateMediaKind.kind(entry.media.nameRaw, entry.media.mimeType, entry.media.mediaType) 
    }

    /**
     * Builds a print from values already on the media item, without reading the file; the tag
     * passed last is "name-size:" followed by the raw name.
     */
    internal fun nameSizePrint(media: MediaItemObj): VideoSimilarity.Print {
        return VideoSimilarity.Print(
            media.uri.toString(), 
            media.duration, 
            0, 
            0, 
            media.size, 
            emptyList(), 
            emptyList(), 
            media.isImage, 
            media.isAudio, 
            "name-size:${media.nameRaw}"
        )
    }

    /**
     * Decode events are logged as "decode.<event>" with the media id. The callback passed to the
     * fingerprinter checks the scan's cancellation and the memory budget, so either can abort a
     * decode midway; a null context skips the cancellation check.
     */
    internal fun fingerprint(
        media: MediaItemObj,
        scanContext: CoroutineContext? = null,
        memoryBudget: DuplicateScanMemoryBudget? = null
    ): VideoSimilarity.Print {
        return MediaFingerprint(getApplication(), { event, details -> debug("decode.$event", "id=${media.id} $details") })
            .fingerprint(media) { scanContext?.ensureActive(); memoryBudget?.check() }
    }

    /**
     * A null entry keeps every member of the group; otherwise only that entry is kept. Each group
     * is then re-sorted with kept entries first; because the sort is stable, the original order
     * holds within the kept and unkept parts.
     */
    fun choose(group: List<Entry>, entry: Entry?) {
        debug("keep.choose", "members=${group.size} keepId=${entry?.media?.id ?: "all"}")
        val current = state.value ?: return
        if (current.busy || current.running) return
        group.forEach { keeps.remove(it.fingerprint.key) }
        if (entry == null) {
            group.forEach { keeps.add(it.fingerprint.key) }
        } else {
            keeps.add(entry.fingerprint.key)
        }
        state.value =
            current.copy(
                groups = current.groups.map { candidates ->
                    candidates.sortedByDescending { it.fingerprint.key in keeps }
                }
            )
    }

    /**
     * Applies the toggle rule from toggleDuplicateKeeper to the first group that contains the id.
     * It skips the state update entirely when the returned set equals the current keeps.
     */
    fun toggleKeeper(mediaId: Long) {
        val current = state.value ?: return
        if (current.busy || current.running) return
        val group = current.groups.firstOrNull { groupItems -> 
            groupItems.any { it.media.id == mediaId } 
        } ?: return
        val selected = group.first { it.media.id == mediaId }.fingerprint.key
        val groupKeys = group.mapTo(linkedSetOf()) { it.fingerprint.key }
        val updated = toggleDuplicateKeeper(keeps, groupKeys, selected)
        if (updated == keeps) return
        keeps.clear()
        keeps.addAll(updated)
        state.value = current.copy(
            groups = current.groups.map { candidates ->
                candidates.sortedByDescending { it.fingerprint.key in keeps }
            }
        )
    }

    /**
     * Checks preconditions in order: idle, file access, confirmation for permanent deletion, at
     * least one kept copy per group, and something to delete. Only then does it register progress
     * and queue the work.
     */
    fun recycle(allowPermanent: Boolean = false) {
        val current = state.value ?: return
        if (current.busy || current.running) return
        if (!hasAllFilesAccess()) {
            state.value =
                current.copy(
                    message =
                        "All files access needed. Tap Delete to grant access, then try again."
                )
            return
        }
        val groups = current.groups
        val keptFingerprints = keeps.toSet()
        val allCopies = groups.flatten()
        // Unkept copies that already sit in the Recycle Bin can only be deleted for good. For
        // example, if one of two selected copies is in the bin, permanentCount is 1 and the whole
        // batch reports "permanently deleted".
        val permanentCount = allCopies.count {
            it.fingerprint.key !in keptFingerprints && RecycleBinUtil.isRecycleBinMedia(it.media)
        }
        if (permanentCount > 0 && !allowPermanent) {
            state.value = current.copy(message = "Confirm permanent deletion of Recycle Bin copies first.")
            return
        }
        val verb = if (permanentCount > 0) "permanently deleted" else "moved to Recycle Bin"
        // Every group must keep at least one copy.
        if (groups.any { candidates -> candidates.none { it.fingerprint.key in keptFingerprints } }) return
        val selected = groups.flatten().filter { it.fingerprint.key !in keptFingerprints }
        if (selected.isEmpty()) {
            return
        }
        deleteStopRequested = false
        val sample = selected.first().media
        // Negative sizes count as zero in the planned byte total.
        val plannedBytes = selected.sumOf { copy -> copy.media.size.coerceAtLeast(0L) }
        val progress =
            TransferProgress.registerBatch(
                false,
                selected.size,
                plannedBytes,
                File(sample.folderPath.orEmpty(), sample.nameRaw ?: sample.name).path,
                if (permanentCount > 0) "Permanent deletion" else RecycleBinUtil.recycleBinDirectory.path,
                operation = TransferProgress.Operation.DELETE,
                onCancel = { stopDeletion() }
            )
        deleteProgressId = progress
        state.value =
            current.copy(
                message = "Queued for deletion — waiting for earlier folders…",
                busy = true,
                deleteQueued = true,
                deleteTotal = current.deleteTotal + selected.size,
                activeDelete = DeleteProgress(selected.size)
            )
        debug("delete.queued", "copies=${selected.size}")
        // Links plan writing to the queued task: the task waits on it, and a failure here
        // completes it exceptionally so the task's await() throws instead of waiting forever.
        val ready = CompletableDeferred<File>()
        // The queued run builds its final state from this snapshot without groups, adding only the
        // remaining groups it computes.
        val queuedState = current.copy(groups = emptyList())
        enqueueDeletion(ready, queuedState, progress, verb)
        viewModelScope
            .launch {
                try {
                    val plan = withContext(Dispatchers.IO) {
                        DuplicateDeletePlan.write(
                            getApplication(),
                            groups,
                            keptFingerprints,
                            scannedMedia
                        )
                    }
                    ready.complete(plan)
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so it is not treated as a plan failure;
                    // invokeOnCompletion below passes it on to `ready`.
                    throw error
                } catch (error: Exception) {
                    TransferProgress.finish(progress)
                    deleteProgressId = null
                    // On a plan failure the screen goes back to its state before the click, and
                    // the progress entry is closed.
                    state.value = current
                    ready.completeExceptionally(error)
                }
            }
            .invokeOnCompletion { cause -> cause?.let(ready::completeExceptionally) }
    }

    private fun enqueueDeletion(
        ready: Deferred<File>,
        current: State,
        progress: Long,
        verb: String
    ) {
        // The submitted block suspends on ready.await() until the plan file exists, then runs the
        // deletion.
        DuplicateDeleteQueue.submit {
            executeDeletion(ready.await(), current, progress, verb)
        }
    }

    /**
     * Reads the plan back, adopts its inventory and keeps, and deletes every unkept entry one at a
     * time, reporting after each file. deleteTotal adds this batch to earlier batches: with 5 from
     * before and 3 planned now it becomes 8.
     */
    internal suspend fun executeDeletion(
        plan: File,
        current: State,
        progress: Long,
        verb: String
    ) {
        val contents = withContext(Dispatchers.IO) { DuplicateDeletePlan.read(plan) }
        val groups = contents.groups
        val plannedKeeps = contents.keeps
        scannedMedia = contents.inventory
        DuplicateScanSession.restoreDeleteInventory(this)
        val deleteTotal = current.deleteTotal +
            groups.asSequence().flatten().count { it.fingerprint.key !in plannedKeeps }
        keeps.addAll(plannedKeeps)
        val deleteStartedAt = SystemClock.elapsedRealtime()
        debug("delete.start")
        TransferProgress.start(progress)
        state.value = state.value!!.copy(
            message = "Checking kept copies before recycling…",
            deleteQueued = false
        )
        val removed = LinkedHashSet<String>()
        val deletedMedia = ArrayList<MediaItemObj>()
        val recycledKeys = ArrayList<String>()
        var failed = 0
        val failures = LinkedHashMap<String, Int>()
        val library = (getApplication<Application>() as App).libraryViewModel
        val knownDeletions = ArrayList<Long>()

        // True when stopDeletion() was called or the progress system was told to stop.
        fun stopping(): Boolean = deleteStopRequested || TransferProgress.shouldStop(progress)

        // Counts failures per reason for the final message; two of one reason read as "2: Could
        // not move to Recycle Bin".
        fun recordFailure(entry: Entry, reason: String) {
            debug("delete.failed", "id=${entry.media.id} reason=$reason")
            failed++
            failures[reason] = (failures[reason] ?: 0) + 1
            LibraryDebugLog.mark(getApplication(), "duplicate.recycle.failed", "id=${entry.media.id} reason=$reason")
        }

        // Switches to Main for each update; activeDelete.total is this batch's count alone, here 8
        // − 5 = 3.
        suspend fun report() {
            withContext(Dispatchers.Main) {
                state.value = state.value!!.copy(
                    deleted = current.deleted + removed.size,
                    deleteFailed = current.deleteFailed + failed,
                    activeDelete = DeleteProgress(deleteTotal - current.deleteTotal, removed.size, failed)
                )
            }
        }

        // Paired with finishKnownDeletionBatch in the finally block below, which runs even on
        // cancellation.
        library.beginKnownDeletionBatch()
        try {
            withContext(DeleteExecution.dispatcher) {
                for (group in groups) {
                    for (entry in group) {
                        val key = entry.fingerprint.key
                        if (key in plannedKeeps) continue
                        // Returning from withContext leaves both loops at once, and every
                        // remaining entry stays untouched.
                        if (stopping()) return@withContext
                        ensureActive()
                        // The callback collects keys of items moved into the bin; the completion
                        // notice receives them.
                        val reason = RecycleBinUtil.recycle(getApplication(), entry.media) { recycledKeys += it }
                        if (reason == null) {
                            removed += key
                            deletedMedia += entry.media
                            knownDeletions += entry.media.id
                        } else {
                            recordFailure(entry, reason)
                        }
                        report()
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Everything planned but not removed counts as failed.
            failed = groups.asSequence().flatten().count {
                it.fingerprint.key !in plannedKeeps && it.fingerprint.key !in removed
            }
        } finally {
            // NonCancellable lets the library close its deletion batch on Main even when this
            // coroutine was cancelled.
            withContext(NonCancellable + Dispatchers.Main) {
                library.finishKnownDeletionBatch(knownDeletions)
            }
            TransferProgress.finish(progress)
            deleteProgressId = null
            debug(
                "delete.complete",
                "removed=${removed.size} failed=$failed elapsedMs=${SystemClock.elapsedRealtime() - deleteStartedAt}"
            )
            // One line per deleted file, built as folderPath (or folderName) plus the raw name,
            // falling back to name.
            val deletedList = groups.flatten().filter { it.fingerprint.key in removed }.joinToString("\n") {
                "${it.media.folderPath ?: it.media.folderName ?: ""}/${it.media.nameRaw ?: it.media.name}"
            }
            val failureList = if (failures.isEmpty()) {
                ""
            } else {
                "\n\nFailures:\n" + failures.entries.joinToString("\n") { "${it.value}: ${it.key}" }
            }
            DuplicateActivityHistory.record(
                getApplication(),
                "Duplicate deletion",
                "$scanLabel · ${removed.size} $verb · $failed failed",
                deletedList + failureList
            )
            // Groups stay on screen only if at least two members survive both this batch and
            // removals recorded elsewhere.
            val remaining = groups
                .map { group ->
                    group.filter { it.fingerprint.key !in removed && !wasRemoved(it.media.id) }
                }
                .filter { it.size > 1 }
            state.value = current.copy(
                message = (if (deleteStopRequested) "Stopped. " else "") +
                    "${removed.size} $verb. $failed could not be deleted." +
                    failures.entries.joinToString("\n", prefix = if (failures.isNotEmpty()) "\n" else "") {
                        "${it.value}: ${it.key}"
                    },
                groups = remaining,
                busy = false,
                deleteQueued = false,
                deleteTotal = deleteTotal,
                deleted = current.deleted + removed.size,
                deleteFailed = current.deleteFailed + failed,
                activeDelete = null
            )
        }
        // Reached only when no cancellation was rethrown; the session learns which ids are gone.
        DuplicateScanSession.removed(
            groups.flatten().filter { it.fingerprint.key in removed }.map { it.media.id }.toSet()
        )
        // The completion notice appears only when the batch ran to the end with no stop and no
        // failure, removing exactly the planned count, for example 3 of 3.
        if (!deleteStopRequested && failed == 0 && removed.isNotEmpty() &&
            removed.size == deleteTotal - current.deleteTotal
        ) {
            DeleteCompletion.show(
                getApplication(),
                "$scanLabel · ${NumberFormat.getIntegerInstance().format(removed.size)} " +
                    "${if (removed.size == 1) "file" else "files"} $verb",
                recycledKeys,
                "Duplicate deletion complete",
                removed.size
            )
        }
    }
}

/**
 * Moves [media] into the bin, or deletes it for good when it already lies there. Returns null on
 * success, otherwise the reason it failed.
 */
private fun RecycleBinUtil.recycle(context: Application, media: MediaItemObj, onRecycled: (String) -> Unit): String? = when {
    // A copy already in the bin cannot be moved again, so it is deleted outright.
    isRecycleBinMedia(media) -> if (deleteFromRecycleBin(context, media)) null else "Could not delete from Recycle Bin"
    // Only a successful move reports keys through onRecycled; deletions from the bin do not call
    // it.
    moveMediaToRecycleBin(context, media, source = "duplicates", onRecycled = onRecycled) -> null
    else -> "Could not move to Recycle Bin"
}
