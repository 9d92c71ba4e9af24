/*
 * Holds a video path with optional trim bounds in milliseconds and turns them into FFmpeg seek and
 * duration options.
 */
package app.iso.gk.viewmodel

import java.util.Locale

import kotlin.ranges.coerceAtLeast

data class MergeVideoInput(
    val path: String,
    val trimStartMs: Long = 0L,
    val trimEndMs: Long = NO_TRIM_END_MS,
) {
    fun trimArguments(): String {
        // For example, start 1500 and end 4000 give "-ss 1.500 -t 2.500". A zero start with no
        // later end gives an empty string.
        if (trimStartMs <= 0L && trimEndMs <= trimStartMs) return ""
        val start = trimArgumentsSeconds(trimStartMs.coerceAtLeast(0L))
        val duration = if (trimEndMs > trimStartMs) {
            " -t ${trimArgumentsSeconds(trimEndMs - trimStartMs)}"
        } else {
            ""
        }
        return "-ss $start$duration"
    }

    private fun trimArgumentsSeconds(milliseconds: Long) =
        String.format(Locale.US, "%.3f", milliseconds / 1_000.0)

    companion object {
        const val NO_TRIM_END_MS = -1L
    }
}
