/*
 * Counts running duplicate scans so that sync can wait in awaitSync until no scan is active.
 */
package app.iso.gk.sync

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

object SyncScanPriority {
    const val WAITING_MESSAGE = "Sync paused for Duplicate Scan"
    private val scans = MutableStateFlow(0)
    val scanRunning: Boolean get() = scans.value > 0

    suspend fun <T> duringScan(scan: suspend () -> T): T {
        scans.update { it + 1 }
        return try {
            scan()
        } finally {
            scans.update { it - 1 }
        }
    }

    /** Wait until no duplicate scan runs, calling checkActive at least every 500 ms. */
    suspend fun awaitSync(checkActive: () -> Unit) {
        while (scanRunning) {
            checkActive()
            // A timeout returns null and the loop checks again, so checkActive keeps running
            // during long scans.
            withTimeoutOrNull(500) { scans.first { it == 0 } }
        }
        checkActive()
    }
}
