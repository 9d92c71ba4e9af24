/*
 * Splits a width-by-height pixel area into a single cell, two side-by-side cells or a two-by-two
 * grid, with cells separated by a gap and filled row by row.
 */
package app.obvoto.shared.controls

import kotlin.math.min

class AlbumCoverGeometry(
    count: Int,
    private val width: Int,
    private val height: Int,
    gap: Int,
) {
    /**
     * One cover fills the whole area, two sit side by side, and three or four share a two-by-two
     * grid.
     */
    private val columns = if (count > 1) 2 else 1
    private val rows = if (count <= 2) 1 else 2
    /**
     * The gap is clamped so it can never exceed the shorter side.
     */
    private val space = gap.coerceIn(0, min(width, height))
    /**
     * Example: width 101, gap 10 and two columns give cellWidth 45, so slot 1 starts at x 55 and
     * is 46 wide.
     */
    private val cellWidth = ((width - space * (columns - 1)) / columns).coerceAtLeast(0)
    private val cellHeight = ((height - space * (rows - 1)) / rows).coerceAtLeast(0)

    fun slot(index: Int): AlbumCoverSlot {
        val column = index % columns
        val row = index / columns
        val x = (cellWidth + space) * column
        val y = (cellHeight + space) * row
        // The last column and row take up whatever space is left after integer division.
        val slotWidth = if (column == columns - 1) width - x else cellWidth
        val slotHeight = if (row == rows - 1) height - y else cellHeight

        return AlbumCoverSlot(x = x, y = y, width = slotWidth, height = slotHeight)
    }
}

data class AlbumCoverSlot(val x: Int, val y: Int, val width: Int, val height: Int)
