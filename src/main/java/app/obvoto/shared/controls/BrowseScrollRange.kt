/*
 * Converts between a list position (item index plus pixel offset) and a scrollbar fraction,
 * treating the list as rows of itemsPerRow items that start at index origin. fraction reads a
 * position, and target maps a fraction back to one.
 */
package app.obvoto.shared.controls

import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

class BrowseScrollRange(
    private val itemCount: Int,
    private val scrollableRows: Float,
    private val itemsPerRow: Int = 1,
    private val rowPixels: Int = 0,
    private val origin: Int = 0,
) {
    /** Maps a list position to a scrollbar fraction in 0..1. */
    fun fraction(index: Int, offset: Int, canGoBack: Boolean, canGoForward: Boolean): Float {
        // The ends come from whether the list can scroll, not from the index, so a list at its
        // start always reads 0.
        if (!canGoBack) return 0f
        if (!canGoForward) return 1f
        // Example: origin 0, itemsPerRow 3, index 7 gives row 7 / 3 = 2.
        val row = (index - origin).coerceIn(0, (itemCount - 1).coerceAtLeast(0)) / itemsPerRow
        val partialRow = if (rowPixels > 0) offset.toFloat() / rowPixels else 0f
        // Example: row 2, offset 50, rowPixels 100 and scrollableRows 10 give 2.5 / 10 = 0.25;
        // scrollableRows is floored at 1 to avoid dividing by zero.
        return scrollProgress((row + partialRow) / scrollableRows.coerceAtLeast(1f))
    }

    /** Maps a scrollbar fraction back to an item index and pixel offset. */
    fun target(value: Float): BrowseScrollTarget? {
        // An empty list has no target.
        if (itemCount <= 0) return null
        val proportion = scrollProgress(value)
        if (proportion == 0f) return BrowseScrollTarget(origin, 0)
        // A full fraction maps to the last item itself, not to the start of the last row.
        if (proportion == 1f) return BrowseScrollTarget(origin + itemCount - 1, 0)
        val row = proportion * scrollableRows
        val baseRow = row.toInt()
        // Example: fraction 0.25 with 10 scrollable rows gives row 2.5, so with 3 items per row
        // the index is 6 and the offset is half of rowPixels.
        val rowAlignedIndex = (baseRow * itemsPerRow).coerceIn(0, itemCount - 1)
        return BrowseScrollTarget(
            index = origin + rowAlignedIndex,
            offset = if (proportion in 0.00001f..0.99999f) ((row - baseRow) * rowPixels).roundToInt() else 0,
        )
    }

    companion object {
        /**
         * With one item per row and rowPixels 0, offsets are always 0; for example, total 50 and
         * visible 10 give 40 scrollable rows.
         */
        fun estimatedItems(total: Int, visible: Int): BrowseScrollRange =
            BrowseScrollRange(
                itemCount = total,
                scrollableRows = (total - visible).coerceAtLeast(0).toFloat(),
            )
    }
}

/** First visible item and its pixel offset for a scroll position. */
data class BrowseScrollTarget(val index: Int, val offset: Int)
