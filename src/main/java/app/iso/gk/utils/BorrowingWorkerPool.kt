package app.iso.gk.utils

import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Fixed worker threads grouped by role. Each role runs its own queue on its home workers; while
 * [canBorrow] allows it, an idle worker runs another role's queued task. [onWorker] is told, on
 * the worker's thread, when a task starts and ends (home role, owner role).
 */
class BorrowingWorkerPool(
    roles: List<Role>,
    private val canBorrow: () -> Boolean,
    private val onWorker: (home: String, owner: String, started: Boolean) -> Unit,
) {
    /**
     * [workers] home threads; at most [limit] of the role's tasks run at once, borrowed workers
     * included; at most [lendable] of its workers serve other roles at once.
     */
    class Role(val name: String, val workers: Int, val limit: Int, val lendable: Int = workers)

    private class Queue(val role: Role) {
        val tasks = ArrayDeque<Runnable>()
        var active = 0
        var lent = 0
        var shutdown = false
    }

    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private val queues = roles.associate { it.name to Queue(it) }
    private val executors = queues.mapValues { RoleExecutor(it.value) }
    private val owner = ThreadLocal<String?>()

    init {
        queues.values.forEach { home ->
            repeat(home.role.workers) { i ->
                Thread({ work(home) }, "obvoTo-${home.role.name}-$i").apply { isDaemon = true; start() }
            }
        }
    }

    fun executor(name: String): ExecutorService = executors.getValue(name)

    /** Role of the task running on the calling thread, or null off the pool. */
    fun currentService(): String? = owner.get()

    /** Runs [block] as a task of [name] and waits for its result; inline when already one. */
    fun <T> call(name: String, block: () -> T): T {
        if (owner.get() == name) return block()
        return try {
            executor(name).submit(Callable { block() }).get()
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        }
    }

    private fun next(home: Queue): Queue? {
        if (home.tasks.isNotEmpty() && home.active < home.role.limit) return home
        if (home.lent >= home.role.lendable) return null
        val other = queues.values.firstOrNull { it !== home && it.tasks.isNotEmpty() && it.active < it.role.limit }
        return other?.takeIf { canBorrow() }
    }

    private fun work(home: Queue) {
        while (true) {
            val (queue, task) = lock.withLock {
                var pick = next(home)
                // Borrowing depends on device state that signals nothing, so waiting work is
                // looked at again every quarter second.
                while (pick == null) {
                    if (queues.values.any { it.tasks.isNotEmpty() }) changed.await(250, TimeUnit.MILLISECONDS) else changed.await()
                    pick = next(home)
                }
                pick.active++
                if (pick !== home) home.lent++
                pick to pick.tasks.removeFirst()
            }
            owner.set(queue.role.name)
            onWorker(home.role.name, queue.role.name, true)
            try {
                task.run()
            } catch (t: Throwable) {
                AppDiagnostics.report("worker.${queue.role.name}", t)
            } finally {
                onWorker(home.role.name, queue.role.name, false)
                owner.set(null)
                lock.withLock {
                    queue.active--
                    if (queue !== home) home.lent--
                    changed.signalAll()
                }
            }
        }
    }

    /** One role's view of the pool; shutting it down stops only that role. */
    private inner class RoleExecutor(private val queue: Queue) : AbstractExecutorService() {
        override fun execute(command: Runnable) = lock.withLock {
            if (queue.shutdown) throw RejectedExecutionException("${queue.role.name} workers are shut down")
            queue.tasks.addLast(command)
            changed.signalAll()
        }

        override fun shutdown() = lock.withLock { queue.shutdown = true; changed.signalAll() }

        override fun shutdownNow(): MutableList<Runnable> = lock.withLock {
            queue.shutdown = true
            ArrayList(queue.tasks).also { queue.tasks.clear(); changed.signalAll() }
        }

        override fun isShutdown() = queue.shutdown

        override fun isTerminated() = lock.withLock { queue.shutdown && queue.tasks.isEmpty() && queue.active == 0 }

        override fun awaitTermination(timeout: Long, unit: TimeUnit): Boolean = lock.withLock {
            var left = unit.toNanos(timeout)
            while (!isTerminated) {
                if (left <= 0) return false
                left = changed.awaitNanos(left)
            }
            true
        }
    }
}
