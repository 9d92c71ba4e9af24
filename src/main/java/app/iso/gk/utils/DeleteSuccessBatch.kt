/*
 * Recycled deletes are counted per distinct key and permanent ones by count. Each add moves the
 * due time five seconds past its timestamp, so ready is true only after a quiet interval.
 */
package app.iso.gk.utils

/** Collects delete results so they can be reported together once the batch is due. */
internal class DeleteSuccessBatch {
    val keys = linkedSetOf<String>()
    var recycled = 0
        private set
    var permanent = 0
        private set
    var dueAt = 0L
        private set

    val count get() = recycled + permanent

    fun add(recycleKeys: List<String>, count: Int, now: Long) {
        if (recycleKeys.isEmpty()) {
            permanent += count.coerceAtLeast(0)
        } else {
            val before = keys.size
            keys += recycleKeys
            // Only keys not yet in the set are counted; adding [a, b] and then [b, c] gives 3.
            recycled += keys.size - before
        }
        dueAt = now + 5_000L
    }

    fun ready(now: Long) = count > 0 && now >= dueAt

    fun message(): String = buildList {
        if (recycled > 0) add("$recycled item${if (recycled == 1) "" else "s"} moved to Recycle Bin")
        if (permanent > 0) add("$permanent item${if (permanent == 1) "" else "s"} permanently deleted")
    }.joinToString(" · ")
}
