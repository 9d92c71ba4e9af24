package app.iso.gk.ui.edit

/** One timed piece of editor text: shown from [startMs] (inclusive) to [endMs] (exclusive). */
data class TextCue(val text: String, val startMs: Long, val endMs: Long)

/**
 * How a cue is drawn at one instant: scale about its centre, vertical offset as a fraction of its
 * height, opacity, and how many code points are revealed.
 */
data class TextPose(
    val scale: Float = 1f,
    val translationYFraction: Float = 0f,
    val alpha: Float = 1f,
    val revealCharacters: Int = Int.MAX_VALUE,
) {
    val x: Float get() = 0f
    val y: Float get() = translationYFraction
    val reveal: Int get() = revealCharacters
}
