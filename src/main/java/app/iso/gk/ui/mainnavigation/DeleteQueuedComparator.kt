package app.iso.gk.ui.mainnavigation

import app.iso.gk.utils.DuplicateScanSession

// Ascending: requests not queued for deletion come first.
private class DeleteQueuedComparator<T> : Comparator<DuplicateScanSession.Request> {
    override fun compare(a: DuplicateScanSession.Request, b: DuplicateScanSession.Request): Int {
        // A null state counts as not queued, so it sorts first.
        return compareValuesBy(a, b) { it.model.state.value?.deleteQueued == true }
    }
}
