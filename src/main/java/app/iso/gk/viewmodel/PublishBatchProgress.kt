/*
 * Publishes one finished batch's duplicate groups, and the folder-wide groups when given. It then
 * rewrites the progress state from counters held in shared Ref holders.
 */
package app.iso.gk.viewmodel

import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.DuplicateBatchPlan.Batch
import app.iso.gk.utils.DuplicateScanCheckpoint
import app.iso.gk.utils.DuplicateScanSession
import app.iso.gk.viewmodel.DuplicateFinderViewModel.Entry
import kotlin.jvm.internal.Ref

 internal fun publishBatchProgress(
    model: DuplicateFinderViewModel,
    batch: Batch,
    local: List<Entry>,
    localGroups: List<List<Entry>>,
    folderEntries: List<Entry>?,
    folderGroups: List<List<Entry>>?,
    cursor: Ref.IntRef,
    saved: DuplicateScanCheckpoint.Saved?,
    candidates: List<MediaItemObj>,
    reused: Ref.IntRef,
    batches: List<Batch>,
    likelyDuplicates: Ref.IntRef,
    done: Ref.IntRef,
    priorBatches: Int,
) {
    DuplicateScanSession.publishBatch(model, batch.label, local, localGroups)
    // Folder-wide results are published only when both the entries and the groups are non-null,
    // under the folder label with " · All batches" appended.
    if (folderEntries != null && folderGroups != null) {
        DuplicateScanSession.publishBatch(model, batch.folder + " · All batches", folderEntries, folderGroups)
    }
    // The scanned count is the larger of the live cursor and the checkpoint's next index, so a
    // resumed scan never shows less than was saved: cursor 40 with saved next 120 reports 120.
    model.state.value = model.state.value!!.copy(
        message = "${done.element}/${batches.size} batches saved · Open completed batches in Scans\n${DuplicateScanBatches.reportedCursor(saved,cursor.element)} of ${candidates.size} · ${reused.element} reused fingerprints · ${likelyDuplicates.element} likely duplicates so far",
        scanned = maxOf(cursor.element, saved?.next ?: 0), scanTotal = candidates.size,
        cacheHits = reused.element, batchesDone = DuplicateScanBatches.reportedBatches(done,priorBatches), batchesTotal = batches.size,
        likelyCopies = likelyDuplicates.element,
    )
}
