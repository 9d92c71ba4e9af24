/*
 * Replaces a target's bytes with an edited file and keeps a verified rollback. The original is
 * first copied to a synced backup under filesDir, with a JSON note that names the source and the
 * backup path. The edited bytes are then written and read back, and the SHA-256 hashes are
 * compared. On failure after writing begins, RestoreBackup writes the backup back unless the
 * target already matches the original. The backup and note are deleted in every outcome except a
 * failed restore, when both are kept for manual recovery.
 */
package app.iso.gk.ui.edit

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Reads the stream to its end, closes it and returns its SHA-256 hash.
internal fun InputStream.digest(): ByteArray =
    use { input ->
        MessageDigest.getInstance("SHA-256").let { digest ->
            val buffer = ByteArray(65536)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
            digest.digest()
        }
    }

class ReplaceStreamsWork(
    private val edited: File,
    private val filesDir: File,
    private val sourceId: String,
    private val read: () -> InputStream,
    private val write: () -> OutputStream,
) {
    suspend fun run() {
        // A missing or empty edited file throws IllegalArgumentException before any backup exists.
        require(edited.isFile && edited.length() > 0L) { "Edited file is empty" }
        val recoveryDir = File(filesDir, "overwrite-recovery").apply { mkdirs() }
        val backup = File.createTempFile("overwrite-backup-", ".bin", recoveryDir)
        val description = File("${backup.path}.json")
        // Set once the original is lost and the backup must survive for manual recovery.
        var keepRecovery = false
        try {
            requireNotNull(read()).use { input ->
                backup.outputStream().use { output ->
                    input.copyTo(output)
                    // The backup is forced to storage before the target can be truncated.
                    output.fd.sync()
                }
            }
            // The original's hash is taken from the backup, so it matches exactly what a restore
            // would write.
            val originalHash = backup.inputStream().digest()
            val editedHash = edited.inputStream().digest()
            description.writeText(JSONObject().put("original_uri", sourceId).put("backup", backup.path).toString())
            var failure: Exception? = null
            var writeStarted = false
            try {
                // This is the last cancellation point before the target is touched. A
                // CancellationException here is caught below with writeStarted still false, so no
                // restore is attempted.
                coroutineContext.ensureActive()
                writeStarted = true
                requireNotNull(write()).use { output ->
                    edited.inputStream().use { input ->
                        input.copyTo(output)
                    }
                }
                // Reads the target back; any mismatch with the edited hash is treated as a failed
                // write.
                check(requireNotNull(read()).digest().contentEquals(editedHash)) { "Saved file verification failed" }
                backup.delete()
                description.delete()
                return
            } catch (e: Exception) {
                failure = e
            }
            // Put the backup back only if the target was touched and no longer holds the original.
            val restored = runCatching { read().digest().contentEquals(originalHash) }.getOrDefault(false)
            if (writeStarted && !restored) {
                try {
                    // Restoring still runs when the coroutine is already cancelled.
                    withContext(NonCancellable) {
                        RestoreBackup(
                            write = write,
                            read = read,
                            originalHash = originalHash,
                            backup = backup,
                        ).run()
                    }
                } catch (cause: Exception) {
                    keepRecovery = true
                    throw IOException(
                        "Original could not be restored. A recovery copy was retained at ${backup.path}",
                        cause,
                    )
                }
            }
            // Rethrows the first failure after a successful restore, or when no restore was
            // needed.
            throw failure!!
        } catch (t: Throwable) {
            if (!keepRecovery) {
                backup.delete()
                description.delete()
            }
            throw t
        }
    }
}
