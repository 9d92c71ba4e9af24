package app.iso.gk.utils

import android.graphics.Color
import android.graphics.drawable.GradientDrawable

object ColorUtil {
    /** The swatch of the custom colour picker: a sweep through the hue circle. */
    fun getRainbowGradient(): GradientDrawable = GradientDrawable().apply {
        gradientType = GradientDrawable.SWEEP_GRADIENT
        shape = GradientDrawable.OVAL
        colors = intArrayOf(Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED)
    }
}
