/*
 * Maps a state snapshot to one short status phrase, where the first true branch wins. Deletion and
 * pause phases therefore outrank scanning, and once nothing runs, a canceled message outranks
 * deletion results.
 */
package app.iso.gk.utils

import app.iso.gk.viewmodel.DuplicateFinderViewModel

internal object DuplicateActivityStatus {
    fun label(state: DuplicateFinderViewModel.State, started: Boolean): String = when {
        state.deleteQueued -> "Queued for deletion"
        state.busy -> "Deleting"
        state.resumeQueued -> "Queued to resume"
        state.paused -> "Paused — saved"
        state.pausing -> "Saving progress"
        state.running -> "Scanning"
        !started -> "Queued"
        state.message.contains("canceled", ignoreCase = true) -> "Canceled"
        // "Done" needs no failures and at least deleteTotal deletions; any failure gives "Needs
        // attention".
        state.deleteTotal > 0 -> if (state.deleteFailed == 0 && state.deleted >= state.deleteTotal) {
            "Done"
        } else {
            "Needs attention"
        }
        state.message.contains("could not", ignoreCase = true) ||
            state.message.contains("stopped", ignoreCase = true) -> "Needs attention"
        else -> "Complete"
    }
}
