/*
 * Maps an entrance animation and a time within a cue to a TextPose. window sets how long the
 * entrance lasts, and pose turns progress through that window into scale, offset, alpha or
 * revealed characters.
 */
package app.iso.gk.ui.edit

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/** Entrance animations for editor text, expressed as poses over time. */
enum class TextMotion(
    val label: String
) {
    STILL("Still"),
    POP("Pop"),
    BOUNCE("Bounce"),
    FADE("Fade"),
    SLIDE("Slide"),
    TYPEWRITER("Typewriter");

    /**
     * The entrance takes 40% of the cue, capped at 450 ms, then divided by speed clamped to 0.5–2.
     * For example, a 500 ms cue at speed 1 gives 200 ms. The floor of 1 keeps pose from dividing
     * by zero.
     */
    fun window(cue: TextCue, speed: Float): Long =
        (min(450.0, (cue.endMs - cue.startMs) * 0.4) / speed.coerceIn(0.5f, 2f)).toLong().coerceAtLeast(1L)

    fun pose(cue: TextCue, time: Long, speed: Float): TextPose {
        if (this == STILL) return TextPose()
        val window = window(cue, speed)
        val raw = ((time - cue.startMs).toFloat() / window.toFloat()).coerceIn(0f, 1f)
        // Cubic ease-out: a raw progress of 0.5 gives 0.875.
        val eased = 1f - (1f - raw).pow(3)
        return when (this) {
            POP -> TextPose(scale = 0.65f + eased * 0.35f)
            BOUNCE -> TextPose(
                scale = 0.85f + eased * 0.15f,
                translationYFraction = -0.035f * abs(sin(raw * 3f * PI)).toFloat() * (1f - raw)
            )
            FADE -> TextPose(alpha = raw)
            SLIDE -> TextPose(
                0.9f + eased * 0.1f,
                (1f - eased) * -0.04f,
                alpha = eased
            )
            TYPEWRITER -> {
                // Counts code points, so a surrogate pair is revealed as one character.
                val total = cue.text.codePointCount(0, cue.text.length)
                TextPose(revealCharacters = (total * raw).toInt())
            }
            else -> TextPose()
        }
    }

    companion object {
        fun stored(value: String): TextMotion = entries.firstOrNull { it.name == value } ?: STILL
    }
}
