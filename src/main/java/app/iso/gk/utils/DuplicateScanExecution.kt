/*
 * Holds the coroutine dispatchers for duplicate scans: fingerprint work reuses a shared worker
 * dispatcher, while scans get their own thread pool.
 */
package app.iso.gk.utils

import android.os.Process
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

internal object DuplicateScanExecution {
    const val MAX_SCANS = 1
    private val sequence = AtomicInteger()
    val fingerprintDispatcher: CoroutineDispatcher = SharedAppWorkers.fingerprints
    // Scans run one at a time on background-priority daemon threads.
    val dispatcher: CoroutineDispatcher = Executors.newFixedThreadPool(MAX_SCANS) { runnable ->
        Thread({
            // A failure to lower the priority is ignored, so the task still runs.
            runCatching { Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND) }
            runnable.run()
        }, "obvoTo-Scan-${sequence.incrementAndGet()}").apply {
            // Daemon threads do not keep the JVM from exiting.
            isDaemon = true
        }
    }.asCoroutineDispatcher()
}
