/*
 * Links each editor colour preset to a display label and a `FilterType` from the filter utilities,
 * and marks the filters that work on neighbouring pixels rather than one pixel at a time. The
 * preset's slider settings come from `FilterAdjustments`, and `initialFilter` turns a preset into
 * its starting `PhotoColorFilter`.
 */
package app.obvoto.shared.editor

import app.iso.gk.utils.FilterAdjustments
import app.iso.gk.utils.FilterType

enum class PhotoColorPreset(
    val label: String,
    internal val filterType: FilterType,
    val spatial: Boolean = false,
) {
    None("None", FilterType.NONE),
    Brightness("Brightness", FilterType.BRIGHTNESS),
    Contrast("Contrast", FilterType.CONTRAST),
    Saturation("Saturation", FilterType.SATURATION),
    Hue("Hue", FilterType.HUE),
    WhiteBalance("White balance", FilterType.WHITE_BALANCE),
    Gamma("Gamma", FilterType.GAMMA),
    Blur("Blur", FilterType.BLUR, spatial = true),
    Gray("Gray", FilterType.GRAY),
    Color("Color", FilterType.COLOR),
    FalseColor("False color", FilterType.FALSE_COLOR),
    Vignette("Vignette", FilterType.VIGNETTE, spatial = true),
    Invert("Invert", FilterType.INVERT),
    Pixelation("Pixel", FilterType.PIXELATION, spatial = true),
    Sepia("Sepia", FilterType.SEPIA),
    Sketch("Sketch", FilterType.SKETCH, spatial = true),
    Toon("Toon", FilterType.TOON, spatial = true),
    Swirl("Swirl", FilterType.SWIRL, spatial = true),
    Luminance("Luminance", FilterType.LUMINANCE),
    Crosshatch("Crosshatch", FilterType.CROSSHATCH, spatial = true),
    Sobel("Sobe", FilterType.SOBE, spatial = true),
    Halftone("Halftone", FilterType.HALFTONE, spatial = true),
    Kuwahara("Kuwahara", FilterType.KUWAHARA, spatial = true);

    /**
     * Looked up again on every access, not cached; it may be null for a filter type that has no
     * adjustable control.
     */
    internal val control get() = FilterAdjustments.control(filterType)

    /**
     * With no control, the filter starts with amount 0f.
     */
    internal fun initialFilter() = PhotoColorFilter(this, control?.initial ?: 0f)
}
