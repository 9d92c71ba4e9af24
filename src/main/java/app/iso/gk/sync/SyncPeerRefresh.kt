/*
 * Guards one SyncPeerPresence behind a single lock and runs presence probes on the given executor.
 * Hints marked as control changes wait in pendingControl until the next refresh, which forwards
 * them as flagged hints. Every state change passes a fresh snapshot to changed while the lock is
 * still held.
 */
package app.iso.gk.sync

import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import kotlin.collections.emptyMap

internal class SyncPeerRefresh(
    private val executor: Executor,
    now: () -> Long,
    private val changed: (Map<String, Boolean>) -> Unit,
    maxAgeMillis: Long = 360000L,
) {
    private val lock = Any()
    private val pendingControl = mutableSetOf<String>()
    private val presence = SyncPeerPresence(now, maxAgeMillis)

    fun foregroundOpened() = synchronized(lock) { presence.foregroundOpened() }

    fun readyForAppOpen(id: String): Boolean = synchronized(lock) { presence.readyForAppOpen(id) }

    fun status(id: String): SyncPeerPresence.Status = synchronized(lock) { presence.status(id) }

    fun hasActiveChecks() = synchronized(lock) { presence.hasActiveChecks() }

    fun snapshot(): Map<String, Boolean> = synchronized(lock) { presence.snapshot() }

    fun observed(id: String) {
        synchronized(lock) {
            presence.observe(id)
            changed(presence.snapshot())
        }
    }

    fun hint(id: String, controlChanged: Boolean = false) = synchronized(lock) {
        // Control-change hints are deferred to refresh rather than passed to presence at once.
        if (controlChanged) pendingControl.add(id) else presence.hint(id)
    }

    fun refresh(
        ids: List<String>,
        force: Boolean = false,
        healthyDelay: Long = 30000L,
        retryDelay: Long? = null,
        probe: (String) -> Boolean,
    ) {
        val targets = synchronized(lock) {
            // Pending control hints for ids not in this refresh are dropped, not kept for later.
            pendingControl.retainAll(ids.toSet())
            pendingControl.forEach { presence.hint(it, true) }
            // Scheduled ids consume their pending hint. Ids that were not scheduled keep it for
            // the next refresh.
            presence.refresh(ids, force, retryDelay).also { scheduled ->
                scheduled.forEach { pendingControl.remove(it.id) }
                changed(presence.snapshot())
            }
        }
        // Probes run outside the lock, so a slow probe does not block other callers.
        targets.forEach { target ->
            try {
                executor.execute {
                    // A probe that throws is counted as offline.
                    val online = runCatching { probe(target.id) }.getOrDefault(false)
                    synchronized(lock) {
                        presence.complete(target, online, healthyDelay, retryDelay)
                        changed(presence.snapshot())
                    }
                }
            } catch (_: RejectedExecutionException) {
                // The probe never ran, so release its pending check.
                synchronized(lock) { presence.cancel(target) }
            }
        }
    }

    fun clear() {
        synchronized(lock) {
            pendingControl.clear()
            presence.clear()
            // Listeners receive an empty map instead of the cleared presence snapshot.
            changed(emptyMap())
        }
    }
}
