/*
 * Cancels the given scan job, waits for it to stop, and if it is still the model's current job,
 * clears its checkpoint and marks the scan idle.
 */
package app.iso.gk.viewmodel

import app.iso.gk.utils.DuplicateScanCheckpoint
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

internal suspend fun cancelDuplicateScan(
    stopping: Job?,
    model: DuplicateFinderViewModel
) {
    stopping?.cancelAndJoin()
    // If a different scan has replaced the job while waiting, state is left untouched.
    if (model.job !== stopping) return
    model.job = null
    model.resumeFromCheckpoint = false
    DuplicateScanCheckpoint.clear(model.checkpointFile, model.diagnosticId)
    model.state.value = model.state.value!!.copy(
        message = "Scan canceled. No files changed.",
        running = false, completed = false, paused = false
    )
}
