package app.iso.gk.utils

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

/**
 * A work queue that only executes a task once its `ready` predicate returns true. The predicate
 * is evaluated by the queue right before it would run the task, not when the task is submitted.
 *
 * Before each round, [beforePoll] is called; then the pending tasks are checked in submission
 * order and the first one whose condition is true is run. Tasks whose condition is not yet true
 * are held (not executed and not dropped) and checked again on a later round. Only one task ever
 * runs at a time. Nothing is executed by [submit] itself — it just registers the task and returns
 * a [Deferred] that completes with `work()`'s result.
 */
class ReadyTaskQueue(
    scope: CoroutineScope,
    private val beforePoll: suspend () -> Unit = {},
) {
    private class Entry(
        val ready: suspend () -> Boolean,
        val run: suspend () -> Unit,
    )

    // The channel is unlimited so that submit never has to suspend.
    private val incoming = Channel<Entry>(Channel.UNLIMITED)

    init {
        scope.launch {
            // Tasks that have been submitted but not run yet, in submission order. Owned
            // exclusively by this coroutine, so no locking is needed.
            val pending = mutableListOf<Entry>()

            while (isActive) {
                if (pending.isEmpty()) {
                    // Idle: block until work arrives.
                    pending.add(incoming.receive())
                }
                // Pull in anything else that has queued up while we were working.
                while (true) {
                    // tryReceive fails once the channel is empty, which ends the drain.
                    pending.add(incoming.tryReceive().getOrNull() ?: break)
                }
                try {
                    beforePoll()
                } catch (e: Exception) {
                    // A failed poll is retried after a short pause.
                    delay(500)
                    // This skips the readiness check, and pending entries stay in the list for the
                    // next round.
                    continue
                }

                // Predicates are checked in submission order, and the check stops at the first
                // true one. Each may be called again every round, roughly every 500 ms while
                // nothing is ready.
                val idx = pending.indexOfFirst { it.ready() }
                if (idx >= 0) {
                    // The task runs on this coroutine, so a task that awaits another submitted
                    // Deferred never finishes.
                    pending.removeAt(idx).run()
                    // Loop straight back to re-check without waiting.
                } else {
                    // Nothing pending is ready yet. A genuinely new arrival gets its chance;
                    // otherwise retry soon. Pending work is never skipped — it waits until a
                    // later round satisfies its condition.
                    select<Unit> {
                        incoming.onReceive { pending.add(it) }
                        onTimeout(500) {}
                    }
                }
            }
        }
    }

    /**
     * Enqueue a task. Returns immediately; the returned [Deferred] completes with [work]'s result
     * once its [ready] condition has been satisfied and the queue runs it. Only one task runs at
     * a time. If [ready] or [work] throws, the [Deferred] completes exceptionally.
     */
    fun <T> submit(
        ready: suspend () -> Boolean,
        work: suspend () -> T,
    ): Deferred<T> {
        val done = CompletableDeferred<T>()
        // On an unlimited channel trySend never suspends, and check throws if the send is refused.
        check(
            incoming.trySend(
                Entry(
                    ready = {
                        try {
                            ready()
                        } catch (error: Throwable) {
                            // A throwing predicate fails the Deferred and reports ready, so the
                            // entry is removed and its run then skips work.
                            done.completeExceptionally(error)
                            true
                        }
                    },
                    run = {
                        if (!done.isCompleted) {
                            try {
                                done.complete(work())
                            } catch (error: Throwable) {
                                done.completeExceptionally(error)
                            }
                        }
                    },
                )
            ).isSuccess,
        )
        return done
    }
}
