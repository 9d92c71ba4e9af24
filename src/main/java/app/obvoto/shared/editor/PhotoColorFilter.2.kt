package app.obvoto.shared.editor

import androidx.compose.ui.graphics.ColorMatrix
import kotlin.math.roundToInt

/**
 * Clamps to 0..1 before scaling, so out-of-range values saturate; for example, 0.5 becomes 128
 * because 127.5 rounds up.
 */
private fun Float.toChannel() = (coerceIn(0f, 1f) * 255f).roundToInt()

// Blends each converted channel toward a fixed target, weighted by temperature, and packs the result as RGB.
internal fun whiteBalance(r: Float, g: Float, b: Float, temperature: Float): Int {
    val y = 0.299f * r + 0.596f * g + 0.212f * b
    val i = 0.587f * r - 0.274f * g - 0.523f * b
    val q = (0.114f * r - 0.322f * g + 0.311f * b).coerceIn(-0.5226f, 0.5226f)
    // This is an overlay blend toward the target. Temperature 0 keeps the value, and temperature 1
    // gives the full overlay result.
    fun balance(value: Float, target: Float) =
        (value + ((if (value < 0.5f) 2f * value * target
        else 1f - (1f - value) * 2f * (1f - target)) - value) * temperature).toChannel()
    return (balance(y + i + q, 0.93f) shl 16) or (balance(0.956f * y - 0.272f * i - 1.105f * q, 0.54f) shl 8) or
        balance(0.621f * y - 0.647f * i + 1.702f * q, 0f)
}

// Applies the 4x5 color matrix to every ARGB pixel of the row in place, keeping alpha.
fun ColorMatrix.filterArgb(row: IntArray) {
    // Reads the R, G and B coefficients plus the bias column of one matrix row. The alpha
    // coefficient at offset + 3 is skipped, and the bias is applied on the 0..255 scale.
    fun channel(r: Int, g: Int, b: Int, offset: Int) = (
        values[offset] * r + values[offset + 1] * g + values[offset + 2] * b + values[offset + 4]
        ).roundToInt().coerceIn(0, 255)

    for (index in row.indices) {
        val color = row[index]
        val r = color ushr 16 and 0xff
        val g = color ushr 8 and 0xff
        val b = color and 0xff
        // The top byte is copied unchanged, so the matrix never alters alpha.
        row[index] = color and 0xff000000.toInt() or
            (channel(r, g, b, 0) shl 16) or
            (channel(r, g, b, 5) shl 8) or
            channel(r, g, b, 10)
    }
}
