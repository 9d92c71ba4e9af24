/*
 * Collects distinct paths in insertion order and hands them out in batches of at most 25;
 * remaining counts down a 10-second window that starts when a path enters an empty queue.
 */
package app.iso.gk.sync

import android.os.SystemClock

class SyncIndexQueue(
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
) {
    private val paths = linkedSetOf<String>()
    private var since = 0L

    fun add(path: String) {
        if (paths.isEmpty()) since = clock()
        paths += path
    }

    val empty get() = paths.isEmpty()
    val ready get() = paths.size >= 25

    // Example: since 1000 and now 4000 give 7000; once the window has passed, the result stays 0.
    fun remaining(now: Long): Long = (10_000L - (now - since)).coerceAtLeast(0)

    fun take(): List<String> {
        val selected = paths.take(25)
        paths.removeAll(selected.toSet())
        if (paths.isEmpty()) since = 0L
        return selected
    }
}
