/*
 * Clears the pausing flag and reports that saving failed but scanning continues.
 */
package app.iso.gk.viewmodel

internal fun DuplicateFinderViewModel.showPauseAtSaveFailure() {
    state.value = state.value!!.copy(
        pausing = false,
        message = "Could not save progress. Scan continues; try Pause again.");
}
