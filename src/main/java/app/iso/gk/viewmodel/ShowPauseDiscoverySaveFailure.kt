/*
 * Clears pausing and reports the failed save, keeping the rest of the state.
 */
package app.iso.gk.viewmodel

internal fun DuplicateFinderViewModel.showPauseDiscoverySaveFailure() {
    state.value = state.value!!.copy(pausing = false, message = "Could not save progress. Scan continues; try Pause again.")
}
