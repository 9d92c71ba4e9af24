/*
 * Picks up to limit cover items from a stream of add calls, in tiers. Items whose identity is in
 * preferred come first, in preferred order. Items matching a previous cover come next, in their
 * old order. The first items added fill any remaining slots. Call add for every item, then
 * items(). Items that same considers equal appear only once.
 */
package app.iso.gk.utils

import app.iso.gk.model.MediaItemObj

class StableAlbumCovers(
    previous: List<MediaItemObj>,
    private val limit: Int = 4,
    private val preferred: List<String> = emptyList()
) {
    private val chosen = arrayOfNulls<MediaItemObj>(preferred.size.coerceAtMost(limit))
    private val previous = previous.take(limit)
    private val retained = arrayOfNulls<MediaItemObj>(this.previous.size)
    private val fallback = ArrayList<MediaItemObj>(limit)

    private fun same(a: MediaItemObj, b: MediaItemObj): Boolean {
        // Items match on a non-zero id or on a non-empty uri, so two items with id 0 match only
        // when their uris are equal and non-empty.
        return (a.id != 0L && a.id == b.id) ||
            (!a.uri?.toString().isNullOrEmpty() && a.uri == b.uri)
    }

    fun add(item: MediaItemObj) {
        if (chosen.isNotEmpty()) {
            preferred.indexOf(AlbumCoverChoices.identity(item)).takeIf { it >= 0 }?.let {
                if (it < chosen.size) chosen[it] = item
            }
        }
        // If several added items match one previous cover, the last one added takes its slot;
        // preferred slots are overwritten the same way.
        previous.indexOfFirst { same(it, item) }.takeIf { it >= 0 }?.let { retained[it] = item }
        if (fallback.size < limit) fallback += item
    }

    fun items(): List<MediaItemObj> {
        val current = chosen.filterNotNull().toMutableList()
        for (candidate in retained.filterNotNull()) {
            // When preferred is set, it caps the result: limit 4 with 2 preferred gives at most 2
            // covers.
            val cap = if (preferred.isEmpty()) limit else minOf(limit, preferred.size)
            if (current.size < cap && current.none { same(it, candidate) }) current.add(candidate)
        }
        for (candidate in fallback) {
            val cap = if (preferred.isEmpty()) limit else minOf(limit, preferred.size)
            if (current.size == cap) break
            if (current.none { same(it, candidate) }) current.add(candidate)
        }
        return current
    }
}
