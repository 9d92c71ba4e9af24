/*
 * Answers whether a node or any of its ancestors satisfies a predicate, caching the answer per
 * node. It also provides two walkers that gather ancestors or descendants into insertion-ordered
 * sets. A repeated node ends each walk, so cycles do not loop forever.
 */
package app.iso.gk.utils

class FolderAncestry<K : Any>(
    private val parentOf: (K) -> K?,
    private val matches: (K) -> Boolean,
) {
    /**
     * Entries are never cleared, so answers reflect parentOf and matches as they stood when each
     * was first computed.
     */
    private val results = mutableMapOf<K, Boolean>()

    fun containsMatch(id: K): Boolean {
        results[id]?.let { return it }
        if (matches(id)) return true.also { results[id] = true }
        var parentId = parentOf(id) ?: return false.also { results[id] = false }
        results[parentId]?.let { result ->
            results[id] = result
            return result
        }
        // If a parent repeats, the add fails and the loop ends with result still null, which is
        // treated as no match.
        val visited = mutableSetOf(id)
        var result: Boolean? = null
        while (visited.add(parentId)) {
            val cached = results[parentId]
            if (cached != null) { result = cached; break }
            if (matches(parentId)) { result = true; break }
            parentId = parentOf(parentId) ?: break
        }
        val next = result ?: false
        // Every node on the walk gets the same answer. For c→b→a where only a matches, c, b and a
        // are all cached as true.
        visited.forEach { results[it] = next }
        return next
    }
}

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
        // Stopping at an ancestor already collected keeps a shared chain from being walked again.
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
        // Children are pushed in reverse so the first child is popped, and visited, first.
        childrenOf(current).asReversed().forEach(pending::addLast)
    }
    return result
}
