/*
 * Wraps a blocking call as a Runnable that completes a cancellable coroutine continuation with the
 * call's result or exception, resuming only while the continuation is still active.
 */
package app.iso.gk.notes

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class GuardedRunnable(
    private val guarded: () -> Any?,
    private val continuation: CancellableContinuation<Any?>
) : Runnable {
    override fun run() {
        try {
            val value = guarded()
            if (continuation.isActive) continuation.resume(value)
        } catch (error: Exception) {
            if (continuation.isActive) continuation.resumeWithException(error)
        }
    }
}
