/*
 * Throttles background threads by counting the bytes each thread processes and parking the thread
 * briefly whenever its count reaches a 4 MiB quantum.
 */
package app.iso.gk.utils

import android.os.Looper
import android.os.Process
import java.io.InterruptedIOException
import java.util.concurrent.locks.LockSupport

object BackgroundWorkPriority {
    const val BALANCED = 1
    private const val QUANTUM_BYTES = 4 * 1024 * 1024
    private val budgets = ThreadLocal.withInitial { 0L }

    const val current = BALANCED
    fun chunkBytes(): Int = 256 * 1024
    fun quantum(): Int = QUANTUM_BYTES
    fun threadPriority(): Int = Process.THREAD_PRIORITY_BACKGROUND
    fun pauseMillis(pressure: Boolean = false): Long {
        return if (pressure) 32L else 8L
    }

    fun checkpoint(bytes: Int = 128 * 1024) {
        // Calls on the main thread do nothing, so UI work is never lowered in priority or parked.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Process.setThreadPriority(threadPriority())
            // Negative sizes count as zero. With the default 128 KiB, the 32nd call reaches
            // exactly 4 MiB and resets the budget. It then pauses 8 ms, or 32 ms when
            // WorkCoordinator cannot lend workers.
            val next = budgets.get() + bytes.coerceAtLeast(0)
            if (next < quantum()) {
                budgets.set(next)
                return
            }
            budgets.set(0L)
            val pause = pauseMillis(!WorkCoordinator.canBorrowWorkers())
            if (pause > 0) LockSupport.parkNanos(pause * 1_000_000)
            // Interruption surfaces as an InterruptedIOException, so I/O callers unwind.
            if (Thread.currentThread().isInterrupted) throw InterruptedIOException("Background work interrupted")
        }
    }
}
