package app.iso.gk.ui.viewer

import app.iso.gk.utils.GridAdPositions

/** Flat-list rows of images and ads laid out in a single column. */
class SongSheetAdRows {
    var rows: List<GridAdPositions.Row> = emptyList()
        private set

    fun rebuild(count: Int, enabled: Boolean, omitted: Set<Int> = emptySet()) {
        val grid = GridAdPositions()
        grid.rebuildTracks(count, columns = 1, enabled = enabled, omitted = omitted)
        rows = grid.rows
    }

    /** -1 means this row is an ad or the position is out of range. */
    fun source(position: Int): Int = rows.getOrNull(position)?.source ?: -1

    /** Move an image row; the image sources are then renumbered in list order. */
    fun move(from: Int, to: Int): Boolean {
        // Ad rows and out-of-range positions both give -1, so neither can be moved or be a target.
        if (source(from) < 0 || source(to) < 0) return false
        val moved = rows.toMutableList()
        val item = moved.removeAt(from)
        moved.add(to, item)
        // Ad rows keep their negative source, and images are renumbered in list order. For
        // example, moving row 3 to 0 in [0, ad, 1, 2] gives [0, 1, ad, 2].
        var nextImage = 0
        rows = moved.map { row ->
            if (row.source < 0) row else row.copy(source = nextImage++)
        }
        return true
    }
}
