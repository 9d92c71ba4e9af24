/*
 * Runs submitted suspend work one job at a time behind a mutex on the main dispatcher, and counts
 * submissions that have not finished yet.
 */
package app.iso.gk.utils

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Runs duplicate-deletion work one at a time and counts pending submissions. */
object DuplicateDeleteQueue {
    /**
     * SupervisorJob keeps one failing job from cancelling the scope, and async stores the failure
     * in the returned job.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val serial = Mutex()
    private val pending = AtomicInteger()

    fun isBusy(): Boolean = pending.get() > 0
    val pendingCount: Int get() = pending.get()

    fun submit(work: suspend () -> Unit): Job {
        BackupReadOnly.requireWritable()
        // Counted before launch and uncounted on completion, including failure or cancellation.
        pending.incrementAndGet()
        return scope.async { serial.withLock { work() } }.also { job ->
            job.invokeOnCompletion { pending.decrementAndGet() }
        }
    }
}
