/*
 * Wraps each distinct text to the frame width minus padding and sizes one bitmap to fit the widest
 * line and the tallest wrapped text. `bitmap` then draws a text into a new bitmap of that size,
 * showing only as many code points as `reveal` allows. The shared Paint is changed during drawing,
 * so style, color and shadow are set again for every line. The companion rebuilds the artwork at
 * smaller font sizes until its height fits.
 */
package app.iso.gk.ui.edit

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import kotlin.math.max
import kotlin.math.roundToInt

/** Renders wrapped text lines into anti-aliased bitmaps. */
class TextArtwork(texts: List<String>, frameWidth: Int, fontSize: Float, val color: Int, val look: TextLook = TextLook.CLASSIC) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = look.typeface(); textSize = fontSize; color = this.color
    }
    /**
     * Padding is 22% of the font size but never below 2px, so 40f gives 8.8.
     */
    private val padding = max(2f, fontSize * 0.22f)
    private val maxWidth = max(1, frameWidth - (padding.toInt() * 2))
    /**
     * Wrapping runs during construction, so this must stay below `paint` and `maxWidth`. Duplicate
     * texts are wrapped only once.
     */
    private val lines = texts.distinct().associateWith { wrap(it) }
    private val spacing = paint.fontSpacing
    /**
     * Capping at `maxWidth` matters because a single glyph wider than the frame can still produce
     * a wider line.
     */
    val width = ((lines.values.flatten().maxOfOrNull { paint.measureText(it) } ?: 1f).coerceAtMost(maxWidth.toFloat()) + padding * 2).roundToInt().coerceAtLeast(2)
    /**
     * Height comes from the text with the most wrapped lines, not from the total line count.
     */
    val height = ((lines.values.maxOfOrNull { it.size } ?: 1) * spacing + padding * 2).roundToInt().coerceAtLeast(2)

    /** Word-wraps each line to maxWidth, breaking words that are too wide by code point. */
    private fun wrap(text: String): List<String> = buildList {
        text.split('\n').forEach { raw ->
            var current = ""
            raw.split(Regex("\\s+")).forEach { word ->
                val proposed = if (current.isEmpty()) word else "$current $word"
                // If the word makes the line too wide, the current line is flushed and the word is
                // split by code point so surrogate pairs stay whole.
                if (paint.measureText(proposed) <= maxWidth) current = proposed else {
                    if (current.isNotEmpty()) { add(current); current = "" }
                    var offset = 0
                    while (offset < word.length) {
                        val next = offset + Character.charCount(word.codePointAt(offset))
                        val glyph = word.substring(offset, next)
                        // A glyph is always added, even when it is wider than `maxWidth` on its
                        // own, so the loop always advances.
                        if (current.isNotEmpty() && paint.measureText(current + glyph) > maxWidth) { add(current); current = "" }
                        current += glyph
                        offset = next
                    }
                }
            }
            // The last line is added even when empty, so a blank input line still takes up a line.
            add(current)
        }
    }

    fun bitmap(text: String?, reveal: Int = Int.MAX_VALUE): Bitmap {
        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // A null text gives a transparent bitmap of the same size.
        if (text == null) return output
        val canvas = Canvas(output)
        if (look == TextLook.LABEL) {
            paint.color = 0xCC101114.toInt(); paint.style = Paint.Style.FILL
            canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), padding, padding, paint)
        }
        var revealed = reveal
        for ((index, line) in (lines[text] ?: wrap(text)).withIndex()) {
            val widthForSpoken = line.codePointCount(0, line.length)
            // With reveal 7 over lines of 5 and 4 code points, the first line shows 5 and the
            // second shows 2.
            val visible = line.substring(0, line.offsetByCodePoints(0, revealed.coerceIn(0, widthForSpoken)))
            revealed = (revealed - widthForSpoken).coerceAtLeast(0)
            // Centering uses the full line, so partly revealed text does not shift.
            val x = (width - paint.measureText(line)) / 2
            val y = padding - paint.fontMetrics.top + index * spacing
            paint.clearShadowLayer()
            paint.strokeJoin = Paint.Join.ROUND
            if (look == TextLook.SHADOW) paint.setShadowLayer(padding * .55f, padding * .3f, padding * .4f, 0xFF000000.toInt())
            if (look == TextLook.NEON) paint.setShadowLayer(padding * .8f, 0f, 0f, color)
            // The stroke is drawn before the fill, giving a black border under the fill, or the
            // text color alone for OUTLINE.
            paint.style = Paint.Style.STROKE; paint.strokeWidth = max(1f, paint.textSize * .035f); paint.color = if (look == TextLook.OUTLINE) color else 0xFF000000.toInt()
            canvas.drawText(visible, x, y, paint)
            if (look != TextLook.OUTLINE) {
                paint.style = Paint.Style.FILL; paint.color = color; canvas.drawText(visible, x, y, paint)
            }
        }
        return output
    }

    companion object {
        /** Shrinks the font size in 10% steps until the artwork fits the given height. */
        fun forTimeline(timeline: TextTimeline, width: Int, height: Int, fontSize: Float, color: Int, look: TextLook = TextLook.CLASSIC): TextArtwork {
            val texts = if (timeline.wordMode) timeline.words() else listOf(timeline.script)
            var size = fontSize
            var artwork = TextArtwork(texts, width, size, color, look)
            // The loop also stops once the size is at or below 1, even if the artwork is still too
            // tall.
            while (artwork.height > height && size > 1f) { size *= .9f; artwork = TextArtwork(texts, width, size, color, look) }
            return artwork
        }
    }
}
