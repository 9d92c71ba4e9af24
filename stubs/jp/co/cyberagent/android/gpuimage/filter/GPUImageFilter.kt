// Stand-in for GPUImage's filters (jp.co.cyberagent.android:gpuimage, an OpenGL ES renderer that
// cannot run on the JVM): the filters and setters that the app and glide-transformations call.
// Brightness, contrast, saturation, invert and sepia give their colour matrix; the others keep
// their settings and change nothing.
package jp.co.cyberagent.android.gpuimage.filter

import android.graphics.ColorMatrix
import android.graphics.PointF

open class GPUImageFilter {
    /** The filter as a colour matrix, where it is one. */
    internal open fun colorMatrix(): ColorMatrix? = null
}

class GPUImageBrightnessFilter(var brightness: Float = 0f) : GPUImageFilter() {
    override fun colorMatrix() = (brightness * 255).let { b ->
        ColorMatrix(floatArrayOf(1f, 0f, 0f, 0f, b, 0f, 1f, 0f, 0f, b, 0f, 0f, 1f, 0f, b, 0f, 0f, 0f, 1f, 0f))
    }
}

class GPUImageContrastFilter(var contrast: Float = 1.2f) : GPUImageFilter() {
    override fun colorMatrix() = (128 * (1 - contrast)).let { t ->
        ColorMatrix(floatArrayOf(contrast, 0f, 0f, 0f, t, 0f, contrast, 0f, 0f, t, 0f, 0f, contrast, 0f, t, 0f, 0f, 0f, 1f, 0f))
    }
}

class GPUImageSaturationFilter(var saturation: Float = 1f) : GPUImageFilter() {
    override fun colorMatrix() = ColorMatrix().apply { setSaturation(saturation) }
}

class GPUImageColorInvertFilter : GPUImageFilter() {
    override fun colorMatrix() =
        ColorMatrix(floatArrayOf(-1f, 0f, 0f, 0f, 255f, 0f, -1f, 0f, 0f, 255f, 0f, 0f, -1f, 0f, 255f, 0f, 0f, 0f, 1f, 0f))
}

/** Blends the image with its sepia tone by [intensity]. */
class GPUImageSepiaToneFilter(var intensity: Float = 1f) : GPUImageFilter() {
    override fun colorMatrix(): ColorMatrix {
        val sepia = floatArrayOf(0.393f, 0.769f, 0.189f, 0.349f, 0.686f, 0.168f, 0.272f, 0.534f, 0.131f)
        val m = FloatArray(20)
        for (row in 0..2) for (col in 0..2) {
            m[row * 5 + col] = intensity * sepia[row * 3 + col] + (1 - intensity) * (if (row == col) 1f else 0f)
        }
        m[18] = 1f
        return ColorMatrix(m)
    }
}

/**
 * In this stub, this filter and every filter below it keep their settings but leave the image
 * unchanged. GPUImage's shaders instead shift the hue, apply gamma or white balance, threshold,
 * sketch, pixelate, swirl, vignette and so on.
 */
class GPUImageHueFilter(var hue: Float = 90f) : GPUImageFilter()

class GPUImageGammaFilter(var gamma: Float = 1.2f) : GPUImageFilter()

class GPUImageWhiteBalanceFilter(var temperature: Float = 5000f, var tint: Float = 0f) : GPUImageFilter()

class GPUImageFalseColorFilter(
    var firstRed: Float = 0f, var firstGreen: Float = 0f, var firstBlue: Float = 0.5f,
    var secondRed: Float = 1f, var secondGreen: Float = 0f, var secondBlue: Float = 0f,
) : GPUImageFilter()

class GPUImageLuminanceThresholdFilter(var threshold: Float = 0.5f) : GPUImageFilter()

class GPUImageCrosshatchFilter(var crossHatchSpacing: Float = 0.03f, var lineWidth: Float = 0.003f) : GPUImageFilter()

class GPUImageHalftoneFilter(var fractionalWidthOfAPixel: Float = 0.01f) : GPUImageFilter()

class GPUImageKuwaharaFilter(var radius: Int = 3) : GPUImageFilter()

class GPUImageDirectionalSobelEdgeDetectionFilter : GPUImageFilter()

class GPUImageSketchFilter : GPUImageFilter()

class GPUImagePixelationFilter(var pixel: Float = 1f) : GPUImageFilter()

class GPUImageToonFilter(var threshold: Float = 0.2f, var quantizationLevels: Float = 10f) : GPUImageFilter()

class GPUImageSwirlFilter(
    var radius: Float = 0.5f, var angle: Float = 1f, var center: PointF = PointF(0.5f, 0.5f),
) : GPUImageFilter()

class GPUImageVignetteFilter(
    var vignetteCenter: PointF = PointF(0.5f, 0.5f), var vignetteColor: FloatArray = floatArrayOf(0f, 0f, 0f),
    var vignetteStart: Float = 0.3f, var vignetteEnd: Float = 0.75f,
) : GPUImageFilter()
