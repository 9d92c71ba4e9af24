/*
 * Writes the delete plan on the IO dispatcher and then frees the in-memory scan data. It completes
 * the deferred with the plan file so the awaiting deletion can start.
 */
package app.iso.gk.viewmodel

import app.iso.gk.utils.DuplicateScanSession
import app.iso.gk.utils.TransferProgress
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun recycleDuplicates(
    progressId: Long, model: DuplicateFinderViewModel,
    current: DuplicateFinderViewModel.State,
    ready: CompletableDeferred<File>,
    groups: List<List<DuplicateFinderViewModel.Entry>>, chosen: Set<String>
) {
    val plan = try {
        withContext(Dispatchers.IO) { writeDeletePlan(model, groups, chosen) }
    } catch (error: Exception) {
        TransferProgress.finish(progressId)
        model.deleteProgressId = null
        model.state.value = current.copy(
            message = "Could not queue deletion. Free storage and try again."
        )
        model.debug("delete.plan.failed", error = error)
        // Completing exceptionally lets the awaiting side see the error instead of waiting
        // forever.
        ready.completeExceptionally(error)
        return
    }
    model.scannedMedia = emptyList()
    model.keeps.clear()
    DuplicateScanSession.releaseDeleteInventory(model)
    // deleteTotal comes from the current snapshot, since the live groups are emptied here.
    model.state.value = model.state.value!!.copy(
        groups = emptyList(),
        deleteTotal = current.groups.size
    )
    ready.complete(plan)
}
