/*
 * Handles each item's result within one batch of the duplicate scan. It checks for cancellation
 * and the pause point, adds the item's print to the shared entries map, advances the counters, and
 * may publish progress on Main and save a checkpoint, in that order. Every counter and timestamp
 * is a Ref holder shared with the caller and the DuplicateScanBatches helpers, so their updates
 * are visible to each other.
 */
package app.iso.gk.viewmodel

import android.net.Uri
import android.os.SystemClock

import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.DuplicateBatchPlan
import app.iso.gk.utils.DuplicateScanCheckpoint
import app.iso.gk.utils.VideoSimilarity

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Per-file callback for the duplicate scan's file loop. Adds `obj`'s
 * print (or counts a skip) to [entries], bumps the cursor and
 * reused/skipped tallies, and publishes a progress state on Main
 * (throttled to ~1 s). Also saves a checkpoint every 30 s.
 */
internal class DuplicateBatchProgress(
    private val scope: CoroutineScope,
    private val cursor: Ref.IntRef,
    private val model: DuplicateFinderViewModel,
    private val entries: MutableMap<String, DuplicateFinderViewModel.Entry>,
    private val reused: Ref.IntRef,
    private val skipped: Ref.IntRef,
    private val lastPublish: Ref.LongRef,
    private val lastSave: Ref.LongRef,
    private val likelyDuplicates: Ref.IntRef,
    private val candidates: List<MediaItemObj>,
    private val batches: List<DuplicateBatchPlan.Batch>,
    private val scanTrees: List<Uri>,
    private val saved: DuplicateScanCheckpoint.Saved?,
    private val done: Ref.IntRef,
    private val priorBatches: Int,
    private val batchIndex: Int,
    private val batch: DuplicateBatchPlan.Batch,
) {
    /**
     * Record one [obj]'s result in [pair] (null when skipped) and emit a
     * throttled (~1 s) progress update. Pauses at a safe point when requested.
     */
    suspend operator fun invoke(
        obj: MediaItemObj,
        pair: Pair<VideoSimilarity.Print?, Boolean>?
    ) {
        // Throws before any counter changes, so a cancelled scan never counts this item.
        scope.ensureActive()
        // Receives the cursor before this item is counted, so it still points at the current item.
        DuplicateScanBatches.pauseAt(
            model,
            likelyDuplicates,
            candidates,
            reused,
            batches,
            skipped,
            scanTrees,
            entries,
            lastSave,
            saved,
            done,
            priorBatches,
            cursor.element,
        )
        // A null pair, or an item removed after it was scanned, adds neither an entry nor a skip,
        // but the cursor still advances below.
        if (pair != null && !model.wasRemoved(obj.id)) {
            val print = pair.first
            if (print != null) {
                // Prints with the same key share one slot, and a later item replaces the earlier
                // one.
                entries[print.key] = DuplicateFinderViewModel.Entry(obj, print)
                // The second value is true only when the print came from the fingerprint cache.
                if (pair.second) reused.element++
            } else {
                // A null print means the scanner gave no conclusive result, including after a
                // per-file error.
                skipped.element++
            }
        }
        cursor.element++
        val now = SystemClock.elapsedRealtime()
        // The first item always publishes. After that, one publish is allowed per second: with the
        // last publish at 5000 ms, a call at 5600 is skipped and one at 6000 publishes.
        if (cursor.element == 1 || now - lastPublish.element >= 1000L) {
            withContext(Dispatchers.Main) {
                // On a resumed scan, scanned takes the larger of the two values, so with
                // saved.next 400 and cursor 10 it shows 400.
                model.state.value = DuplicateFinderViewModel.State(
                    running = true,
                    options = model.scanOptions,
                    pausing = model.pauseRequested,
                    scanned = maxOf(cursor.element, saved?.next ?: 0),
                    scanTotal = candidates.size,
                    cacheHits = reused.element,
                    batchesTotal = batches.size,
                    batchesDone = DuplicateScanBatches.reportedBatches(done, priorBatches),
                    likelyCopies = likelyDuplicates.element,
                    message = "Batch ${batchIndex + 1}/${batches.size} · ${batch.label}\n" +
                        "${
                            DuplicateScanBatches.reportedCursor(
                                saved,
                                cursor.element,
                            )
                        } " +
                        "of ${candidates.size} · ${reused.element} reused fingerprints · " +
                        "${likelyDuplicates.element} likely duplicates so far",
                )
            }
            // Records the time taken before the switch to Main, not the time the switch finished.
            lastPublish.element = now
        }
        // Measured from lastSave, which this class never writes itself.
        if (now - lastSave.element >= 30000L) {
            DuplicateScanBatches.checkpoint(
                model,
                skipped,
                likelyDuplicates,
                scanTrees,
                candidates,
                entries,
                lastSave,
                saved,
                done,
                priorBatches,
                cursor.element,
            )
        }
    }
}
