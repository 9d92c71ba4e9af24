/*
 * Moves a trim time up or down by 500 ms, clamped to the allowed range. `label` formats
 * milliseconds as HH:MM:SS.mmm; negative values show as zero, and the hours field can grow past
 * two digits.
 */
package app.obvoto.shared.editor

object TrimTimeStep {
    fun next(current: Long, increase: Boolean, minimum: Long, maximum: Long) =
        (current + if (increase) 500L else -500L).coerceIn(minimum, maximum)

    fun label(ms: Long): String {
        val total = ms.coerceAtLeast(0L)
        val hours = (total / 3_600_000).toString().padStart(2, '0')
        val minutes = (total / 60_000 % 60).toString().padStart(2, '0')
        val seconds = (total / 1_000 % 60).toString().padStart(2, '0')
        val millis = (total % 1_000).toString().padStart(3, '0')
        return "$hours:$minutes:$seconds.$millis"
    }
}
