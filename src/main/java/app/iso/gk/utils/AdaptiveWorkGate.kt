/*
 * Admits coroutine blocks when both a global limit and an equal per-owner share allow it, and runs
 * list work in ordered parallel windows. Each run call joins a shared waiting queue and polls
 * every 50 ms under one lock. Registering or unregistering owners changes the per-owner share on
 * the next poll. The finally block frees the queue place and the slot even on cancellation.
 */
package app.iso.gk.utils

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/** Global capacity is split evenly: no client can use more units than an equal share. */
class AdaptiveWorkGate(private val limit: () -> Int) {
    private class Waiter(val owner: String)
    private val lock = Any()
    private val registered = linkedSetOf<String>()
    private val active = linkedMapOf<String, Int>()
    private val waiting = mutableListOf<Waiter>()

    fun register(owner: String) = synchronized(lock) { registered += owner }
    fun unregister(owner: String) = synchronized(lock) { registered -= owner }

    suspend fun <T> run(owner: String = "", block: suspend () -> T): T {
        val waiter = Waiter(owner)
        synchronized(lock) { waiting += waiter }
        var acquired = false
        try {
            while (!acquired) {
                currentCoroutineContext().ensureActive()
                acquired = synchronized(lock) {
                    // With capacity 8 and 3 registered owners the share is 8/3 = 2. With no owners
                    // the divisor becomes 1, so the share is 8.
                    val capacity = limit(); val ownerLimit = maxOf(1, capacity / maxOf(1, registered.size))
                    // Only the earliest waiter whose owner is under its share may enter. Waiters
                    // of a saturated owner are skipped, so other owners are not held up behind
                    // them.
                    if (active.values.sum() < capacity && waiting.firstOrNull {
                            (active[it.owner] ?: 0) < ownerLimit
                        } === waiter) {
                        waiting.remove(waiter)
                        active[owner] = (active[owner] ?: 0) + 1
                        true
                    } else false
                }
                if (!acquired) delay(50)
            }
            currentCoroutineContext().ensureActive()
            return block()
        } finally {
            synchronized(lock) {
                waiting.remove(waiter)
                if (acquired) {
                    // getValue cannot fail here, since acquiring raised this owner's count. Zero
                    // counts are removed so the map holds only running owners.
                    val remaining = active.getValue(owner) - 1
                    if (remaining == 0) active.remove(owner) else active[owner] = remaining
                }
            }
        }
    }
}

/** Transforms [items] in parallel windows of [width] on [dispatcher], committing each window's results in order. */
internal suspend fun <I, O> orderedWorkWindows(
    items: List<I>,
    width: Int,
    dispatcher: CoroutineDispatcher,
    beforeWindow: suspend () -> Unit,
    transform: suspend (I) -> O,
    commit: suspend (I, O) -> Unit,
) {
    require(width > 0)
    var offset = 0
    while (offset < items.size) {
        beforeWindow()
        coroutineScope {
            val window = items.subList(offset, minOf(offset + width, items.size))
            val pending = window.map { async(dispatcher) { transform(it) } }
            // Results are awaited in window order, so commit sees items in input order even when
            // later transforms finish first.
            window.indices.forEach { index -> commit(window[index], pending[index].await()) }
        }
        offset += width
    }
}
