package app.iso.gk.viewmodel

import android.app.Application
import android.net.Uri
import android.os.SystemClock
import app.iso.gk.model.MediaItemObj
import app.iso.gk.release.ReleaseCapabilities
import app.iso.gk.release.ScanSizeSummary
import app.iso.gk.utils.DuplicateBatchPlan
import app.iso.gk.utils.DuplicateFingerprintCache
import app.iso.gk.utils.DuplicateFolderSource
import app.iso.gk.utils.DuplicateScanCheckpoint
import app.iso.gk.utils.DuplicateScanMemoryBudget
import app.iso.gk.viewmodel.DuplicateFinderViewModel.Entry
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Checkpoint and pause steps shared by the batch loop of [scanForDuplicates]. */
internal object DuplicateScanBatches {
    /** Progress never moves backwards past the cursor a resumed scan was saved at. */
    fun reportedCursor(saved: DuplicateScanCheckpoint.Saved?, cursor: Int) = maxOf(cursor, saved?.next ?: 0)

    fun reportedBatches(done: Ref.IntRef, priorBatches: Int) = priorBatches + done.element

    private fun saved(
        model: DuplicateFinderViewModel, skipped: Ref.IntRef, likelyDuplicates: Ref.IntRef, scanTrees: List<Uri>,
        candidates: List<MediaItemObj>, entries: Map<String, Entry>, saved: DuplicateScanCheckpoint.Saved?,
        done: Ref.IntRef, priorBatches: Int, cursor: Int,
    ) = DuplicateScanCheckpoint.Saved(
        model.scanLabel, scanTrees, candidates, entries.values.toList(), reportedCursor(saved, cursor), skipped.element,
        runId = model.diagnosticId, options = model.scanOptions, resumeOnReopen = true,
        likelyCopies = likelyDuplicates.element, batchesDone = reportedBatches(done, priorBatches), automated = model.automated,
    )

    /** Saves the position every so often, so a killed process resumes near where it stopped. */
    fun checkpoint(
        model: DuplicateFinderViewModel, skipped: Ref.IntRef, likelyDuplicates: Ref.IntRef, scanTrees: List<Uri>,
        candidates: List<MediaItemObj>, entries: Map<String, Entry>, lastSave: Ref.LongRef,
        saved: DuplicateScanCheckpoint.Saved?, done: Ref.IntRef, priorBatches: Int, cursor: Int,
    ) {
        try {
            DuplicateScanCheckpoint.saveProgress(
                model.checkpointFile,
                saved(model, skipped, likelyDuplicates, scanTrees, candidates, entries, saved, done, priorBatches, cursor),
            )
            model.debug("checkpoint.auto", "next=$cursor")
        } catch (error: Exception) {
            model.debug("checkpoint.failed", error = error)
        }
        lastSave.element = SystemClock.elapsedRealtime()
    }

    /** On a pause request, saves everything found so far and parks the scan. */
    suspend fun pauseAt(
        model: DuplicateFinderViewModel, likelyDuplicates: Ref.IntRef, candidates: List<MediaItemObj>, reused: Ref.IntRef,
        batches: List<DuplicateBatchPlan.Batch>, skipped: Ref.IntRef, scanTrees: List<Uri>, entries: Map<String, Entry>,
        lastSave: Ref.LongRef, saved: DuplicateScanCheckpoint.Saved?, done: Ref.IntRef, priorBatches: Int, cursor: Int,
    ) {
        if (!model.pauseRequested) return
        val state = saved(model, skipped, likelyDuplicates, scanTrees, candidates, entries, saved, done, priorBatches, cursor)
        try {
            DuplicateScanCheckpoint.save(model.checkpointFile, state)
        } catch (error: Exception) {
            model.debug("checkpoint.pause.failed", error = error)
            withContext(Dispatchers.Main) {
                model.pauseRequested = false
                model.showPauseAtSaveFailure()
            }
            return
        }
        lastSave.element = SystemClock.elapsedRealtime()
        model.debug("pause.saved", "next=${state.next}")
        model.resumeFromCheckpoint = true
        throw DuplicateFinderViewModel.ScanParked(
            DuplicateFinderViewModel.State(
                running = true, paused = true, options = model.scanOptions,
                message = "Paused · progress saved · ${state.next} of ${candidates.size}",
                scanned = state.next, scanTotal = candidates.size, cacheHits = reused.element,
                batchesDone = state.batchesDone, batchesTotal = batches.size, likelyCopies = likelyDuplicates.element,
            )
        )
    }
}

/** A pause during folder reading saves the media found so far; the resumed scan reads the folders again. */
internal fun DuplicateFinderViewModel.pauseDiscovery(scanTrees: List<Uri>, candidates: List<MediaItemObj>) {
    try {
        DuplicateScanCheckpoint.save(
            checkpointFile, DuplicateScanCheckpoint.Saved(
                scanLabel, scanTrees, candidates, emptyList(), 0, 0, true, diagnosticId, scanOptions, true, automated = automated
            )
        )
    } catch (error: Exception) {
        debug("checkpoint.discovery.failed", error = error)
        pauseRequested = false
        state.postValue(state.value!!.copy(pausing = false, message = "Could not save progress. Scan continues; try Pause again."))
        return
    }
    resumeFromCheckpoint = true
    throw DuplicateFinderViewModel.ScanParked(
        DuplicateFinderViewModel.State(
            running = true, paused = true, options = scanOptions,
            message = "Paused · progress saved · reading folders, ${candidates.size} media items found",
        )
    )
}

/**
 * The scan: reads the folders (or takes the given media), applies the edition's size limit,
 * fingerprints every candidate batch by batch with pause points and checkpoints, then groups the
 * prints and ranks keepers. Returns the groups and the number of items that could not be read.
 */
internal suspend fun DuplicateFinderViewModel.scanForDuplicates(
    trees: List<Uri>,
    items: List<MediaItemObj>,
    restoredState: DuplicateFinderViewModel.State,
): Pair<List<List<Entry>>, Int> = coroutineScope {
    val app = getApplication<Application>()
    val saved = if (resumeFromCheckpoint) DuplicateScanCheckpoint.load(checkpointFile) else null
    val scanTrees = saved?.trees ?: trees
    val lastDiscoverySave = Ref.LongRef().apply { element = SystemClock.elapsedRealtime() }
    val candidates = when {
        saved != null && !saved.discovering -> saved.candidates
        scanTrees.isNotEmpty() -> DuplicateFolderSource.media(
            app, scanTrees, scanOptions,
            { supplier -> saveDiscoveryCheckpoint(this, lastDiscoverySave, scanTrees, supplier) },
            { count -> showReadingProgress(count) },
        )
        else -> items.filter { scanOptions.accepts(it.mediaType) }
    }
    val summary = ScanSizeSummary.measure(candidates, { it.uri.toString() }, { it.size })
    sizeSummary = summary
    isResumedSizeSummary = saved != null
    withContext(Dispatchers.Main) { showMediaSizeCalculated(this@scanForDuplicates) }
    if (!ReleaseCapabilities.permitsScan(summary)) {
        throw DuplicateFinderViewModel.QuotaExceeded(
            "This scan holds more than the free edition allows. Choose fewer folders or upgrade to Pro."
        )
    }
    val entries = LinkedHashMap<String, Entry>()
    saved?.entries?.forEach { entries[it.fingerprint.key] = it }
    val done = entries.values.mapTo(HashSet()) { it.media.uri.toString() }
    val pendingKeys = candidates.mapNotNullTo(HashSet()) { it.uri.toString().takeIf { key -> key !in done } }
    val batches = DuplicateBatchPlan.plan(candidates)
    val memoryBudget = DuplicateScanMemoryBudget()
    val scanner = DuplicateItemScanner(pendingKeys, this@scanForDuplicates, DuplicateFingerprintCache.get(app), memoryBudget)
    val cursor = Ref.IntRef()
    val reused = Ref.IntRef().apply { element = if (saved != null) restoredState.cacheHits else 0 }
    val skipped = Ref.IntRef().apply { element = saved?.skipped ?: 0 }
    val likely = Ref.IntRef().apply { element = saved?.likelyCopies ?: 0 }
    val lastPublish = Ref.LongRef()
    val lastSave = Ref.LongRef().apply { element = SystemClock.elapsedRealtime() }
    val batchesDone = Ref.IntRef()
    val folderBatches = BatchFolderGrouping(batches).eachCount().toMutableMap()
    val priorBatches = 0
    if (saved != null) withContext(Dispatchers.Main) { showContinuingScan(saved.next, candidates, saved) }
    batches.forEachIndexed { index, batch ->
        val progress = DuplicateBatchProgress(
            this, cursor, this@scanForDuplicates, entries, reused, skipped, lastPublish, lastSave, likely,
            candidates, batches, scanTrees, saved, batchesDone, priorBatches, index, batch,
        )
        for (item in batch.items) {
            var result: Pair<app.iso.gk.utils.VideoSimilarity.Print?, Boolean>?
            while (true) {
                try {
                    pauseAndCheckMemory(
                        this, cursor, memoryBudget, this@scanForDuplicates, likely, candidates, reused, batches,
                        skipped, scanTrees, entries, lastSave, saved, batchesDone, priorBatches,
                    )
                    result = scanner(item)
                    break
                } catch (_: DuplicateScanMemoryBudget.Exhausted) {
                    withContext(Dispatchers.Main) { showWaitingForMemory(cursor.element, saved, candidates) }
                    delay(2_000)
                }
            }
            progress(item, result)
        }
        batchesDone.element++
        likely.element = selectedGroups(entries.values.toList()).sumOf { it.size - 1 }
        if (batches.size > 1) {
            fun found(of: List<MediaItemObj>) = of.mapNotNull { item -> entries.values.firstOrNull { it.media.uri == item.uri } }
            val local = found(batch.items)
            val folderDone = folderBatches.merge(batch.folder, -1, Int::plus) == 0
            val folderEntries = if (folderDone && batches.count { it.folder == batch.folder } > 1)
                found(batches.filter { it.folder == batch.folder }.flatMap { it.items }) else null
            val localGroups = selectedGroups(local)
            val folderGroups = folderEntries?.let { selectedGroups(it) }
            withContext(Dispatchers.Main) {
                publishBatchProgress(this@scanForDuplicates, batch, local, localGroups, folderEntries, folderGroups,
                    cursor, saved, candidates, reused, batches, likely, batchesDone, priorBatches)
            }
        }
    }
    withContext(Dispatchers.Main) { showCrossFolderComparison(this@scanForDuplicates) }
    val groups = rankKeepers(selectedGroups(entries.values.toList()))
    scannedMedia = candidates
    groups to skipped.element
}
