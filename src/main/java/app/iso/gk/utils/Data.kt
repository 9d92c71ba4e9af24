/*
 * Holds the editor's fixed choice lists: the colour palette, sticker drawable ids, and filter
 * presets. Each preset pairs a Glide transformation with a display name and a FilterType. Every
 * property is a getter that builds a new ArrayList on each read, so a caller can change its list
 * without affecting other callers. The filter getter also creates new transformation instances on
 * every read.
 */
package app.iso.gk.utils

import android.graphics.PointF

import app.iso.gk.R
import app.iso.gk.model.Filter

import jp.co.cyberagent.android.gpuimage.filter.GPUImageCrosshatchFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageDirectionalSobelEdgeDetectionFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFalseColorFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHalftoneFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHueFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageKuwaharaFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLuminanceThresholdFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter
import jp.wasabeef.glide.transformations.BlurTransformation
import jp.wasabeef.glide.transformations.ColorFilterTransformation
import jp.wasabeef.glide.transformations.GrayscaleTransformation
import jp.wasabeef.glide.transformations.gpu.BrightnessFilterTransformation
import jp.wasabeef.glide.transformations.gpu.ContrastFilterTransformation
import jp.wasabeef.glide.transformations.gpu.GPUFilterTransformation
import jp.wasabeef.glide.transformations.gpu.InvertFilterTransformation
import jp.wasabeef.glide.transformations.gpu.PixelationFilterTransformation
import jp.wasabeef.glide.transformations.gpu.SepiaFilterTransformation
import jp.wasabeef.glide.transformations.gpu.SketchFilterTransformation
import jp.wasabeef.glide.transformations.gpu.SwirlFilterTransformation
import jp.wasabeef.glide.transformations.gpu.ToonFilterTransformation
import jp.wasabeef.glide.transformations.gpu.VignetteFilterTransformation

/**
 * Members are read-only getters with no state stored between calls.
 */
object Data {
    /**
     * Copies EditorColorPalette.defaults into a new list, so changes to the returned list never
     * reach the shared defaults.
     */
    val colors: ArrayList<Int>
        get() = ArrayList(EditorColorPalette.defaults)

    /**
     * Thirty-four ids, sticker_0 to sticker_33, in numeric order, so an index in this list equals
     * the number in the resource name. Adding a sticker means adding both the drawable and a line
     * here.
     */
    val stickers: ArrayList<Int>
        get() = arrayListOf(
            R.drawable.sticker_0,
            R.drawable.sticker_1,
            R.drawable.sticker_2,
            R.drawable.sticker_3,
            R.drawable.sticker_4,
            R.drawable.sticker_5,
            R.drawable.sticker_6,
            R.drawable.sticker_7,
            R.drawable.sticker_8,
            R.drawable.sticker_9,
            R.drawable.sticker_10,
            R.drawable.sticker_11,
            R.drawable.sticker_12,
            R.drawable.sticker_13,
            R.drawable.sticker_14,
            R.drawable.sticker_15,
            R.drawable.sticker_16,
            R.drawable.sticker_17,
            R.drawable.sticker_18,
            R.drawable.sticker_19,
            R.drawable.sticker_20,
            R.drawable.sticker_21,
            R.drawable.sticker_22,
            R.drawable.sticker_23,
            R.drawable.sticker_24,
            R.drawable.sticker_25,
            R.drawable.sticker_26,
            R.drawable.sticker_27,
            R.drawable.sticker_28,
            R.drawable.sticker_29,
            R.drawable.sticker_30,
            R.drawable.sticker_31,
            R.drawable.sticker_32,
            R.drawable.sticker_33,
        )

    /**
     * Twenty-three presets, and the first one, FilterType.NONE, carries null instead of a
     * transformation, so code that applies a Filter must allow for that. Presets built with
     * GPUFilterTransformation wrap a raw GPUImage filter that has no dedicated Glide
     * transformation. The others use that library's own transformation classes. Constructor
     * arguments fix each preset's strength, and no value here can be changed after creation.
     */
    val filters: ArrayList<Filter>
        get() = arrayListOf(
            Filter(null, "None", FilterType.NONE),
            Filter(BrightnessFilterTransformation(0.3f), "Brightness", FilterType.BRIGHTNESS),
            Filter(ContrastFilterTransformation(2.0f), "Contrast", FilterType.CONTRAST),
            Filter(GPUFilterTransformation(GPUImageSaturationFilter(2.0f)), "Saturation", FilterType.SATURATION),
            Filter(GPUFilterTransformation(GPUImageHueFilter(55f)), "Hue", FilterType.HUE),
            Filter(GPUFilterTransformation(GPUImageWhiteBalanceFilter(2500f, 0.0f)), "White balance", FilterType.WHITE_BALANCE),
            Filter(GPUFilterTransformation(GPUImageGammaFilter(0.3f)), "Gamma", FilterType.GAMMA),
            Filter(BlurTransformation(10, 3), "Blur", FilterType.BLUR),
            Filter(GrayscaleTransformation(), "Gray", FilterType.GRAY),
            Filter(ColorFilterTransformation(0x50ff0000), "Color", FilterType.COLOR),
            Filter(GPUFilterTransformation(GPUImageFalseColorFilter()), "False color", FilterType.FALSE_COLOR),
            Filter(VignetteFilterTransformation(), "Vignette", FilterType.VIGNETTE),
            Filter(InvertFilterTransformation(), "Invert", FilterType.INVERT),
            Filter(PixelationFilterTransformation(15f), "Pixel", FilterType.PIXELATION),
            Filter(SepiaFilterTransformation(2.5f), "Sepia", FilterType.SEPIA),
            Filter(SketchFilterTransformation(), "Sketch", FilterType.SKETCH),
            Filter(ToonFilterTransformation(0.2f, 15f), "Toon", FilterType.TOON),
            Filter(SwirlFilterTransformation(0.35f, 0.175f, PointF(0.5f, 0.5f)), "Swirl", FilterType.SWIRL),
            Filter(GPUFilterTransformation(GPUImageLuminanceThresholdFilter(0.4f)), "Luminance", FilterType.LUMINANCE),
            Filter(GPUFilterTransformation(GPUImageCrosshatchFilter(0.02f, 0.003f)), "Crosshatch", FilterType.CROSSHATCH),
            Filter(GPUFilterTransformation(GPUImageDirectionalSobelEdgeDetectionFilter()), "Sobe", FilterType.SOBE),
            Filter(GPUFilterTransformation(GPUImageHalftoneFilter(0.03f)), "Halftone", FilterType.HALFTONE),
            Filter(GPUFilterTransformation(GPUImageKuwaharaFilter(3)), "Kuwahara", FilterType.KUWAHARA)
        )
}
