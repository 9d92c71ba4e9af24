/*
 * Drives one receiver connection as a loop of receive, classify, answer. Each request is named by
 * `operation`, answered by `respond`, or, if that throws, answered with the `rejected` reply. A
 * control connection (`persistentControl`) accepts only "ping" and ends after any rejection. A
 * data connection ends after "finish", after a "ping", or after a rejection unless the operation
 * is "applyMarks" or `keepAfterRejection` allows it. Cancellation is rethrown untouched. Other
 * failures are rethrown, and on a data connection they are first reported through
 * `chunkTransportFailure` when SyncTransferRetry.isChunkOperation accepts the last operation name.
 */
package app.iso.gk.sync

import java.util.concurrent.CancellationException

internal object SyncReceiverSession {
    inline fun <Request, Reply> run(
        persistentControl: Boolean,
        active: () -> Boolean = { true },
        receive: () -> Request,
        operation: (Request) -> String,
        respond: (Request) -> Reply,
        rejected: (String, Exception) -> Reply,
        send: (Reply) -> Unit,
        keepAfterRejection: (String, Exception?) -> Boolean = { _, _ -> false },
        finishAcknowledged: () -> Unit = {},
        chunkTransportFailure: (Exception) -> Unit = {}
    ) {
        // Kept across iterations, so a failure inside `receive` is judged by the previous
        // request's operation; on the first pass it is empty.
        var lastOperation = ""
        while (true) {
            val request = try {
                // Checked before every receive; a false result ends the session quietly without
                // sending anything.
                if (!active()) return
                val incoming = receive()
                lastOperation = operation(incoming)
                incoming
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (!persistentControl && SyncTransferRetry.isChunkOperation(lastOperation)) {
                    chunkTransportFailure(error)
                }
                throw error
            }
            try {
                val response = try {
                    // A non-ping request on the control connection goes down the same path as a
                    // failed `respond`: a rejection is sent and the session returns.
                    if (persistentControl && lastOperation != "ping") {
                        throw IllegalArgumentException("Control connection only accepts status messages")
                    }
                    respond(request)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    send(rejected(lastOperation, error))
                    // The control connection ends after a rejection; a data connection
                    // goes on for applyMarks or when the caller keeps it.
                    if (persistentControl ||
                        lastOperation != "applyMarks" &&
                        !keepAfterRejection(lastOperation, error)
                    ) {
                        return
                    }
                    // For example, a failed "applyMarks" sends its rejection and then reads the
                    // next request on the same connection.
                    continue
                }
                send(response)
                if (lastOperation == "finish") {
                    // Runs only after the reply to "finish" has been sent without throwing.
                    finishAcknowledged()
                    return
                }
                // On a data connection a ping is answered once and then ends the session; on the
                // control connection pings keep the loop going.
                if (!persistentControl && lastOperation == "ping") return
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Also covers failures in `send`, including sending a rejection.
                if (!persistentControl && SyncTransferRetry.isChunkOperation(lastOperation)) {
                    chunkTransportFailure(error)
                }
                throw error
            }
        }
    }
}
