package app.iso.gk.billing

/** Subscription states the verification and account servers report. */
enum class ProStatus { FREE, PENDING, ACTIVE, GRACE, ON_HOLD, PAUSED, EXPIRED }

/**
 * One verified answer about Pro. validUntilElapsed is measured on SystemClock.elapsedRealtime, so
 * changing the device clock cannot stretch it; a default grant is free and permits nothing.
 */
data class ProGrant(
    val status: ProStatus = ProStatus.FREE,
    val expiresAtMs: Long = 0L,
    val validUntilElapsed: Long = 0L,
    val seats: Int = 1,
    val replayKey: String? = null,
) {
    fun permits(elapsedRealtimeNow: Long): Boolean =
        (status == ProStatus.ACTIVE || status == ProStatus.GRACE) && elapsedRealtimeNow < validUntilElapsed
}

/**
 * Turns a server answer into a grant: the time left is taken from the server's own clock
 * (expiresAtMs - serverNowMs), then counted from elapsedRealtime on this device.
 */
fun verifiedGrant(status: ProStatus, expiresAtMs: Long, serverNowMs: Long, elapsedRealtime: Long): ProGrant {
    val left = (expiresAtMs - serverNowMs).coerceAtLeast(0L)
    return ProGrant(status, expiresAtMs, if (Long.MAX_VALUE - elapsedRealtime < left) Long.MAX_VALUE else elapsedRealtime + left)
}

/** What the Pro sheet shows of Google Play: a request in flight, the last message, the monthly price. */
data class ProUiState(val busy: Boolean = false, val message: String? = null, val price: String? = null)
