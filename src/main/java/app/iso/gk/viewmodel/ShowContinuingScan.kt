/*
 * Shows that the scan is continuing, with a cursor derived from the checkpoint and next index, out
 * of all candidates.
 */
package app.iso.gk.viewmodel

import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.DuplicateScanCheckpoint

internal fun DuplicateFinderViewModel.showContinuingScan(
    next: Int,
    candidates: List<MediaItemObj>,
    saved: DuplicateScanCheckpoint.Saved?
) {
    state.value = state.value!!.copy(
        message = "Continuing scan · ${DuplicateScanBatches.reportedCursor(saved, next)} of ${candidates.size}"
    )
}
