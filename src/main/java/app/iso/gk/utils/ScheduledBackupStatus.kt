/*
 * Runs a scheduled backup and records its status through a persist callback that the caller
 * supplies. It saves a running entry first, then a success, failed or interrupted entry. Each
 * entry carries an owner, and display shows a running entry left by another owner as interrupted.
 */
package app.iso.gk.utils

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

object ScheduledBackupStatus {
    private const val INTERRUPTED = "Scheduled backup interrupted; completion was not confirmed. Check the backup folder before retrying."

    data class Entry(val phase: String, val owner: String, val message: String)

    /**
     * Only a running entry from another owner gets its message replaced. The current owner's
     * running entry and finished entries show their own message.
     */
    fun display(entry: Entry, currentOwner: String): String = if (entry.phase == "running" && entry.owner != currentOwner) INTERRUPTED else entry.message

    suspend fun run(
        owner: String,
        persist: suspend (Entry) -> Unit,
        block: suspend () -> Boolean,
    ): Boolean {
        // The cancellation catch must come before the general catch. CancellationException is
        // itself an Exception, so it would otherwise be recorded as failed.
        try {
            persist(Entry("running", owner, "Scheduled backup running; completion is not yet confirmed"))
            // A false result becomes an IOException, so it takes the same failed path as a thrown
            // error.
            if (!block()) throw IOException("Scheduled backup could not complete; retry is pending")
            // If persisting success throws, the general catch records failed and rethrows.
            persist(Entry("success", owner, "Backup saved and verified"))
            return true
        } catch (cancellation: CancellationException) {
            // Overwrite the running state for the same owner before rethrowing, even though the coroutine is cancelled.
            withContext(NonCancellable) {
                try {
                    persist(Entry("interrupted", owner, INTERRUPTED))
                } catch (persistFailure: Exception) {
                    // Preserve the original cancellation; display-status persistence must not replace it.
                    cancellation.addSuppressed(persistFailure)
                }
            }
            throw cancellation
        } catch (error: Exception) {
            // Uses the exception class name when the message is null or blank.
            val reason = error.message?.takeIf(String::isNotBlank) ?: error.javaClass.simpleName
            try {
                persist(Entry("failed", owner, "Scheduled backup failed: $reason"))
            } catch (persistFailure: Exception) {
                // Status persistence is best-effort and must preserve the original backup exception.
                error.addSuppressed(persistFailure)
            }
            // The error is rethrown after the status is saved, so callers still see it. The method
            // returns true only on success.
            throw error
        }
    }
}
