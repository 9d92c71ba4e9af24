/*
 * Watches the state of one duplicate scan request and keeps the shared DuplicateScanSession
 * bookkeeping in step with it. Each state change may log a pause, drop the request from the active
 * map, and republish the shared progress with running and queued counts. A pause releases the
 * request's items and schedules the next request. A stop marks the request finished, records
 * completion and history, detaches this observer and schedules the next request. The wasPaused box
 * keeps its value between callbacks, so a pause is logged only when paused first turns true.
 */
package app.iso.gk.utils

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Observer
import app.iso.gk.utils.DuplicateScanSession.Request
import app.iso.gk.utils.DuplicateScanSession.active
import app.iso.gk.utils.DuplicateScanSession.activity
import app.iso.gk.utils.DuplicateScanSession.application
import app.iso.gk.utils.DuplicateScanSession.changed
import app.iso.gk.utils.DuplicateScanSession.progress
import app.iso.gk.utils.DuplicateScanSession.progressRequestId
import app.iso.gk.utils.DuplicateScanSession.publishRunningProgress
import app.iso.gk.utils.DuplicateScanSession.requeueAfterPause
import app.iso.gk.utils.DuplicateScanSession.runNext
import app.iso.gk.utils.DuplicateScanSession.waitingCount
import app.iso.gk.viewmodel.DuplicateFinderViewModel
import kotlin.jvm.internal.Ref

class DuplicateScanSessionWatchObserver(
    private val wasPaused: Ref.BooleanRef,
    private val request: Request
) : Observer<DuplicateFinderViewModel.State> {
    override fun onChanged(state: DuplicateFinderViewModel.State) {
        if (state.paused && !wasPaused.element) {
            activity(request, "Scan paused", state.message)
        }
        wasPaused.element = state.paused
        val wasActive = active[request.id] == request
        // Removing the request before the message is built keeps it out of the running count. With
        // two requests active and this one pausing, the message shows 1 running.
        if (wasActive && (state.paused || !state.running)) active.remove(request.id)
        // This request takes over the shared progress when it was active, or when no other request
        // is active to report.
        if (wasActive || active.isEmpty()) {
            progressRequestId = request.id
            progress.value = state.copy(
                message = "${request.label} · ${state.message} · ${active.size} running · ${waitingCount()} queued"
            )
        }
        if (wasActive && (state.paused || !state.running)) publishRunningProgress()
        if (state.paused) {
            // remove returns true only when the id was marked, so the queued state is set once for
            // each mark.
            if (requeueAfterPause.remove(request.id)) {
                request.model.state.value = state.copy(
                    queued = true,
                    message = "Queued to resume after the prioritized scan"
                )
            }
            request.admissionKey
            request.transferScope
            request.items = null
            changed()
            // Posting instead of calling directly makes runNext run after this callback has
            // returned on the main thread.
            Handler(Looper.getMainLooper()).post { runNext() }
        }
        if (!state.running) {
            requeueAfterPause.remove(request.id)
            request.finished = true
            // Child scans, which have a parentId, and scans that stopped without completing
            // produce no completion summary.
            if (state.completed && request.parentId == null) {
                DuplicateScanCompletion.enqueue(
                    DuplicateScanCompletion.Summary(
                        request.id, request.label, state.scanned, state.groups.size,
                        if (request.afterTransfer) "Automation complete" else "Scan complete"
                    )
                )
            }
            request.completedAt = System.currentTimeMillis()
            // Once the observer is removed, no further state changes reach it.
            request.model.state.removeObserver(this)
            // Both history records are skipped when no application is set.
            application?.let {
                DuplicateScanHistory.save(it, request)
                DuplicateActivityHistory.recordScan(it, request, state)
            }
            changed()
            Handler(Looper.getMainLooper()).post { runNext() }
        }
    }
}
