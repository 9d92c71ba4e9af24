/*
 * Runs between scan steps: it stops if the coroutine is cancelled, hands the shared counters and
 * current cursor to DuplicateScanBatches.pauseAt, then checks the memory budget.
 */
package app.iso.gk.viewmodel

import android.net.Uri
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.DuplicateBatchPlan.Batch
import app.iso.gk.utils.DuplicateScanCheckpoint
import app.iso.gk.utils.DuplicateScanMemoryBudget
import app.iso.gk.viewmodel.DuplicateFinderViewModel.Entry
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

 internal suspend fun pauseAndCheckMemory(
    scope: CoroutineScope,
    cursor: Ref.IntRef,
    memoryBudget: DuplicateScanMemoryBudget,
    model: DuplicateFinderViewModel,
    likelyDuplicates: Ref.IntRef,
    candidates: List<MediaItemObj>,
    reused: Ref.IntRef,
    batches: List<Batch>,
    skipped: Ref.IntRef,
    scanTrees: List<Uri>,
    entries: Map<String, Entry>,
    lastSave: Ref.LongRef,
    saved: DuplicateScanCheckpoint.Saved?,
    done: Ref.IntRef,
    priorBatches: Int,
) {
    // ensureActive throws CancellationException when the scope is cancelled, so neither the pause
    // step nor the memory check runs afterwards.
    scope.ensureActive()
    DuplicateScanBatches.pauseAt(model, likelyDuplicates, candidates, reused, batches, skipped, scanTrees, entries, lastSave, saved, done, priorBatches, cursor.element)
    memoryBudget.check()
}
