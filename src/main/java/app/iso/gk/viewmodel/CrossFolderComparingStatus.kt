/*
 * Replaces only the status message with the cross-folder fingerprint comparison notice.
 */
package app.iso.gk.viewmodel

 internal fun showCrossFolderComparison(model: DuplicateFinderViewModel) {
    model.state.value = model.state.value!!.copy(
        message = "Comparing across all folders using saved fingerprints…",
    )
}
