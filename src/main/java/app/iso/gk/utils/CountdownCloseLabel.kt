package app.iso.gk.utils

object CountdownCloseLabel {
    // Alternates every half second between the close glyph and the remaining whole seconds.
    fun text(
        elapsed: Long,
        remaining: Long,
    ): String {
        if (remaining <= 0L) {
            return "×"
        }
        // A negative elapsed time counts as zero.
        val phase = elapsed.coerceAtLeast(0L) % 1_000L
        // Seconds round up, so 1500 ms shows "2" and 1 ms shows "1".
        return if (phase < 500L) {
            "×"
        } else {
            ((remaining + 999L) / 1_000L).toString()
        }
    }
}
