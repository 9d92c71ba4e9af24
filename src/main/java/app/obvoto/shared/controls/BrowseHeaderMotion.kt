/*
 * Tracks a collapsing header, where range is a measured height and offset is how much of it is
 * hidden, kept within 0..range. measure sets the range, consume moves the offset, and settleTarget
 * picks the end to snap to.
 */
package app.obvoto.shared.controls

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

@Stable
class BrowseHeaderMotion {
    var offset by mutableFloatStateOf(0f)
        private set
    var range by mutableFloatStateOf(0f)
        private set

    val fraction: Float
        get() = browseHeaderFraction(offset, range)

    val collapsed: Boolean
        get() = isBrowseHeaderCollapsed(offset, range)

    fun measure(height: Int) {
        range = height.coerceAtLeast(0).toFloat()
        // Re-clamps so a smaller range cannot leave the offset past its end.
        offset = offset.coerceIn(0f, range)
    }

    fun reset() {
        offset = 0f
    }

    fun consume(delta: Float): Float {
        if (!delta.isFinite()) return 0f
        val previous = offset
        offset = (offset + delta).coerceIn(0f, range)
        // Returns only the applied change. For example, with offset 90, range 100 and delta 30,
        // the result is 10.
        return offset - previous
    }

    val settleTarget: Float?
        get() = when {
            // A fully shown or fully hidden header needs no snap. Otherwise it goes to the nearer
            // end: with range 100, an offset of 60 goes to 100 and 50 goes to 0.
            offset <= 0f || offset >= range -> null
            offset > range / 2f -> range
            else -> 0f
        }
}
