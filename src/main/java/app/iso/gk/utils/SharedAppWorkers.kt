/*
 * Holds one process-wide worker pool split into named roles, and exposes those roles as coroutine
 * dispatchers, an executor service, and helpers for cache work. The pool is given
 * WorkCoordinator::canBorrowWorkers and onWorkerEvent.
 */
package app.iso.gk.utils

import android.os.Process
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

object SharedAppWorkers {
    private val pool = BorrowingWorkerPool(
        listOf(
            BorrowingWorkerPool.Role("Fingerprint", 4, 4, 2),
            BorrowingWorkerPool.Role("Transfers", 1, 1),
            BorrowingWorkerPool.Role("Deletes", 1, 1),
            BorrowingWorkerPool.Role("Editor", 2, 2),
            BorrowingWorkerPool.Role("Cache", 2, 4, 0)
        ),
        WorkCoordinator::canBorrowWorkers,
        ::onWorkerEvent
    )

    /**
     * Each name passed to executor must match a Role name in the list above exactly.
     */
    val fingerprints: ExecutorCoroutineDispatcher = pool.executor("Fingerprint").asCoroutineDispatcher()
    val transfers: ExecutorCoroutineDispatcher = pool.executor("Transfers").asCoroutineDispatcher()
    val deletes: ExecutorCoroutineDispatcher = pool.executor("Deletes").asCoroutineDispatcher()
    val editors: ExecutorService = pool.executor("Editor")

    /**
     * Sets the current thread to BackgroundWorkPriority's priority when started is true, or to
     * THREAD_PRIORITY_DEFAULT otherwise, then forwards the event to WorkCoordinator.
     */
    private fun onWorkerEvent(home: String, owner: String, started: Boolean) {
        Process.setThreadPriority(if (started) BackgroundWorkPriority.threadPriority() else Process.THREAD_PRIORITY_DEFAULT)
        WorkCoordinator.workerEvent(home, owner, started)
    }

    fun currentService(): String? = pool.currentService()

    fun executeCache(task: Runnable) = pool.executor("Cache").execute(task)

    fun <T> cache(block: () -> T): T = pool.call("Cache", block)
}
