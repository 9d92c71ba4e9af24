/*
 * Computes pairing time limits and repeats connection attempts until one succeeds, a non-retryable
 * error occurs, the deadline passes or the join stops being active. Expiry surfaces as EXPIRED,
 * and retries are spaced by retryMillis, clamped to the time left.
 */
package app.iso.gk.sync

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/** Pairing wait policy: deadline, remaining seconds and retry of failed connection attempts.
 * The deadline never passes the invitation expiry and is at most ten minutes from now. */
object SyncPairingWait {
    const val EXPIRED =
        "Invitation expired. Create and copy a new code on the sending device."
    private const val retryMillis = 5_000L
    private const val maximumMillis = 10 * 60_000L

    /**
     * The clamp keeps now plus ten minutes from overflowing; with now 1_000 and expiry 900_000 the
     * result is 601_000.
     */
    fun deadline(invitationExpires: Long, now: Long): Long =
        minOf(invitationExpires, now.coerceAtMost(Long.MAX_VALUE - maximumMillis) + maximumMillis)

    /**
     * Rounds the remaining milliseconds up to whole seconds: 1_500 gives 2, 2_000 gives 2, and a
     * passed deadline gives 0.
     */
    fun seconds(deadline: Long, now: Long): Long {
        val remaining = (deadline.coerceAtLeast(0L) - now.coerceAtLeast(0L)).coerceAtLeast(0L)
        return remaining / 1_000L + if (remaining % 1_000L == 0L) 0L else 1L
    }

    fun retryable(interrupted: Boolean, message: String?): Boolean =
        interrupted || listOf(
            "Pairing server connection unavailable",
            "Pairing connection closed",
            "Connection already active",
        ).any { marker -> message?.contains(marker, ignoreCase = true) == true }

    /**
     * True only if the previous pending request was for this invitation and its receiverDeviceId,
     * key and code all equal the new request's.
     */
    fun matchesPending(
        invitationId: String,
        previous: (String) -> String,
        request: (String) -> String,
    ): Boolean =
        previous("invitationId") == invitationId &&
            listOf("receiverDeviceId", "key", "code").all { field ->
                previous(field) == request(field)
            }

    suspend fun <T> retry(
        deadline: Long,
        now: () -> Long,
        active: () -> Boolean = { true },
        retryable: (Exception) -> Boolean,
        onAttempt: (Int) -> Unit = {},
        onFailure: (Int, Exception) -> Unit = { _, _ -> },
        connect: suspend () -> T,
    ): T {
        var attempt = 0
        while (true) {
            if (now() >= deadline) throw IllegalStateException(EXPIRED)
            currentCoroutineContext().ensureActive()
            if (!active()) throw CancellationException("Pairing cancelled")
            attempt += 1
            onAttempt(attempt)
            try {
                return connect()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                // Once the join is inactive, any failure is reported as cancellation rather than
                // as the original error.
                if (!active()) throw CancellationException("Pairing cancelled")
                onFailure(attempt, failure)
                if (!retryable(failure)) throw failure
                // Waits at most five seconds and never past the deadline; with 2_000 ms left it
                // waits 2_000, then the loop's deadline check throws EXPIRED.
                minOf(retryMillis, maxOf(deadline - now(), 0L)).takeIf { it > 0L }?.let { delay(it) }
            }
        }
    }
}
