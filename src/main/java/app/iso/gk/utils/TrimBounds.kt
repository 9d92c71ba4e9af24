/*
 * Holds a trim range in milliseconds and exposes it as fractions of the duration, with restore
 * clamping stored values into a non-empty range.
 */
package app.iso.gk.utils

import kotlin.math.nextDown

data class TrimBounds(val startMs: Long, val endMs: Long, val durationMs: Long) {
    val leftFraction: Float
        get() = (startMs.toDouble() / durationMs).toFloat().coerceAtMost(rightFraction.nextDown())
    val rightFraction: Float
        get() = (endMs.toDouble() / durationMs).toFloat()

    companion object {
        fun restore(startMs: Long, endMs: Long, durationMs: Long): TrimBounds? {
            if (durationMs <= 0) return null
            val start = startMs.coerceIn(0, durationMs - 1)
            // An end at or before the start falls back to the full duration, so start 500, end 200
            // and duration 1000 give 500 to 1000.
            val end = if (endMs <= start) durationMs else endMs.coerceIn(start + 1, durationMs)
            return TrimBounds(start, end, durationMs)
        }
    }
}
