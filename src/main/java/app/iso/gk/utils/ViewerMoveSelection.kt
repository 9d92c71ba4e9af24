/*
 * Picks the items a move acts on and the position the viewer lands on afterward. Outside
 * multi-select only the current item counts; in multi-select, items with selected keys are
 * gathered in source order.
 */
package app.iso.gk.utils

import kotlin.sequences.Sequence

internal object ViewerMoveSelection {
    fun <T : Any> resolve(
        items: Iterable<T>,
        current: T?,
        multi: Boolean,
        selected: Set<String>,
        key: (T) -> String
    ): List<T> = resolveSources(sequenceOf(items), current, multi, selected, key)

    fun <T : Any, K> resolveSources(
        sources: Sequence<Iterable<T>>,
        current: T?,
        multi: Boolean,
        selected: Set<K>,
        key: (T) -> K
    ): List<T> {
        if (!multi) return listOfNotNull(current)
        if (selected.isEmpty()) return emptyList()
        val remaining = selected.toMutableSet()
        val ordered = ArrayList<T>()
        for (source in sources) {
            for (item in source) {
                // The remove call succeeds only for a key's first item, so duplicates are dropped,
                // and the scan stops once every key is found.
                if (remaining.remove(key(item))) {
                    ordered.add(item)
                    if (remaining.isEmpty()) return ordered
                }
            }
        }
        return ordered
    }
    fun nextIndex(ids: List<Long>, current: Long?, removed: Set<Long>): Int? =
        nextItemIndex(ids, current, removed) { it }

    /**
     * Position, among the items not in [removed], of the first such item at or after [current],
     * otherwise of the last such item before it.
     */
    fun <T> nextItemIndex(
        items: List<T>,
        current: Long?,
        removed: Set<Long>,
        id: (T) -> Long
    ): Int? {
        // An unknown or null current starts the search at 0.
        val currentIndex = items.indexOfFirst { current != null && id(it) == current }
            .coerceAtLeast(0)
        val target = items.indices.firstNotNullOfOrNull {
            id(items[it]).takeIf { itemId -> itemId !in removed && it >= currentIndex }
        } ?: items.indices.reversed().firstNotNullOfOrNull {
            id(items[it]).takeIf { itemId -> itemId !in removed }
        } ?: return null
        // Returns the target's index among the kept items: ids 1,2,3,4 with current 2 and removed
        // {2} give target 3 and result 1. If every id is removed, the result is null.
        return items.indices.filterNot { id(items[it]) in removed }
            .indexOfFirst { id(items[it]) == target }
            .takeIf { it >= 0 }
    }
}
