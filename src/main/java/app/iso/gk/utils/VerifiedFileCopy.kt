/*
 * Copies a file while hashing the copied bytes with SHA-256, then rereads the target and hashes it
 * again. The copy fails with IllegalStateException if the source's length or modification time
 * changed, if the byte counts or digests differ, or if a nonzero expected size disagrees.
 */
package app.iso.gk.utils

import java.io.File
import java.security.MessageDigest

object VerifiedFileCopy {
    fun copy(source: File, target: File, expectedSize: Long = 0L, onBytes: (Long) -> Unit = {}, onVerifying: () -> Unit = {}) {
        val size = source.length()
        val modified = source.lastModified()
        val sourceHash = MessageDigest.getInstance("SHA-256")
        var copied = 0L
        source.inputStream().use { input ->
            target.outputStream().use { output ->
                val buffer = ByteArray(65536)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    output.write(buffer, 0, count)
                    sourceHash.update(buffer, 0, count)
                    copied += count
                    // onBytes receives the running total after each chunk, not the size of that
                    // chunk.
                    onBytes(copied)
                }
            }
        }
        onVerifying()
        val targetHash = MessageDigest.getInstance("SHA-256")
        var verified = 0L
        target.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                targetHash.update(buffer, 0, count)
                verified += count
            }
        }
        // Length and timestamp were read before copying began, so a source edited mid-copy fails
        // here even when the bytes read match.
        check(source.length() == size && source.lastModified() == modified) { "Source changed during transfer" }
        check(copied == size && copied == verified && sourceHash.digest().contentEquals(targetHash.digest())) { "Destination verification failed" }
        if (expectedSize > 0) check(expectedSize == copied) { "Source size changed since selection" }
    }
}
