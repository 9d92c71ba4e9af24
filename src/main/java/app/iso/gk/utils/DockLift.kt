/*
 * Clamps a requested lift to between 0 and the height left after bottom, dockHeight and top;
 * infinite or NaN requests become 0.
 */
package app.iso.gk.utils

internal object DockLift {
    fun clamp(
        requested: Float,
        height: Int,
        bottom: Int,
        dockHeight: Int,
        top: Int,
    ): Int {
        val safe = requested.takeIf { kotlin.math.abs(it) <= Float.MAX_VALUE } ?: 0f
        return safe.coerceIn(
            0f,
            (height - bottom - dockHeight - top).coerceAtLeast(0).toFloat(),
        ).toInt()
    }
}
