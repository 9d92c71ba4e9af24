/*
 * Maps a FilterType and one slider value to a Glide Transformation<Bitmap>, feeding that same
 * value into different parameters for each filter. Most branches use ready-made GPU
 * transformations; the rest wrap a GPUImage filter in GPUFilterTransformation. Any type not
 * matched gets a plain GPUImageFilter.
 */
package app.iso.gk.utils

import android.graphics.Bitmap
import android.graphics.PointF
import com.bumptech.glide.load.Transformation
import jp.co.cyberagent.android.gpuimage.filter.GPUImageCrosshatchFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFalseColorFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHalftoneFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHueFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageKuwaharaFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLuminanceThresholdFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter
import jp.wasabeef.glide.transformations.BlurTransformation
import jp.wasabeef.glide.transformations.gpu.BrightnessFilterTransformation
import jp.wasabeef.glide.transformations.gpu.ContrastFilterTransformation
import jp.wasabeef.glide.transformations.gpu.GPUFilterTransformation
import jp.wasabeef.glide.transformations.gpu.PixelationFilterTransformation
import jp.wasabeef.glide.transformations.gpu.SepiaFilterTransformation
import jp.wasabeef.glide.transformations.gpu.SwirlFilterTransformation
import jp.wasabeef.glide.transformations.gpu.ToonFilterTransformation
import jp.wasabeef.glide.transformations.gpu.VignetteFilterTransformation

object PhotoEdit {
    fun getTransformation(value: Float, filterType: FilterType): Transformation<Bitmap> {
        return when (filterType) {
            FilterType.CONTRAST -> ContrastFilterTransformation(value)
            FilterType.BRIGHTNESS -> BrightnessFilterTransformation(value)
            // The radius is truncated to an integer, so 2.9 blurs with radius 2.
            FilterType.BLUR -> BlurTransformation(value.toInt())
            // A black vignette centred on the image, fading from value - 0.75 to value. A value of
            // 1 gives a start of 0.25 and an end of 1.
            FilterType.VIGNETTE -> VignetteFilterTransformation(PointF(0.5f, 0.5f), floatArrayOf(0.0f, 0.0f, 0.0f), value - .75f, value)
            FilterType.PIXELATION -> PixelationFilterTransformation(value)
            FilterType.SEPIA -> SepiaFilterTransformation(value)
            // The edge threshold is fixed at 0.2; the value sets the quantization levels.
            FilterType.TOON -> ToonFilterTransformation(.2f, value)
            // The radius is the value and the angle is half of it, around the centre.
            FilterType.SWIRL -> SwirlFilterTransformation(value, value * .5f, PointF(0.5f, 0.5f))
            FilterType.GAMMA -> GPUFilterTransformation(GPUImageGammaFilter(value))
            FilterType.SATURATION -> GPUFilterTransformation(GPUImageSaturationFilter(value))
            FilterType.LUMINANCE -> GPUFilterTransformation(GPUImageLuminanceThresholdFilter(value))
            FilterType.HUE -> GPUFilterTransformation(GPUImageHueFilter(value))
            // The value is the hatch spacing, with a fixed 0.003 line width.
            FilterType.CROSSHATCH -> GPUFilterTransformation(GPUImageCrosshatchFilter(value, .003f))
            // A two-tone map from a blue of value / 2 to a red of value. A value of 1 gives (0, 0,
            // 0.5) and (1, 0, 0).
            FilterType.FALSE_COLOR -> GPUFilterTransformation(GPUImageFalseColorFilter(0.0f, 0.0f, value / 2, value, 0.0f, 0.0f))
            FilterType.HALFTONE -> GPUFilterTransformation(GPUImageHalftoneFilter(value))
            // The radius is truncated as for blur, so 3.7 becomes 3.
            FilterType.KUWAHARA -> GPUFilterTransformation(GPUImageKuwaharaFilter(value.toInt()))
            // The value is the temperature, with the tint fixed at 0.
            FilterType.WHITE_BALANCE -> GPUFilterTransformation(GPUImageWhiteBalanceFilter(value, 0.0f))
            else -> GPUFilterTransformation(GPUImageFilter())
        }
    }
}
