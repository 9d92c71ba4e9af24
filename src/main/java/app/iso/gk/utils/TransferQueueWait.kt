package app.iso.gk.utils

import kotlinx.coroutines.delay

object TransferQueueWait {
    // Waits while blocked, pausing between checks; returns false if canceled.
    suspend fun ready(
        blocked: () -> Boolean,
        canceled: () -> Boolean,
        waiting: () -> Unit,
        pause: suspend () -> Unit = { delay(500L) },
    ): Boolean {
        while (blocked()) {
            if (canceled()) return false
            waiting()
            pause()
        }
        // Rechecked after unblocking, so a cancel during the final pause still returns false.
        return !canceled()
    }
}
