/*
 * Models a clip as a [startMs, endMs] window inside a source of sourceMs and trims it by returning
 * copies.
 */
package app.obvoto.shared.editor

internal data class MergeTimelineClip(
    val sourceMs: Long,
    val startMs: Long,
    val endMs: Long,
    val trimmable: Boolean = true,
) {
    val length: Long
        get() = (endMs - startMs).coerceAtLeast(1L)

    /**
     * edge < 0 moves the start and edge > 0 moves the end. The minimum is capped by source and
     * length, so minimumMs 500 at length 300 gives 300.
     */
    fun trim(edge: Int, deltaMs: Long, minimumMs: Long): MergeTimelineClip {
        val minimum = minimumMs.coerceAtMost(sourceMs.coerceAtMost(length)).coerceAtLeast(1L)
        val newStart = if (edge < 0) (startMs + deltaMs).coerceIn(0L, (endMs - minimum).coerceAtLeast(0L)) else startMs
        val newEnd = if (edge > 0) (endMs + deltaMs).coerceIn(newStart + minimum, sourceMs) else endMs
        return copy(startMs = newStart, endMs = newEnd)
    }
}
