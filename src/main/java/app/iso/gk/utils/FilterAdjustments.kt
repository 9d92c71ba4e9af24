/*
 * Holds the slider range for each editor filter type and the colour rule for tint overlays. Types
 * not listed in control get null.
 */
package app.iso.gk.utils

import app.obvoto.shared.screens.EditorFilterRange

object FilterAdjustments {
    /**
     * Its top byte is the same 0x50 that tint forces, so it equals what tint returns for opaque
     * red.
     */
    const val DEFAULT_TINT = 0x50FF0000

    /**
     * In every row the fourth value lies within the first two; for example, contrast's 2 sits
     * between 0.25 and 4.
     */
    fun control(type: FilterType): EditorFilterRange? = when (type) {
        FilterType.CONTRAST -> EditorFilterRange(0.25f, 4f, 0.25f, 2f)
        FilterType.BRIGHTNESS -> EditorFilterRange(-0.5f, 0.5f, 0.05f, 0.3f)
        FilterType.BLUR -> EditorFilterRange(5f, 25f, 1f, 10f)
        FilterType.VIGNETTE -> EditorFilterRange(0.5f, 1f, 0.05f, 0.75f)
        FilterType.PIXELATION -> EditorFilterRange(1f, 30f, 1f, 15f)
        FilterType.SEPIA -> EditorFilterRange(0.5f, 5f, 0.25f, 2.5f)
        FilterType.TOON -> EditorFilterRange(1f, 30f, 1f, 15f)
        FilterType.SWIRL -> EditorFilterRange(0.1f, 1f, 0.05f, 0.35f)
        FilterType.GAMMA -> EditorFilterRange(0.1f, 3f, 0.1f, 0.3f)
        FilterType.SATURATION -> EditorFilterRange(0f, 2f, 0.1f, 2f)
        FilterType.LUMINANCE -> EditorFilterRange(0.2f, 0.6f, 0.05f, 0.4f)
        FilterType.HUE -> EditorFilterRange(10f, 100f, 5f, 55f)
        FilterType.CROSSHATCH -> EditorFilterRange(0.01f, 0.03f, 0.001f, 0.02f)
        FilterType.FALSE_COLOR -> EditorFilterRange(1f, 5f, 0.25f, 1f)
        FilterType.HALFTONE -> EditorFilterRange(0.01f, 0.03f, 0.001f, 0.03f)
        FilterType.KUWAHARA -> EditorFilterRange(1f, 15f, 1f, 3f)
        FilterType.WHITE_BALANCE -> EditorFilterRange(1_000f, 15_000f, 500f, 2_500f)
        else -> null
    }

    /**
     * Keeps the low 24 bits and replaces the top byte with 0x50, so 0xFF00FF00 becomes 0x5000FF00
     * and any input alpha is discarded.
     */
    fun tint(color: Int): Int = (color and 0x00FFFFFF) or 0x50000000
}
