/*
 * Runs a caller's writer that fills the pending file, then moves the result onto the target name
 * inside one confined directory. A backup therefore appears under its final name only after
 * writeVerified returns. Any failure is rethrown as an IOException that points to the leftover
 * pending file.
 */
package app.iso.gk.utils

import app.iso.gk.sync.ConfinedFileAccess
import java.io.File
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ensureActive

object BackupSchedulePublication {
    suspend fun writeAndPublish(
        pending: File, target: File, writeVerified: suspend () -> Unit
    ) {
        // A target with no parent fails in requireNotNull.
        val directory = target.parentFile?.canonicalFile ?: requireNotNull(target.parentFile)
        // Absolute parents are compared with the canonical one, so both paths must already be
        // canonical.
        require(target.parentFile?.absoluteFile == directory
            && pending.parentFile?.absoluteFile == directory) {
            "Backup publication paths must use the same selected directory"
        }
        require(target.name != pending.name) {
            "Backup publication paths must be different"
        }
        ConfinedFileAccess(directory).use { access ->
            try {
                writeVerified()
                // Cancellation during writing stops here, before the move.
                coroutineContext.ensureActive()
                access.move(pending.name, target.name)
            } catch (error: CancellationException) {
                // Rethrown unchanged so that cancellation is never wrapped as an IOException.
                throw error
            } catch (error: Exception) {
                throw IOException(
                    "Scheduled backup was not published. An incomplete or unverified file may remain at " +
                        "${pending.path}. Previous backups were kept; review this file before retrying. " +
                        error.message.orEmpty(),
                    error)
            }
        }
    }
}
