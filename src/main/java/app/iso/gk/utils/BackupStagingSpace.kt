/*
 * Throws IOException unless free space, after holding back a fixed 64 MiB reserve, still covers
 * the requested write.
 */
package app.iso.gk.utils

import java.io.IOException

internal object BackupStagingSpace {
    const val RESERVE_BYTES = 64L * 1024 * 1024

    fun requireAvailable(available: Long, nextWrite: Int) {
        require(nextWrite >= 0)
        if (available < RESERVE_BYTES || available - RESERVE_BYTES < nextWrite) {
            throw IOException("Not enough free device storage to unpack and verify this backup. Free space and try again.")
        }
    }
}
