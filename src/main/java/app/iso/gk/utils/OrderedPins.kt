/*
 * Keeps a pin list in order and sorts browse items by it. add appends new keys after existing ones
 * without duplicates, and remove drops the selected keys. sort delegates to orderBrowsePriorities,
 * which splits items into standard, pinned, favorite and regular groups and joins them in that
 * order.
 */
package app.iso.gk.utils

import kotlin.collections.ArrayList

/** Pin-sequence helpers. */
object OrderedPins {
    /**
     * Existing keys keep their place and new ones are appended, e.g. [a, b] plus {b, c} gives [a,
     * b, c].
     */
    fun add(current: List<String>, selected: Collection<String>): List<String> =
        (current + selected).distinct()

    fun remove(current: List<String>, selected: Collection<String>): List<String> =
        current.filterNot(selected::contains)

    fun <T> sort(items: List<T>, order: List<String>, key: (T) -> String): List<T> =
        orderBrowsePriorities(items, order, key = key)
}

/**
 * Orders items: standard-ranked items first, then pinned items, then favorites, then the rest.
 */
fun <T> orderBrowsePriorities(
    items: List<T>,
    pinnedKeys: Collection<String> = emptyList(),
    isFavorite: ((T) -> Boolean)? = null,
    pinOrder: PinnedBrowseOrder = PinnedBrowseOrder.PIN_SEQUENCE,
    standardRank: ((T) -> Int?)? = null,
    groupPinKey: ((T) -> String?)? = null,
    key: (T) -> String,
): List<T> {
    // With nothing to rank by, the input list itself is returned.
    if (pinnedKeys.isEmpty() && isFavorite == null && standardRank == null) return items
    // In PIN_SEQUENCE mode a key's rank is its position in pinnedKeys, e.g. [x, y] gives x→0 and
    // y→1. Otherwise every pin ranks 0 and pinned items keep their input order.
    val rank = if (pinOrder == PinnedBrowseOrder.PIN_SEQUENCE) pinnedKeys.withIndex().associate { it.value to it.index } else pinnedKeys.associateWith { 0 }
    val standard = mutableListOf<Pair<Int, T>>()
    val pinned = mutableListOf<RankedPin<T>>()
    val favorites = mutableListOf<T>()
    val regular = ArrayList<T>(items.size)
    items.forEach { item ->
        val standardItem = standardRank?.invoke(item)
        if (standardItem != null) standard.add(standardItem to item)
        else {
            // Fall back to the group's pin key when the item itself is not pinned.
            val itemRank = if (rank.isNotEmpty()) rank[key(item)] ?: groupPinKey?.invoke(item)?.let(rank::get) else null
            val favorite = isFavorite?.invoke(item) == true
            when {
                itemRank != null -> pinned.add(RankedPin(itemRank, favorite, item))
                favorite -> favorites.add(item)
                else -> regular.add(item)
            }
        }
    }
    // If every item fell into the regular group, the original list is returned rather than a copy.
    if (standard.isEmpty() && pinned.isEmpty() && favorites.isEmpty()) return items
    if (standard.size > 1) standard.sortBy { it.first }
    if (pinOrder == PinnedBrowseOrder.PIN_SEQUENCE) {
        // Items sharing a group pin key tie on rank; favorites go first among them, and the stable
        // sort keeps input order for the rest.
        pinned.sortWith(compareBy<RankedPin<T>> { it.rank }.thenByDescending { it.favorite })
    }
    return ArrayList<T>(items.size).apply {
        standard.forEach { add(it.second) }
        pinned.forEach { add(it.item) }
        addAll(favorites)
        addAll(regular)
    }
}
