package app.iso.gk.utils

/**
 * Walks each root up its parent chain, stopping at the first folder that is already collected.
 */
fun <K : Any> collectFolderAncestors(
    roots: Iterable<K>,
    parentOf: (K) -> K?
): Set<K> {
    val result = LinkedHashSet<K>()
    roots.forEach { root ->
        var current: K? = root
        while (current != null && result.add(current)) current = parentOf(current)
    }
    return result
}

/**
 * Collects the root and all its descendants depth-first, visiting children in their list order.
 */
fun <K : Any> collectFolderDescendants(
    root: K,
    childrenOf: (K) -> List<K>
): Set<K> {
    val result = LinkedHashSet<K>()
    val pending = ArrayDeque<K>().apply { addLast(root) }
    while (pending.isNotEmpty()) {
        val current = pending.removeLast()
        if (!result.add(current)) continue
        childrenOf(current).asReversed().forEach(pending::addLast)
    }
    return result
}
