package app.iso.gk.utils

import androidx.recyclerview.widget.GridLayoutManager

/**
 * Span layout for a grid made of several sections: rows are packed into groups of exactly
 * [columns] spans, and a new group starts when a row's span no longer fits or a group is full.
 *
 * @param columns column count, read lazily.
 * @param sections the current grid sections; read lazily and compared by identity.
 */
internal class CombinedGridSpanLookup(
    private val columns: () -> Int,
    private val sections: () -> List<List<GridAdPositions.Row>>,
) : GridLayoutManager.SpanSizeLookup() {

    private var previous: List<List<GridAdPositions.Row>> = emptyList()
    private var previousColumns = 0
    private var sizes = IntArray(0)
    private var indices = IntArray(0)
    private var groups = IntArray(0)

    private fun ensure() {
        val current = sections()
        // A zero or negative column count is treated as one column.
        val cols = columns().coerceAtLeast(1)
        // Sections are compared by identity, so the tables rebuild only when the column count
        // changes or a section list is replaced.
        if (cols == previousColumns && current.size == previous.size && current.indices.all { current[it] === previous[it] }) return
        previous = current
        previousColumns = cols
        val total = current.sumOf { it.size }
        sizes = IntArray(total)
        indices = IntArray(total)
        groups = IntArray(total)
        var position = 0
        var column = 0
        var group = 0
        for (section in current) {
            for (row in section) {
                // A row wider than the grid is clamped, so it fills a whole group.
                val span = row.span.coerceIn(1, cols)
                // Start a new group when the span doesn't fit in what is left of the current one.
                if (column + span > cols) {
                    group += 1
                    column = 0
                }
                sizes[position] = span
                indices[position] = column
                groups[position] = group
                position += 1
                column += span
                // A full group closes at once. With 3 columns and spans 2, 2, 1: indices 0, 0, 2
                // in groups 0, 1, 1.
                if (column == cols) {
                    group += 1
                    column = 0
                }
            }
        }
    }

    override fun getSpanSize(position: Int): Int {
        // Positions outside the tables fall back to span 1 at index 0 of group 0.
        ensure(); return sizes.getOrElse(position) { 1 }
    }
    override fun getSpanIndex(position: Int, spanCount: Int): Int {
        ensure(); return indices.getOrElse(position) { 0 }
    }
    override fun getSpanGroupIndex(position: Int, spanCount: Int): Int {
        ensure(); return groups.getOrElse(position) { 0 }
    }
}
