/*
 * Clears Glide's memory cache and shows the scan waiting for memory without losing its progress.
 */
package app.iso.gk.viewmodel

import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.DuplicateScanCheckpoint
import com.bumptech.glide.Glide

internal fun DuplicateFinderViewModel.showWaitingForMemory(
    next: Int,
    saved: DuplicateScanCheckpoint.Saved?,
    candidates: List<MediaItemObj>
) {
    Glide.get(getApplication()).clearMemory()
    // Progress never drops below the checkpoint: next 40 with saved.next 55 shows 55; no
    // checkpoint counts as 0.
    state.value = state.value!!.copy(
        message = "Waiting for memory · scan will continue automatically",
        scanned = Math.max(next, saved?.next ?: 0),
        scanTotal = candidates.size
    )
}
