package app.obvoto.shared.gestures

import app.iso.gk.utils.LibraryViewType

/**
 * The pure decision behind album-browse zoom. [LibraryViewType.LIST] is the position below one
 * grid column.
 */
object BrowseColumnTransition {

    fun next(
        layout: LibraryViewType,
        columns: Int,
        step: Int,
        max: Int = 8,
        minGrid: Int = 1,
    ): Change? = adjust(layout, columns, step.coerceIn(-1, 1), max, minGrid)

    /** Applies any integer [step]; pinch may pass through several positions in one gesture.
     *  [lineOrigin] is the layout a positive step from the list enters, at [minGrid] columns;
     *  a list origin enters the grid instead. */
    fun adjust(
        layout: LibraryViewType,
        columns: Int,
        step: Int,
        max: Int = 8,
        minGrid: Int = 1,
        lineOrigin: LibraryViewType = LibraryViewType.GRID,
    ): Change? {
        if (step == 0) return null
        if (layout == LibraryViewType.LIST) {
            // A LIST origin falls back to GRID, so a positive step always leaves the list.
            val entered = lineOrigin.takeUnless { it == LibraryViewType.LIST } ?: LibraryViewType.GRID
            return if (step > 0) Change(entered, minGrid) else null
        }
        // Any negative step at or below minGrid goes to the list, whatever its size.
        if (columns <= minGrid && step < 0) return Change(LibraryViewType.LIST, 1)
        // Long arithmetic keeps extreme steps from overflowing; 7 + 3 with max 8 gives 8.
        val next = (columns.toLong() + step).coerceIn(minGrid.toLong(), max.toLong()).toInt()
        // Null when clamping leaves the count unchanged, as at max.
        return if (next == columns) null else Change(layout, next)
    }

    fun visibleColumns(layout: LibraryViewType, saved: Int, maximum: Int): Int = when (layout) {
        LibraryViewType.LIST -> 1
        else -> saved.coerceAtMost(maximum)
    }

    data class Change(val layout: LibraryViewType, val columns: Int)
}
