/*
 * Limits how many blocks run at once against a capacity read on every check, at least 1. A waiter
 * gets a slot when one is free and it is the earliest waiter of the highest priority. The slot
 * belongs to a per-thread reservation that is freed only when every lease on it is closed.
 */
package app.iso.gk.utils

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class DecoderWorkGate(private val capacity: () -> Int) {
    private class Waiter(val priority: Int)
    private val lock = Object()
    private val waiting = mutableListOf<Waiter>()
    private val current = ThreadLocal<Reservation>()
    private var active = 0

    val waitingCount: Int get() = synchronized(lock) { waiting.size }
    val activeCount: Int get() = synchronized(lock) { active }
    /**
     * Adds a lease to the calling thread's reservation, so the slot stays taken after run returns
     * until this lease is closed too; null outside run.
     */
    fun retainCurrent(): Lease? = current.get()?.let { gate -> gate.references.incrementAndGet(); gate.lease() }
    fun <T> run(priority: Int = 0, checkCancelled: () -> Unit = {}, block: () -> T): T {
        // A nested call on a thread that already holds a slot runs inline, because waiting for a
        // second slot at capacity 1 could wait forever.
        if (current.get() != null) { checkCancelled(); return block() }
        val waiter = Waiter(priority)
        synchronized(lock) {
            waiting += waiter
            // A slot goes to the first waiter with the highest priority; re-check cancellation every 50 ms.
            try { while (true) { checkCancelled(); if (Thread.currentThread().isInterrupted) throw InterruptedException(); if (active < capacity().coerceAtLeast(1) && waiting.maxByOrNull { it.priority } === waiter) { active++; waiting -= waiter; break }; lock.wait(50) } }
            catch (error: Throwable) { waiting -= waiter; lock.notifyAll(); throw error }
        }
        val reservation = Reservation { synchronized(lock) { active--; lock.notifyAll() } }
        current.set(reservation)
        // Closes run's own lease; active only drops once retained leases are closed as well.
        try { checkCancelled(); return block() } finally { current.remove(); reservation.lease().close() }
    }
    class Lease(private val release: () -> Unit) : AutoCloseable { private val closed = AtomicBoolean(); override fun close() { if (closed.compareAndSet(false, true)) release() } }
    private class Reservation(val release: () -> Unit) { val references = AtomicInteger(1); fun lease() = Lease { if (references.decrementAndGet() == 0) release() } }
}
