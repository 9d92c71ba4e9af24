package app.iso.gk.utils

/**
 * The photo and video filters the editors offer.
 */
enum class FilterType {
    NONE, COLOR, CONTRAST, BRIGHTNESS, BLUR, VIGNETTE, PIXELATION, SEPIA, TOON, SWIRL, GAMMA,
    SATURATION, LUMINANCE, HUE, CROSSHATCH, FALSE_COLOR, HALFTONE, KUWAHARA, WHITE_BALANCE, SOBE,
    SKETCH, INVERT, GRAY,
}
