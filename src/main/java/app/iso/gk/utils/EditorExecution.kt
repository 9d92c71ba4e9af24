/*
 * Provides the executors that editing work runs on. Each command given to the main executor is
 * wrapped by WorkCoordinator.primary and then handed to SharedAppWorkers.editors, and the
 * lifecycle calls go straight to that pool. A coroutine dispatcher is built over the same
 * executor. decoderExecutor adds a wrapper that runs each command inside DecoderResources.decode
 * and drops it once its isActive check fails.
 */
package app.iso.gk.utils

import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.asCoroutineDispatcher

object EditorExecution {
    val executor: ExecutorService = object : AbstractExecutorService() {
        override fun execute(command: Runnable) {
            val primary = WorkCoordinator.primary(command)
            try {
                SharedAppWorkers.editors.execute(primary)
            } catch (error: Throwable) {
                // If the pool refuses the wrapped command, WorkCoordinator is told before the
                // error reaches the caller.
                WorkCoordinator.dispatchFailed()
                throw error
            }
        }

        override fun shutdown() = SharedAppWorkers.editors.shutdown()

        override fun shutdownNow(): MutableList<Runnable> =
            SharedAppWorkers.editors.shutdownNow()

        override fun isShutdown(): Boolean = SharedAppWorkers.editors.isShutdown

        override fun isTerminated(): Boolean = SharedAppWorkers.editors.isTerminated

        override fun awaitTermination(timeout: Long, unit: TimeUnit): Boolean =
            SharedAppWorkers.editors.awaitTermination(timeout, unit)
    }
    val dispatcher = executor.asCoroutineDispatcher()

    fun decoderExecutor(isActive: () -> Boolean): ExecutorService =
        object : AbstractExecutorService() {
            override fun execute(command: Runnable) {
                executor.execute {
                    // A CancellationException caught here cancels the command when it is a Future,
                    // such as the FutureTask that AbstractExecutorService.submit creates, so
                    // anyone holding that Future sees it as cancelled.
                    try {
                        DecoderResources.decode(
                            2,
                            {
                                // This callback is passed to DecoderResources.decode. When
                                // isActive returns false it throws CancellationException, which
                                // the catch below handles.
                                if (!isActive()) {
                                    throw CancellationException()
                                }
                            }
                        ) {
                            command.run()
                        }
                    } catch (error: CancellationException) {
                        (command as? Future<*>)?.cancel(false)
                    }
                }
            }

            // Lifecycle calls act on the shared main executor, so shutting down one decoder
            // executor shuts down the editors pool for every caller.
            override fun shutdown() = executor.shutdown()

            override fun shutdownNow(): MutableList<Runnable> = executor.shutdownNow()

            override fun isShutdown(): Boolean = executor.isShutdown

            override fun isTerminated(): Boolean = executor.isTerminated

            override fun awaitTermination(timeout: Long, unit: TimeUnit): Boolean =
                executor.awaitTermination(timeout, unit)
        }
}
