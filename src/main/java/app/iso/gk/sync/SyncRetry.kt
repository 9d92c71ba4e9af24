/*
 * Reads and writes the retry interval in the shared device sync settings.
 */
package app.iso.gk.sync

import android.content.Context

/** User-set sync retry interval in seconds, kept within 15..3600. */
object SyncRetry {
    /**
     * A stored value outside the range is clamped, e.g. 5 reads as 15, and a missing value reads
     * as 30.
     */
    fun seconds(c: Context): Int = DeviceSync.settings(c).optInt("syncRetrySeconds", 30).coerceIn(15, 3600)
    fun delay(c: Context): Long = seconds(c) * 1_000L

    fun set(c: Context, seconds: Int) {
        // Writes reject values outside the range instead of clamping them.
        require(seconds in 15..3600)
        DeviceSync.store.update { it.put("syncRetrySeconds", seconds) }
    }
}
