package app.obvoto.shared.editor

/**
 * Boundary arithmetic for the four cutout handles. Handles slide freely: the
 * two keep centers enforce only each one's own section length and source
 * bounds, so the middle may grow as large as both section limits allow.
 */
object CutoutTimeBounds {
    const val MIN_SECTION_MS = 300L

    /** Initial layout: handles at 0, 40%, 60% and the end; null when two sections don't fit. */
    fun initial(duration: Long, minimum: Long = MIN_SECTION_MS): List<Long>? {
        // Both outer sections need at least minimum each, so duration must be at least twice that.
        if (duration < minimum * 2) return null
        // For 10000 ms the handles start at 4000 and 6000. The clamps keep the outer sections at
        // least minimum and keep the second handle at or after the first.
        val first = (duration * 0.4).toLong().coerceIn(minimum, duration - minimum)
        val keep = (duration * 0.6).toLong().coerceIn(first, duration - minimum)
        return listOf(0L, first, keep, duration)
    }

    fun isValid(values: LongArray, duration: Long, minimum: Long = MIN_SECTION_MS): Boolean =
        values.size == 4 &&
            minimum > 0 &&
            duration > 0 &&
            values[0] >= 0 &&
            values[3] <= duration &&
            values[0] <= values[1] &&
            values[1] <= values[2] &&
            values[2] <= values[3] &&
            values[1] - values[0] >= minimum &&
            values[3] - values[2] >= minimum

    /** The inclusive position range one handle may move through. */
    fun bounds(
        values: LongArray,
        handle: Int,
        duration: Long,
        minimum: Long = MIN_SECTION_MS,
    ): Pair<Long, Long> = when (handle) {
        0 -> 0L to (values[1] - minimum).coerceAtLeast(0L)
        // Capped at values[2] so the range never inverts when the handles are close.
        1 -> (values[0] + minimum).coerceAtMost(values[2]) to values[2]
        // Floored at values[1] for the same reason when the last section is short.
        2 -> values[1] to (values[3] - minimum).coerceAtLeast(values[1])
        else -> (values[2] + minimum).coerceAtMost(duration) to duration
    }
}
