/*
 * Holds a colour as HSV components that converts back to a Color. from() turns RGB into HSV and
 * keeps priorHue for greys, where hue is undefined.
 */
package app.obvoto.shared.controls

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

internal data class WheelColor(val hue: Float, val saturation: Float, val brightness: Float) {
    fun rgb(): Color = Color(Color.hsv(hue, saturation, brightness).toArgb())

    companion object {
        fun from(color: Color, priorHue: Float = 220f): WheelColor {
            var priorHue = priorHue
            val maxChannel = maxOf(color.red, color.green, color.blue)
            val delta = maxChannel - minOf(color.red, color.green, color.blue)
            if (delta != 0f) {
                val hue =
                    when (maxChannel) {
                        // The +360 keeps negative results positive before the modulo. For example,
                        // red=1, green=0.5, blue=0 gives 0.5*60+360 = 390, and 390 % 360 = 30.
                        color.red -> ((color.green - color.blue) / delta) * 60f + 360f
                        color.green -> ((color.blue - color.red) / delta + 2f) * 60f + 360f
                        else -> ((color.red - color.green) / delta + 4f) * 60f + 360f
                    }
                priorHue = hue % 360f
            }
            // Saturation is delta/max. For black it is forced to 0 to avoid dividing by zero.
            return WheelColor(priorHue, if (maxChannel == 0f) 0f else delta / maxChannel, maxChannel)
        }
    }
}
