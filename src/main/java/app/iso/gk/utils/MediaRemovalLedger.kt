/*
 * Stamps removed ids with a per-batch counter. wasRemoved(id, since) is true only when the id was
 * recorded after checkpoint() returned since, and ids never recorded read as 0.
 */
package app.iso.gk.utils

import java.util.concurrent.ConcurrentHashMap

class MediaRemovalLedger {
    private val removedAt = ConcurrentHashMap<Long, Long>()
    private var version = 0L

    @Synchronized
    fun checkpoint(): Long = version

    @Synchronized
    fun record(ids: Set<Long>) {
        if (ids.isEmpty()) return
        val removalVersion = ++version
        ids.forEach { removedAt[it] = removalVersion }
    }

    fun wasRemoved(id: Long, since: Long): Boolean = (removedAt[id] ?: 0L) > since

    val trackedCount: Int get() = removedAt.size
}
