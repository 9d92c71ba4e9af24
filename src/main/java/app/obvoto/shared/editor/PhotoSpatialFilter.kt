package app.obvoto.shared.editor

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The presets that need neighbouring pixels, applied in place to ARGB [pixels] (alpha kept).
 * [value] is the preset's control value: a radius or block size in pixels for Blur, Pixelation
 * and Kuwahara, quantization levels for Toon, the clear centre for Vignette, the twist for Swirl
 * and the spacing as a fraction of the width for Crosshatch and Halftone. [checkCancelled] is
 * called once per row and may throw to stop.
 */
internal fun applySpatialPhotoFilter(
    preset: PhotoColorPreset,
    value: Float,
    pixels: IntArray,
    width: Int,
    height: Int,
    checkCancelled: () -> Unit,
) {
    val source = pixels.copyOf()
    fun at(x: Int, y: Int) = source[y.coerceIn(0, height - 1) * width + x.coerceIn(0, width - 1)]
    fun edge(x: Int, y: Int): Float {
        // Sobel gradient of the luminance, 0..1.
        val gx = -luma(at(x - 1, y - 1)) - 2 * luma(at(x - 1, y)) - luma(at(x - 1, y + 1)) +
            luma(at(x + 1, y - 1)) + 2 * luma(at(x + 1, y)) + luma(at(x + 1, y + 1))
        val gy = -luma(at(x - 1, y - 1)) - 2 * luma(at(x, y - 1)) - luma(at(x + 1, y - 1)) +
            luma(at(x - 1, y + 1)) + 2 * luma(at(x, y + 1)) + luma(at(x + 1, y + 1))
        return (hypot(gx, gy) / 4f).coerceIn(0f, 1f)
    }
    val radius = value.roundToInt().coerceAtLeast(1)
    val spacing = (value * width).coerceAtLeast(2f)
    for (y in 0 until height) {
        checkCancelled()
        for (x in 0 until width) {
            val color = source[y * width + x]
            pixels[y * width + x] = when (preset) {
                PhotoColorPreset.Blur -> average(x - radius, y - radius, x + radius, y + radius, ::at)
                PhotoColorPreset.Pixelation -> (x / radius * radius).let { left ->
                    average(left, y / radius * radius, left + radius - 1, y / radius * radius + radius - 1, ::at)
                }
                PhotoColorPreset.Vignette -> {
                    // Distance from the centre, 1 at the corners; darkening starts at value - 0.5.
                    val distance = hypot(x - width / 2f, y - height / 2f) / hypot(width / 2f, height / 2f)
                    val t = ((distance - (value - 0.5f)) / 0.5f).coerceIn(0f, 1f)
                    scale(color, 1f - t * t * (3f - 2f * t))
                }
                PhotoColorPreset.Sobel -> gray(edge(x, y))
                PhotoColorPreset.Sketch -> gray(1f - edge(x, y))
                PhotoColorPreset.Toon -> if (edge(x, y) > 0.2f) 0 else quantize(color, value.coerceAtLeast(1f))
                PhotoColorPreset.Swirl -> {
                    val half = min(width, height) / 2f
                    val dx = x - width / 2f
                    val dy = y - height / 2f
                    val distance = hypot(dx, dy)
                    if (distance >= half) color else {
                        val percent = (half - distance) / half
                        val theta = atan2(dy, dx) + percent * percent * value * 8f
                        at((width / 2f + distance * cos(theta)).roundToInt(), (height / 2f + distance * sin(theta)).roundToInt())
                    }
                }
                PhotoColorPreset.Crosshatch -> {
                    // Darker pixels get more line directions.
                    val l = luma(color)
                    val step = spacing.roundToInt()
                    val onLine = (l < 1f && (x + y) % step == 0) || (l < 0.75f && (x - y).mod(step) == 0) ||
                        (l < 0.5f && (x + y - step / 2) % step == 0) || (l < 0.3f && (x - y - step / 2).mod(step) == 0)
                    if (onLine) 0 else 0xffffff
                }
                PhotoColorPreset.Halftone -> {
                    // A dot per cell, sized by the cell centre's darkness.
                    val cell = spacing
                    val cx = (x / cell).toInt() * cell + cell / 2f
                    val cy = (y / cell).toInt() * cell + cell / 2f
                    val dotRadius = cell / 2f * sqrt(1f - luma(at(cx.toInt(), cy.toInt())))
                    if (hypot(x - cx, y - cy) <= dotRadius) 0 else 0xffffff
                }
                PhotoColorPreset.Kuwahara -> kuwahara(x, y, radius, ::at)
                else -> color
            } and 0xffffff or (color and 0xff000000.toInt())
        }
    }
}

private fun luma(color: Int) =
    (.2125f * (color ushr 16 and 0xff) + .7154f * (color ushr 8 and 0xff) + .0721f * (color and 0xff)) / 255f

private fun gray(level: Float) = (level * 255f).roundToInt().coerceIn(0, 255).let { (it shl 16) or (it shl 8) or it }

private fun scale(color: Int, factor: Float) =
    (((color ushr 16 and 0xff) * factor).toInt() shl 16) or (((color ushr 8 and 0xff) * factor).toInt() shl 8) or
        ((color and 0xff) * factor).toInt()

private fun quantize(color: Int, levels: Float): Int {
    fun channel(c: Int) = ((c / 255f * levels).roundToInt() / levels * 255f).roundToInt().coerceIn(0, 255)
    return (channel(color ushr 16 and 0xff) shl 16) or (channel(color ushr 8 and 0xff) shl 8) or channel(color and 0xff)
}

/** Mean colour of the inclusive box, edges clamped to the image. */
private fun average(left: Int, top: Int, right: Int, bottom: Int, at: (Int, Int) -> Int): Int {
    var r = 0L; var g = 0L; var b = 0L; var n = 0
    for (y in top..bottom) for (x in left..right) {
        val c = at(x, y); r += c ushr 16 and 0xff; g += c ushr 8 and 0xff; b += c and 0xff; n++
    }
    return ((r / n).toInt() shl 16) or ((g / n).toInt() shl 8) or (b / n).toInt()
}

/** The mean of whichever of the four corner boxes around (x, y) has the least luminance variance. */
private fun kuwahara(x: Int, y: Int, radius: Int, at: (Int, Int) -> Int): Int {
    var best = 0
    var bestVariance = Float.MAX_VALUE
    for ((sx, sy) in listOf(-1 to -1, 1 to -1, -1 to 1, 1 to 1)) {
        val left = min(x, x + sx * radius); val top = min(y, y + sy * radius)
        val right = max(x, x + sx * radius); val bottom = max(y, y + sy * radius)
        var sum = 0f; var squares = 0f; var n = 0
        for (j in top..bottom) for (i in left..right) { val l = luma(at(i, j)); sum += l; squares += l * l; n++ }
        val variance = squares / n - (sum / n) * (sum / n)
        if (variance < bestVariance) { bestVariance = variance; best = average(left, top, right, bottom, at) }
    }
    return best
}
