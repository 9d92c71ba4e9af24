/*
 * Closes or shuts down a resource chosen by its runtime type, and throws IllegalArgumentException
 * for any type it does not handle.
 */
package app.iso.gk.ui

import android.content.res.TypedArray
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

internal fun releaseResource(value: Any) {
    when (value) {
        is AutoCloseable -> value.close()
        is ExecutorService -> {
            // The shared common pool is left running; only other executors are shut down.
            if (value === ForkJoinPool.commonPool()) {
                return
            }
            value.shutdown()
            var interrupted = false
            // Waits until termination: the first interrupt escalates to shutdownNow, later
            // interrupts are swallowed, and the thread's interrupt flag is set again afterwards.
            while (!value.isTerminated) {
                try {
                    value.awaitTermination(1, TimeUnit.DAYS)
                } catch (e: InterruptedException) {
                    if (!interrupted) {
                        interrupted = true
                        value.shutdownNow()
                    }
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt()
            }
        }
        is TypedArray -> value.recycle()
        is MediaMetadataRetriever -> value.release()
        is MediaDrm -> value.release()
        else -> throw IllegalArgumentException()
    }
}
