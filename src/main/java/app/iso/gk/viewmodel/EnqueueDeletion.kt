/*
 * Waits for a queued delete-plan file and runs the deletion from it. On any failure, it ends the
 * progress entry and reloads the session. A busy state then becomes idle with an error. The plan
 * file is deleted afterward either way.
 */
package app.iso.gk.viewmodel

import app.iso.gk.utils.DuplicateScanSession
import app.iso.gk.utils.TransferProgress
import java.io.File
import kotlinx.coroutines.Deferred

internal suspend fun enqueueDeletion(
    ready: Deferred<File>, model: DuplicateFinderViewModel,
    current: DuplicateFinderViewModel.State, progressId: Long,
    outcome: String
) {
    var plan: File? = null
    try {
        plan = ready.await()
        model.executeDeletion(plan, current, progressId, outcome)
    } catch (error: Exception) {
        model.debug("delete.plan.failed", error = error)
        TransferProgress.finish(progressId)
        model.deleteProgressId = null
        // State is reset only while still busy, so a state already settled elsewhere is left
        // alone.
        if (model.state.value?.busy == true) {
            DuplicateScanSession.reloadFailedDelete(model)
            model.state.value = model.state.value!!.copy(
                busy = false, deleting = false,
                error = "Could not read queued deletion. Reopen this saved scan and try again.",
                deleteProgress = null
            )
        }
    } finally {
        plan?.delete()
    }
}
