/*
 * Converts between per-clip positions and one merged timeline, counting negative durations as
 * zero.
 */
package app.iso.gk.utils

object MergeTimeline {
    fun total(durations: List<Long>): Long = durations.sumOf { it.coerceAtLeast(0L) }

    /**
     * Example: durations [1000, 2000], index 1, position 500 gives 1500. An index past the end
     * adds every duration and clamps the position to 0.
     */
    fun elapsed(durations: List<Long>, index: Int, position: Long): Long =
        durations.take(index.coerceAtLeast(0)).sumOf { it.coerceAtLeast(0L) } +
            position.coerceIn(0L, durations.getOrElse(index) { 0L }.coerceAtLeast(0L))

    /**
     * Example: [1000, 2000] at position 1000 gives (1, 0), because a boundary position belongs to
     * the next clip. Positions beyond the total clamp into the last clip.
     */
    fun locate(durations: List<Long>, position: Long): Pair<Int, Long> {
        if (durations.isEmpty()) return 0 to 0L
        var remaining = position.coerceIn(0L, total(durations))
        durations.forEachIndexed { index, duration ->
            val safeDuration = duration.coerceAtLeast(0L)
            if (remaining < safeDuration || index == durations.lastIndex) {
                return index to remaining.coerceAtMost(safeDuration)
            }
            remaining -= safeDuration
        }
        return 0 to 0L
    }
}
