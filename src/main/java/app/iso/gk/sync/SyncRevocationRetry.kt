/*
 * Keeps next-attempt times per id in memory only. Callers ask due, then report failed or complete,
 * and retain drops ids that are no longer tracked. Every method is synchronized on the instance.
 */
package app.iso.gk.sync

/** Backs off repeated revocation failures per id, from one minute up to fifteen minutes. */
internal class SyncRevocationRetry {
    private data class Attempt(val next: Long, val failures: Int)

    private val attempts = linkedMapOf<String, Attempt>()

    @Synchronized
    fun due(id: String, now: Long): Boolean = now >= (attempts[id]?.next ?: Long.MIN_VALUE)

    @Synchronized
    fun failed(id: String, now: Long) {
        val failures = ((attempts[id]?.failures ?: 0) + 1).coerceAtMost(5)
        /**
         * The delay doubles with each failure: 1, 2, 4 and 8 minutes, then 16 minutes capped to
         * 15, where failures stays at 5.
         */
        val delay = (60_000L shl (failures - 1)).coerceAtMost(15 * 60_000L)
        attempts[id] = Attempt(now + delay, failures)
    }

    @Synchronized
    fun complete(id: String) {
        attempts.remove(id)
    }

    @Synchronized
    fun retain(ids: Set<String>) {
        attempts.keys.retainAll(ids)
    }
}
