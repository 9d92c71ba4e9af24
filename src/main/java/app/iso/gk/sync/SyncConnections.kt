/*
 * Registers each accepted peer socket and runs its handler on a fixed pool of 12 daemon threads
 * with a 4-slot queue. When the handler ends or the pool refuses the task, the socket is
 * unregistered and closed. close() stops the workers and closes whatever sockets remain
 * registered.
 */
package app.iso.gk.sync

import java.io.Closeable
import java.net.Socket
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** Tracks accepted peer sockets and handles them on a bounded worker pool. */
internal class SyncConnections : Closeable {
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    /**
     * Core and maximum are both 12, so at most 12 handlers run and 4 wait; a 17th concurrent
     * accept is rejected.
     */
    private val workers = ThreadPoolExecutor(
        12,
        12,
        30,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(4),
        ThreadFactory { Thread(it, "sync-peer-connection").apply { isDaemon = true } },
    )

    /**
     * Counts registered sockets, including those still waiting in the queue.
     */
    val activeCount: Int
        get() = sockets.size

    fun accept(socket: Socket, handle: (Socket) -> Unit) {
        // Registered before execute so the diagnostics and activeCount already include it.
        sockets.add(socket)
        SyncDiagnostics.event(
            "connection.accepted",
            mapOf("active" to sockets.size, "workers" to workers.activeCount, "queued" to workers.queue.size),
        )
        try {
            workers.execute {
                try {
                    handle(socket)
                } finally {
                    // The finally block removes and closes the socket even when handle throws.
                    sockets.remove(socket)
                    runCatching { socket.close() }
                }
            }
        } catch (e: RejectedExecutionException) {
            SyncDiagnostics.event(
                "connection.capacity_rejected",
                mapOf("active" to sockets.size, "workers" to workers.activeCount, "queued" to workers.queue.size),
                e,
            )
            sockets.remove(socket)
            // Unlike the worker path, an exception from this close reaches the caller.
            socket.close()
        }
    }

    override fun close() {
        // shutdownNow interrupts running handlers and drops queued tasks, whose finally never
        // runs, so the loop below closes their sockets.
        workers.shutdownNow()
        for (socket in sockets) runCatching { socket.close() }
        sockets.clear()
    }
}
