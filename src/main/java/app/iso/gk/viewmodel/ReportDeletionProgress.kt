/*
 * Publishes deletion progress by adding removed and failed counts to the totals in the snapshot
 * current, while other fields keep live values.
 */
package app.iso.gk.viewmodel

internal fun reportDeletionProgress(
    model: DuplicateFinderViewModel, current: DuplicateFinderViewModel.State,
    removed: Set<String>, failed: Int, total: Int, message: String
) {
    val liveFields = model.state.value!!
    // Progress current is total minus the snapshot deleteTotal, so 12 against 10 gives 2.
    model.state.value = liveFields.copy(
        busy = true,
        error = message,
        deleted = current.deleted + removed.size,
        deleteFailed = current.deleteFailed + failed,
        deleteTotal = total,
        deleteProgress = DuplicateFinderViewModel.DeleteProgress(
            current = total - current.deleteTotal,
            removed = removed.size,
            failed = failed
        )
    )
}
