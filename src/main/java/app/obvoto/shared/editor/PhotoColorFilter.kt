package app.obvoto.shared.editor

import androidx.compose.ui.graphics.ColorMatrix
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

data class PhotoColorFilter(
    val preset: PhotoColorPreset = PhotoColorPreset.None,
    val amount: Float = preset.control?.initial ?: 0f,
    val tint: Int = 0x50FF0000,
) {
    private val value: Float
        get() = preset.control?.let {
            // NaN or infinite amounts fall back to the control's initial value; presets without a
            // control use 0.
            amount.takeIf(Float::isFinite)?.coerceIn(it.min, it.max) ?: it.initial
        } ?: 0f

    /** Returns null for presets that are not a plain color matrix. */
    fun matrix(): ColorMatrix? = when (preset) {
        PhotoColorPreset.None -> ColorMatrix()
        // Offsets are on the 0..255 scale, so value 0.1 adds 25.5 to each channel.
        PhotoColorPreset.Brightness -> diagonal(1f, value * 255f)
        // The offset keeps mid-gray fixed: 127.5 * value + 127.5 * (1 - value) = 127.5 for any
        // value.
        PhotoColorPreset.Contrast -> diagonal(value, 127.5f * (1f - value))
        PhotoColorPreset.Saturation -> saturation(value)
        PhotoColorPreset.Gray -> saturation(0f)
        PhotoColorPreset.Color -> tintMatrix()
        PhotoColorPreset.Invert -> diagonal(-1f, 255f)
        PhotoColorPreset.Sepia -> sepia(value)
        PhotoColorPreset.Hue -> hue(value)
        PhotoColorPreset.FalseColor -> falseColor(value)
        PhotoColorPreset.Gamma, PhotoColorPreset.Luminance, PhotoColorPreset.WhiteBalance,
        PhotoColorPreset.Blur, PhotoColorPreset.Vignette, PhotoColorPreset.Pixelation,
        PhotoColorPreset.Sketch, PhotoColorPreset.Toon, PhotoColorPreset.Swirl,
        PhotoColorPreset.Crosshatch, PhotoColorPreset.Sobel, PhotoColorPreset.Halftone,
        PhotoColorPreset.Kuwahara -> null
    }

    /** Per-pixel transform that keeps each pixel's alpha. */
    fun argbTransform(): (IntArray) -> Unit = matrix()?.let { matrix ->
        matrix::filterArgb
    } ?: when (preset) {
        PhotoColorPreset.Gamma -> {
            // Built once per transform; with value 2, input 128 maps to about 64.
            val table = IntArray(256) { index ->
                (index / 255f).pow(value).toChannel()
            };
            { pixels: IntArray ->
                for (index in pixels.indices) {
                    val color = pixels[index]
                    val red = table[color ushr 16 and 0xff]
                    val green = table[color ushr 8 and 0xff]
                    val blue = table[color and 0xff]
                    pixels[index] = color and 0xff000000.toInt() or
                        (red shl 16) or (green shl 8) or blue
                }
            }
        }
        PhotoColorPreset.Luminance -> {
            val threshold = 255f * value
            { pixels: IntArray ->
                for (index in pixels.indices) {
                    val color = pixels[index]
                    val red = color ushr 16 and 0xff
                    val green = color ushr 8 and 0xff
                    val blue = color and 0xff
                    val luminance = .2125f * red + .7154f * green + .0721f * blue
                    // Each pixel becomes pure white or black; value 0.5 puts the cut at 127.5.
                    pixels[index] = (if (luminance >= threshold) 0xffffff else 0) or
                        (color and 0xff000000.toInt())
                }
            }
        }
        PhotoColorPreset.WhiteBalance -> {
            // Offset from 5000 with a steeper slope below it: 4000 gives -0.4, 6500 gives 0.09.
            val temperature = (value - 5000f) * if (value < 5000f) 4e-4f else 6e-5f
            { pixels: IntArray ->
                for (index in pixels.indices) {
                    val color = pixels[index]
                    val rgb = whiteBalance(
                        (color ushr 16 and 0xff) / 255f,
                        (color ushr 8 and 0xff) / 255f,
                        (color and 0xff) / 255f,
                        temperature,
                    )
                    pixels[index] = rgb or (color and 0xff000000.toInt())
                }
            }
        }
        else -> error("Missing photo filter")
    }

    fun applyToImage(
        pixels: IntArray,
        width: Int,
        height: Int,
        checkCancelled: () -> Unit = {},
    ) {
        // Width times height is computed in Long so a large image cannot overflow Int and pass the
        // size check by accident.
        require(width > 0 && height > 0 && width.toLong() * height == pixels.size.toLong())
        // Only spatial presets receive checkCancelled; the per-pixel path always runs to
        // completion.
        if (preset.spatial) {
            applySpatialPhotoFilter(preset, value, pixels, width, height, checkCancelled)
        } else {
            argbTransform().invoke(pixels)
        }
    }

    /** Rotates the hue through YIQ space. */
    private fun hue(degrees: Float): ColorMatrix {
        val radians = -degrees * PI / 180.0
        val cosine = cos(radians).toFloat()
        val sine = sin(radians).toFloat()
        val red = floatArrayOf(.299f, .587f, .114f)
        val green = floatArrayOf(.595716f, -.274453f, -.321263f)
        val blue = floatArrayOf(.211456f, -.522591f, .31135f)
        val hueRed = floatArrayOf(.9563f, -.2721f, -1.107f)
        val hueGreen = floatArrayOf(.621f, -.6474f, 1.7046f)
        return ColorMatrix().also { matrix ->
            for (row in 0..2) for (column in 0..2) {
                // Only the 3x3 RGB block is written; the alpha row and offsets stay as in the
                // identity matrix.
                matrix.values[row * 5 + column] = red[column] + hueRed[row] * (green[column] * cosine - blue[column] * sine) +
                    hueGreen[row] * (green[column] * sine + blue[column] * cosine)
            }
        }
    }

    /**
     * Red carries scaled luminance, green is zeroed, and blue is amount * (255 - luminance) / 2,
     * so black at amount 1 becomes blue 127.5.
     */
    private fun falseColor(amount: Float) = ColorMatrix(
        floatArrayOf(
            .2125f * amount, .7154f * amount, .0721f * amount, 0f, 0f,
            0f, 0f, 0f, 0f, 0f,
            -.2125f * amount / 2f, -.7154f * amount / 2f, -.0721f * amount / 2f, 0f,
            amount * 255f / 2f,
            0f, 0f, 0f, 1f, 0f,
        ),
    )

    private fun tintMatrix(): ColorMatrix {
        // The tint's alpha sets the blend strength: the default 0x50 gives about 0.31, pulling
        // each channel 31% toward the tint color.
        val strength = (tint ushr 24) / 255f
        val inverse = 1f - strength
        return ColorMatrix(
            floatArrayOf(
                inverse, 0f, 0f, 0f, strength * (tint ushr 16 and 0xff),
                0f, inverse, 0f, 0f, strength * (tint ushr 8 and 0xff),
                0f, 0f, inverse, 0f, strength * (tint and 0xff),
                0f, 0f, 0f, 1f, 0f,
            ),
        )
    }

    /**
     * Amount 0 sets every channel to the weighted luminance, and 1 leaves the image unchanged.
     */
    private fun saturation(amount: Float) = ColorMatrix(
        floatArrayOf(
            .2125f * (1f - amount) + amount, .7154f * (1f - amount), .0721f * (1f - amount), 0f, 0f,
            .2125f * (1f - amount), .7154f * (1f - amount) + amount, .0721f * (1f - amount), 0f, 0f,
            .2125f * (1f - amount), .7154f * (1f - amount), .0721f * (1f - amount) + amount, 0f, 0f,
            0f, 0f, 0f, 1f, 0f,
        ),
    )

    private fun diagonal(scale: Float, offset: Float) = ColorMatrix(
        floatArrayOf(
            scale, 0f, 0f, 0f, offset,
            0f, scale, 0f, 0f, offset,
            0f, 0f, scale, 0f, offset,
            0f, 0f, 0f, 1f, 0f,
        ),
    )

    private fun sepia(intensity: Float) = ColorMatrix(
        floatArrayOf(
            .3588f * intensity + (1f - intensity), .7044f * intensity, .1368f * intensity, 0f, 0f,
            .299f * intensity, .587f * intensity + (1f - intensity), .114f * intensity, 0f, 0f,
            .2392f * intensity, .4696f * intensity, (1f - intensity) + intensity * .0912f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f,
        ),
    )
}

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
