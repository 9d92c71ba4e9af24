package app.iso.gk.sync

/** Tracks one in-memory automatic Sync ticket and its per-operation retries. */
class SyncAutoRunWait {
    class Ticket(
        val peerId: String,
        internal val remaining: MutableSet<String>,
        internal var idleSince: Long,
        internal val retried: MutableSet<String> = mutableSetOf()
    )

    private var pending: Ticket? = null

    /** Start exactly one in-process wait for the selected operations. */
    fun begin(peerId: String, mappingIds: List<String>, now: Long): Ticket {
        // Only one ticket may be pending at a time. A second begin throws until the first is
        // cleared.
        check(pending == null)
        require(mappingIds.isNotEmpty())
        return Ticket(peerId, mappingIds.toMutableSet(), now).also { pending = it }
    }

    /** Whether this selected operation is under the current ticket. */
    fun contains(key: SyncRunEligibility.Key): Boolean =
        pending?.let { it.peerId == key.peerId && key.mappingId in it.remaining } == true

    /**
     * Only the first retry of an operation restarts the inactivity timer.
     */
    fun interrupted(key: SyncRunEligibility.Key, now: Long) {
        val current = pending
        // retried.add returns false for a repeat, so a second interruption of the same operation
        // leaves idleSince unchanged.
        if (current != null && contains(key) && current.retried.add(key.mappingId)) {
            current.idleSince = now
        }
    }

    /**
     * Remove completion of an operation in the current ticket.
     * A completion from another peer does not affect the wait.
     */
    fun finished(key: SyncRunEligibility.Key, now: Long): Boolean {
        val current = pending ?: return false
        if (current.peerId != key.peerId || !current.remaining.remove(key.mappingId)) return false
        // Every completion counts as progress and restarts the idle timer. The last one clears the
        // ticket so begin can run again.
        if (current.remaining.isEmpty()) clear(current) else current.idleSince = now
        return true
    }

    /**
     * Whether the in-memory ticket is still waiting; clears it once it has nothing left to wait for.
     */
    fun waiting(
        now: Long,
        online: Set<String>,
        eligible: (SyncRunEligibility.Key) -> Boolean
    ): Boolean {
        val current = pending ?: return false
        // Operations that are no longer eligible are dropped before the checks below, so the
        // emptiness test sees the filtered set.
        current.remaining.retainAll { eligible(SyncRunEligibility.Key(current.peerId, it)) }
        // An offline peer's ticket survives only while some remaining operation has already been
        // retried. Otherwise going offline ends the wait at once.
        if ((current.peerId !in online && current.retried.none(current.remaining::contains)) ||
            current.remaining.isEmpty() ||
            // Idle means no progress for 2 minutes, not total duration.
            now - current.idleSince >= MAX_IDLE_WAIT_MILLIS
        ) {
            clear(current)
            return false
        }
        return true
    }

    fun clear(ticket: Ticket? = pending) {
        // Compared by identity, so clearing an old ticket never drops a newer one started since.
        if (pending === ticket) pending = null
    }

    companion object {
        /** Longest time a ticket may stay idle before it is cleared. */
        const val MAX_IDLE_WAIT_MILLIS = 120_000L
    }
}
