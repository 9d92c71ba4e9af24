/*
 * Queues pairing-success notices and remembers delivered pair IDs so each pair's notice is handed
 * out once; confirmed enqueues, consume pops, and both return a new State instead of changing the
 * given one.
 */
package app.iso.gk.sync

/**
 * Durable one-shot pairing success notice, delivered at most once per pair ID.
 */
internal object SyncPairSuccess {
    enum class Role { INVITER, JOINER }

    data class Event(val pairId: String, val deviceId: String, val peerName: String, val role: Role) {
        val message: String get() = "Paired with $peerName successfully."
        val destination: String get() = "Devices"
    }

    data class State(val pending: List<Event> = emptyList(), val delivered: List<String> = emptyList())

    /**
     * Only confirmed, durable events are validated and queued; the queue keeps its newest 10, so
     * an 11th event drops the oldest.
     */
    fun confirmed(state: State, event: Event, confirmed: Boolean, durable: Boolean): State {
        if (!confirmed || !durable) { return state }
        require(SyncPairIdentity.validId(event.pairId))
        require(SyncPairIdentity.validId(event.deviceId))
        require(event.peerName.isNotBlank())
        // Pairs that were already delivered or are already pending are not queued again.
        if (state.delivered.contains(event.pairId)) { return state }
        if (state.pending.any { it.pairId == event.pairId }) { return state }
        return state.copy(pending = (state.pending + event).takeLast(10))
    }

    fun consume(state: State, paired: Set<String>): Pair<Event?, State> {
        // Pending events whose pair is absent from paired are discarded rather than kept for
        // later; with nothing deliverable the queue is emptied and null returned.
        val deliverable = state.pending.filter { paired.contains(it.pairId) && !state.delivered.contains(it.pairId) }
        val next = deliverable.firstOrNull()
            ?: return null to state.copy(pending = emptyList())
        return next to State(
            pending = deliverable.drop(1),
            delivered = (state.delivered + next.pairId).distinct().takeLast(128),
        )
    }
}
