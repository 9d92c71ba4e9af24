package app.obvoto.shared.screens

import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.ui.unit.Density

internal data class ProportionalGridCells(val count: Int) : GridCells {
    // Splits the available size into cells whose widths differ by at most one pixel.
    override fun Density.calculateCrossAxisCellSizes(
        availableSize: Int,
        spacing: Int
    ): List<Int> = List(count) { index ->
        val usable = availableSize.toLong() - spacing.toLong() * (count - 1)
        val start = index * usable / count
        // Long math avoids Int overflow. Cumulative boundaries make the widths sum to
        // the size left after the gaps: 10 over 3 gives 3, 3, 4.
        val end = (index + 1) * usable / count
        (end - start).toInt()
    }
}
