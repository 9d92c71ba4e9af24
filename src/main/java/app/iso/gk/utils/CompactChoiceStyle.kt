package app.iso.gk.utils

import android.graphics.Typeface
import android.os.Build
import android.view.View
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip

/**
 * Compact styling shared by choice chips and buttons.
 */
object CompactChoiceStyle {

    // Base spacing unit, in dp.
    const val GAP_DP = 8

    /** The gap in pixels for [view]'s display density. */
    fun gap(view: View): Int = (GAP_DP * view.resources.displayMetrics.density).toInt()

    /**
     * Compact typography: medium weight (where the platform supports weights), 14sp text on a
     * 20sp line, no font padding. The line height is applied through [TextViewCompat.setLineHeight].
     */
    fun typography(view: TextView) {
        view.textSize = 14f
        view.typeface = if (Build.VERSION.SDK_INT >= 28) {
            // The weight overload needs API 28; 500 is medium weight.
            Typeface.create(view.typeface, 500, false)
        } else {
            // Older platforms only get normal style, not medium.
            Typeface.create(view.typeface, Typeface.NORMAL)
        }
        view.includeFontPadding = false
        // Letter spacing is in ems, here about 0.0071.
        view.letterSpacing = 0.005f / 0.7f
        // Pixels derived from sp, so the line height follows the user's font scale.
        TextViewCompat.setLineHeight(view, (20 * view.resources.displayMetrics.scaledDensity).toInt())
    }

    fun chip(view: Chip) {
        typography(view)
        val density = view.resources.displayMetrics.density
        val padding = GAP_DP * density
        view.chipStartPadding = padding
        view.chipEndPadding = padding
        view.textStartPadding = padding
        view.textEndPadding = padding
        // Clear the view's own minimum heights so only the chip's minimum height applies.
        view.minHeight = 0
        view.minimumHeight = 0
        // The larger of 32dp and the 20sp line plus 12dp. At density 2 and font scale 1: max(64,
        // 40 + 24) = 64px. Larger fonts grow it.
        view.chipMinHeight = maxOf(32 * density, 20 * view.resources.displayMetrics.scaledDensity + 12 * density)
        // Keep a 48dp touch target around the smaller visual chip.
        view.ensureAccessibleTouchTarget((48 * density).toInt())
        view.shapeAppearanceModel = view.shapeAppearanceModel.toBuilder().setAllCornerSizes(padding).build()
        view.setChipStrokeWidth(density)
    }

    fun button(view: MaterialButton) {
        typography(view)
        val density = view.resources.displayMetrics.density
        view.isAllCaps = false
        val shapeInset = (GAP_DP * density).toInt()
        view.cornerRadius = shapeInset
        // The vertical insets match the corner radius, both one gap.
        view.insetTop = shapeInset
        view.insetBottom = shapeInset
        val minimumTarget = 48 * density
        // At density 2 and font scale 1: max(96, 40 + 32) = 96px. The 48dp floor wins until the
        // font scale grows.
        val compactHeight = maxOf(minimumTarget, 20 * view.resources.displayMetrics.scaledDensity + 16 * density)
        view.minHeight = compactHeight.toInt()
        view.minimumHeight = compactHeight.toInt()
        view.minWidth = minimumTarget.toInt()
        view.minimumWidth = minimumTarget.toInt()
        val padding = 16 * density
        // Horizontal padding only; the vertical size comes from the insets and minimum height.
        view.setPaddingRelative(padding.toInt(), 0, padding.toInt(), 0)
        view.iconPadding = shapeInset
    }
}
