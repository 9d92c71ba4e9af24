package app.iso.gk.ui.edit

/** Splits editor text into timed cues, either as a whole or word by word. */
data class TextTimeline(
    val script: String,
    val startMs: Long,
    val endMs: Long,
    val wordsPerSecond: Double,
    val wordMode: Boolean
) {
    init {
        // An empty script passes; cues() then returns no cues.
        require(script.length <= 1_000)
        require(startMs >= 0 && endMs > startMs)
        require(wordsPerSecond.isFinite() && wordsPerSecond > 0.0)
    }

    fun words(): List<String> = script.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }

    fun cues(): List<TextCue> {
        if (script.isBlank()) return emptyList()
        if (!wordMode) return listOf(TextCue(script, startMs, endMs))
        val words = words()
        return words.mapIndexedNotNull { index, word ->
            val cueStart = startMs + (index * 1_000.0 / wordsPerSecond).toLong()
            // Words that would start at or after endMs are dropped.
            if (cueStart >= endMs) return@mapIndexedNotNull null
            val naturalEnd = startMs + (((index + 1) * 1_000.0) / wordsPerSecond).toLong()
            // Each word ends at its natural time, capped at the end of the timeline.
            TextCue(word, cueStart, minOf(endMs, naturalEnd))
        }
    }

    /**
     * The end is exclusive, and null means no cue covers the time. Cues are rebuilt on every call.
     */
    fun at(timeMs: Long): String? =
        cues().firstOrNull { timeMs >= it.startMs && timeMs < it.endMs }?.text
}
