/*
 * Grid sizing for duplicate cards, where each page position is one row holding up to `columns`
 * items.
 */
package app.iso.gk.utils

import kotlin.ranges.IntRange

internal object DuplicateCardLayout {
    /**
     * For example, 900dp gives 900/220 = 4 columns.
     */
    fun columns(widthDp: Int): Int =
        if (widthDp < 600) 2 else (widthDp / 220).coerceIn(2, 5)

    fun pageCount(items: Int, columns: Int): Int =
        (items + columns - 1) / columns

    fun page(items: Int, columns: Int, position: Int): IntRange {
        val start = position * columns
        return start until minOf(start + columns, items)
    }
}
