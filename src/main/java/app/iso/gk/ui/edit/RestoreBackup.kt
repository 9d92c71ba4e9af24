/*
 * Writes the backup back over the target. It then re-reads the target and throws
 * IllegalStateException unless the SHA-256 hash equals originalHash.
 */
package app.iso.gk.ui.edit

import java.io.File
import java.io.InputStream
import java.io.OutputStream

class RestoreBackup(
    private val write: () -> OutputStream,
    private val read: () -> InputStream,
    private val originalHash: ByteArray,
    private val backup: File,
) {
    suspend fun run() {
        requireNotNull(write()).use { output ->
            backup.inputStream().use { input ->
                input.copyTo(output)
            }
        }
        // The digest call closes the read stream.
        check(requireNotNull(read()).digest().contentEquals(originalHash)) { "Check failed." }
    }
}
