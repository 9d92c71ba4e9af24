/*
 * Tracks the reachability of up to ten selected peers, deciding when a probe should run and
 * whether each peer counts as connected. refresh picks the peers and returns new Probe objects;
 * the caller runs each one and reports back through complete or cancel. observe records inbound
 * traffic as proof of health, and hint asks for an early recheck. All per-peer state is keyed by
 * id and pruned to the active set on each refresh, and probes for dropped peers are retired so
 * their results are discarded.
 */
package app.iso.gk.sync

class SyncPeerPresence(
    private val now: () -> Long,
    private val maxAgeMillis: Long = 6 * 60_000,
    private val spreadHealthyChecks: Boolean = true
) {
    data class Status(val connected: Boolean, val checking: Boolean, val retryAt: Long)

    class Probe internal constructor(val id: String) {
        internal var retired = false
    }

    private var active = emptySet<String>()
    private data class Result(val authenticated: Boolean, val at: Long, val failures: Int = 0, val next: Long = 0)
    private val results = mutableMapOf<String, Result>()
    private val running = mutableMapOf<String, Probe>()
    private val hinted = mutableSetOf<String>()
    private val lastTraffic = mutableMapOf<String, Long>()
    private val inbound = mutableSetOf<Probe>()
    private val confirmedOnOpen = mutableSetOf<String>()

    fun foregroundOpened() = confirmedOnOpen.clear()
    fun readyForAppOpen(id: String) = id in confirmedOnOpen && status(id).connected

    fun refresh(ids: List<String>, force: Boolean, retryDelay: Long?): List<Probe> {
        // Duplicates are dropped and only the first ten distinct ids are kept; stored state for
        // any other peer is discarded below.
        val next = ids.distinct().take(10).toSet()
        active = next
        results.keys.retainAll(next)
        hinted.retainAll(next)
        lastTraffic.keys.retainAll(next)
        confirmedOnOpen.retainAll(next)
        running.values.forEach { if (it.id !in next) it.retired = true }
        val current = now()
        val created = next.mapNotNull { id ->
            val result = results[id]
            // When the caller passes retryDelay, a failed peer becomes due at its last result time
            // plus that delay, replacing the stored backoff time.
            val retryAt = if (result != null && !result.authenticated && retryDelay != null) {
                result.at + retryDelay
            } else result?.next ?: 0L
            // A pending hint skips the schedule only if the last result succeeded or no retryDelay
            // is given.
            val needsAuthentication = id in hinted && (result?.authenticated == true || retryDelay == null)
            // force skips the schedule, but a peer with a probe already running never gets a
            // second one.
            if ((!force && !needsAuthentication && current < retryAt) || id in running) return@mapNotNull null
            Probe(id).also {
                hinted.remove(id)
                running[id] = it
            }
        }
        return created
    }

    fun complete(probe: Probe, authenticated: Boolean, healthyDelay: Long, retryDelay: Long?) {
        // Compared by identity, so a probe that was replaced or cancelled has no effect.
        if (running[probe.id] !== probe) return
        // Traffic observed while the probe ran counts as success even if the probe itself failed.
        val confirmed = authenticated || probe in inbound
        cancel(probe)
        if (probe.retired || probe.id !in active) return
        if (confirmed) confirmedOnOpen += probe.id else confirmedOnOpen -= probe.id
        val failures = if (confirmed) 0 else (results[probe.id]?.failures ?: 0).plus(1).coerceAtMost(6)
        // Backoff doubles per failure: failures 1 gives 15000, 3 gives 60000, 6 gives 480000,
        // which is capped to 300000.
        val delay = if (confirmed) healthyDelay else retryDelay ?: (15_000L shl (failures - 1)).coerceAtMost(300_000)
        // Per-peer jitter so checks for different peers don't fire together
        val spread = if (!confirmed || spreadHealthyChecks)
            (probe.id.hashCode().toLong() and Int.MAX_VALUE.toLong()) % 5_000
        else 0
        val completedAt = now()
        results[probe.id] = Result(confirmed, completedAt, failures, completedAt + delay + spread)
    }

    fun cancel(probe: Probe) {
        if (running[probe.id] === probe) running.remove(probe.id)
        inbound -= probe
    }

    fun observe(id: String, healthyDelay: Long = 30_000) {
        val at = now()
        lastTraffic[id] = at
        hinted -= id
        // Marks the running probe so that its completion is treated as confirmed.
        running[id]?.takeUnless { it.retired }?.let { inbound += it }
        results[id] = Result(true, at, 0, at + healthyDelay)
        confirmedOnOpen += id
    }

    fun hint(id: String, controlChanged: Boolean = false) {
        // Hints within 30 s of traffic are ignored unless controlChanged is set.
        if (!controlChanged && lastTraffic[id]?.let { now() - it in 0..<30_000 } == true) return
        val result = results[id]
        if (id !in active || id in running || result == null ||
            (!result.authenticated && now() - result.at < 1_000)
        ) return
        hinted += id
    }

    fun status(id: String) = active.contains(id).let { selected ->
        val result = results[id]
        // An age of -1 for unselected or unauthenticated peers makes connected false.
        val age = if (selected && result?.authenticated == true) now() - result.at else -1
        Status(age in 0..maxAgeMillis, running[id]?.takeUnless { it.retired } != null, result?.next ?: 0)
    }
    fun hasActiveChecks() = running.values.any { !it.retired }

    fun snapshot() = active.associateWith { status(it).connected }
    fun clear() {
        active = emptySet()
        results.clear()
        lastTraffic.clear()
        confirmedOnOpen.clear()
        hinted.clear()
        inbound.clear()
        // Probes are marked retired rather than removed, so later complete calls clear them and
        // then return early.
        running.values.forEach { it.retired = true }
    }
}
