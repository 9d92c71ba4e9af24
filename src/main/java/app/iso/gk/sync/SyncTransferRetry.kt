/*
 * Decides whether a failed chunk step gets one delayed retry. classifyChunkFailure wraps offset,
 * read and write failures on a lost transport in SyncChunkConnectionInterrupted. delayAfter
 * returns a delay only for such a wrapped failure that was not already retried, and null
 * otherwise.
 */
package app.iso.gk.sync

object SyncTransferRetry {
    const val defaultDelayMillis = 30_000L

    fun isChunkOperation(operation: String): Boolean =
        operation == "offset" || operation == "read" || operation == "write"

    fun classifyChunkFailure(
        operation: String,
        failure: Throwable,
        transportLost: Boolean
    ): Throwable =
        if (transportLost && isChunkOperation(operation)) SyncChunkConnectionInterrupted(failure)
        else failure

    fun delayAfter(
        failure: Throwable,
        alreadyRetried: Boolean,
        delayMillis: Long
    ): Long? =
        delayMillis.takeIf { !alreadyRetried && failure is SyncChunkConnectionInterrupted }
}
