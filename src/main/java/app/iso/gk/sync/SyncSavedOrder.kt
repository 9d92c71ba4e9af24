/*
 * Merges a saved ordering with the current entries, and rejects reorder requests that do not list
 * the same entries.
 */
package app.iso.gk.sync

internal object SyncSavedOrder {
    fun restore(available: List<String>, saved: List<String>): List<String> =
        (saved.filter { it in available.toSet() } + available).distinct()

    fun requireSameEntries(current: List<String>, requested: List<String>, label: String) {
        val currentSet = current.toSet()
        require(current.size == currentSet.size && requested.size == current.size && requested.toSet() == currentSet) {
            "$label list changed; try reordering again"
        }
    }
}
