/*
 * Computes time limits for a pairing invitation. Before it is copied, the invitation lives until
 * the earlier of copyUntil and expires; after copying, only expires applies. expired encodes that
 * rule, and secondsRemaining and needsActivation both rely on it.
 */
package app.iso.gk.sync

object SyncPairLease {
    private const val WINDOW_MS = 10L * 60_000L

    fun deadline(now: Long): Long {
        // This prevents the addition from overflowing past Long.MAX_VALUE. The window is 600000
        // ms, so now = 1000 gives 601000.
        require(now <= Long.MAX_VALUE - WINDOW_MS)
        return now + WINDOW_MS
    }

    // Remaining time rounded up to whole seconds.
    fun secondsRemaining(now: Long, copyUntil: Long, expires: Long, copied: Boolean, used: Boolean): Int =
        if (used || expired(expires, copyUntil, copied, now)) 0
        else (((if (copied) expires else minOf(expires, copyUntil)) - now - 1) / 1_000L + 1)
            .coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

    fun needsActivation(
        expected: String,
        current: String,
        used: Boolean,
        copied: Boolean,
        expires: Long,
        copyUntil: Long,
        now: Long
    ): Boolean {
        // After both checks pass, the result is true only if the invitation still has to be
        // copied.
        check(expected == current) { "Invitation changed; create another" }
        check(!used && !expired(expires, copyUntil, copied, now)) {
            "Invitation expired or already used; create another"
        }
        return !copied
    }

    /**
     * For example, with copied false, copyUntil 500, expires 900 and now 600, the invitation is
     * expired. Once copied, the same values are still valid.
     */
    fun expired(expires: Long, copyUntil: Long, copied: Boolean, now: Long): Boolean =
        now >= expires || (!copied && now >= copyUntil)
}
