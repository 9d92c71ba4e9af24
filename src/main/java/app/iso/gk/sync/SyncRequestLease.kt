/*
 * Records whether a request was acknowledged and maps its outcome to one Settlement, which pairs a
 * server status with a local-retry flag. acknowledge is valid only while the lease is open, and
 * finish closes it, so any later finish returns null.
 */
package app.iso.gk.sync

/**
 * Tracks whether a request was acknowledged and settles it exactly once.
 */
internal class SyncRequestLease(val id: String) {
    enum class Settlement(val serverStatus: String?, val retryLocally: Boolean) {
        UNACKNOWLEDGED(null, retryLocally = true),
        COMPLETE("complete", retryLocally = false),
        RETRY("pending", retryLocally = true),
        FAILED("failed", retryLocally = false),
    }

    var isOpen = true
        private set
    var acknowledged = false
        private set

    fun acknowledge() {
        check(isOpen)
        acknowledged = true
    }

    fun finish(success: Boolean, stopped: Boolean, detail: String): Settlement? {
        if (!isOpen) return null
        isOpen = false
        val wasAcknowledged = acknowledged
        acknowledged = false
        if (!wasAcknowledged) return Settlement.UNACKNOWLEDGED
        return when {
            success -> Settlement.COMPLETE
            // A failure is retried only if it was not stopped and its detail reads as transient,
            // e.g. "Peer connection lost" gives RETRY.
            !stopped && syncConnectionRetryable(detail) -> Settlement.RETRY
            else -> Settlement.FAILED
        }
    }
}
