/*
 * Runs a block on a shared cached thread pool and hands its result to the main thread, where
 * success or error callbacks receive it. The outcome and both callbacks are only read and written
 * in main-thread posts, and deliver runs after the result arrives and after each callback is set,
 * so it does not matter which comes first. A result is delivered once, to the callback that
 * matches it.
 */
package app.iso.gk.ui.offcanvas

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/**
 * Work run on a background thread whose outcome is handed to the main thread: [success] with the
 * value, or [error] with the failure.
 */
internal class ExecutorResult<T> private constructor() {
    private val main = Handler(Looper.getMainLooper())
    private var outcome: Result<T>? = null
    private var onSuccess: ((T) -> Unit)? = null
    private var onError: ((Throwable) -> Unit)? = null

    fun success(action: (T) -> Unit) = apply { main.post { onSuccess = action; deliver() } }
    fun error(action: (Throwable) -> Unit) = apply { main.post { onError = action; deliver() } }

    /**
     * Called from the pool thread, it posts the result, so the outcome is only written on the main
     * thread.
     */
    private fun finish(result: Result<T>) = main.post { outcome = result; deliver() }

    private fun deliver() {
        // Does nothing until the result is in; a failure with only a success callback set stays
        // pending until error is set.
        val result = outcome ?: return
        result.onSuccess { value -> onSuccess?.let { outcome = null; it(value) } }
            .onFailure { failure -> onError?.let { outcome = null; it(failure) } }
    }

    companion object {
        private val io = Executors.newCachedThreadPool()

        /**
         * The task is created before the block is submitted, so the callbacks can be set on it
         * right away.
         */
        fun <T> io(block: () -> T): ExecutorResult<T> = ExecutorResult<T>().also { task ->
            io.execute { task.finish(runCatching(block)) }
        }
    }
}
