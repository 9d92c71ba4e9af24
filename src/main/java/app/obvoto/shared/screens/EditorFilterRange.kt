package app.obvoto.shared.screens

import kotlin.math.roundToInt

/**
 * A filter's adjustable range. The slider runs over 0..intervals in whole steps; position and value
 * convert between a slider position and a filter value.
 */
data class EditorFilterRange(val min: Float, val max: Float, val step: Float, val initial: Float) {
    val intervals: Int get() = ((max - min) / step).roundToInt().coerceAtLeast(0)

    fun position(value: Float): Float = ((value.coerceIn(min, max) - min) / step).coerceIn(0f, intervals.toFloat())

    fun value(position: Float): Float = (min + position.roundToInt().coerceIn(0, intervals) * step).coerceIn(min, max)
}
