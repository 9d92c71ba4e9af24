/*
 * Groups a title's text, pixel size and optional font with a column count and two flags.
 */
package app.iso.gk.ui.mainnavigation

import android.graphics.Typeface

/**
 * As a data class, two instances are equal when all six values match.
 */
internal data class ExpandedMediaColumns(
    val title: String,
    val titleSizePx: Float,
    val titleFont: Typeface?,
    val columns: Int,
    val enabled: Boolean,
    val showStepper: Boolean
)
