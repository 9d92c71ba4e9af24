/*
 * Wraps a fixed-size thread pool so callers block on a Future with a timeout and see provider
 * failures as IOException. run submits the block, waits, and on timeout or interrupt cancels the
 * task with interruption and purges the queue. Exceptions thrown by the block are unwrapped and
 * rethrown as they are. With the default two slots, two tasks run and two wait; a fifth concurrent
 * submission is rejected.
 */
package app.iso.gk.ui.viewer

import java.io.IOException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Runs document provider work on a small bounded pool of daemon threads,
 * waiting at most [timeoutMillis] for each result.
 */
class DocumentProviderWork(
    private val timeoutMillis: Long = 15_000,
    slots: Int = 2,
) {
    /**
     * Core and max sizes are equal and the queue holds slots entries, so AbortPolicy rejects once
     * both are full. Idle threads end after 30 seconds because core timeout is allowed.
     */
    private val executor = ThreadPoolExecutor(
        slots,
        slots,
        30,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(slots),
        { task -> Thread(task, "document-provider").apply {
            // Daemon threads stuck in a slow provider do not hold the process open.
            isDaemon = true
            priority = Thread.MIN_PRIORITY
        } },
        ThreadPoolExecutor.AbortPolicy(),
    ).apply { allowCoreThreadTimeOut(true) }

    fun <T> run(block: () -> T): T {
        val future: Future<T> = try {
            executor.submit(Callable { block() })
        } catch (cause: RejectedExecutionException) {
            throw IOException("Other document providers are still responding. Please try again later.", cause)
        }
        return try {
            future.get(timeoutMillis, TimeUnit.MILLISECONDS)
        } catch (cause: TimeoutException) {
            future.cancel(true)
            // Removes the cancelled task from the queue so it no longer takes a slot.
            executor.purge()
            throw IOException("The document provider took too long to respond. Please try again.", cause)
        } catch (cause: InterruptedException) {
            future.cancel(true)
            executor.purge()
            // Restores the interrupt status that get cleared, so the caller still sees it.
            Thread.currentThread().interrupt()
            throw IOException("Document opening cancelled", cause)
        } catch (cause: ExecutionException) {
            // Rethrows the block's own exception, for example an IOException from the copy,
            // instead of the wrapper.
            throw cause.cause ?: cause
        }
    }

    internal fun close() {
        executor.shutdownNow()
    }

    companion object { val shared = DocumentProviderWork() }
}
