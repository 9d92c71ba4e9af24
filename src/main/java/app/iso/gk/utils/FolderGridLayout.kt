/*
 * Assigns each library item a row style and works out where ads go, measuring widths in a fixed
 * span unit shared by all rows. rowStyles chooses a Style for each item from its group, and
 * folderPositions passes those styles to GridAdPositions. That way each ad's width, the points
 * where sections break and whether an ad fits all follow the row's own style. homePositions
 * instead works in plain column units with a single style and scales the spans afterwards.
 */
package app.iso.gk.utils

/** Row styles and ad positions for the library grids; a full row is SPANS wide. */
object FolderGridLayout {
    /**
     * 840 is the least common multiple of 1 through 8, so every allowed column count divides the
     * row exactly.
     */
    const val SPANS = 840
    data class Style(val layout: LibraryViewType, val columns: Int) {
        val grid get() = layout == LibraryViewType.GRID
        /**
         * Non-grid layouts always use one item per row, and grid columns are clamped, so 12
         * columns become 8 with a span of 105.
         */
        val effectiveColumns get() = if (grid) columns.coerceIn(1, 8) else 1
        val span get() = SPANS / effectiveColumns
    }
    /**
     * A directory is its own group, and a file's group is its parent folder, so "/a/b.jpg" gives
     * "/a" while "/b.jpg" and "b.jpg" both give "/".
     */
    fun group(path: String, directory: Boolean) = if (directory) path else path.substringBeforeLast('/', "/").ifEmpty { "/" }
    fun rowStyles(directories: List<Boolean>, groups: List<String>, savedStyles: Map<String, Style>, defaultStyle: Style, insideFolder: Boolean): List<Style> {
        // Folders listed inside a folder keep PATH layout when that is the default and otherwise
        // use one-column LIST.
        val folderLeaf = Style(if (defaultStyle.layout == LibraryViewType.PATH) LibraryViewType.PATH else LibraryViewType.LIST, 1)
        // The groups list must be indexed like directories, and a group with no saved style takes
        // defaultStyle.
        return directories.mapIndexed { position, directory ->
            if (insideFolder && directory) folderLeaf else savedStyles[groups[position]] ?: defaultStyle
        }
    }

    fun homePositions(count: Int, style: Style, columns: Int, seed: Int, showAds: Boolean, omittedAds: Set<Int>): GridAdPositions {
        val positions = GridAdPositions()
        val span = itemSpan(columns, !style.grid)
        // In a grid with at least 3 columns an ad takes 2 cells, and a non-grid ad takes the full
        // column count.
        positions.rebuildAlbumBlocks(count, columns, seed, showAds, omittedAds, if (style.grid && columns >= 3) 2 else span) { span }
        // Column units become SPANS units here, so 4 columns scale by 210.
        positions.scaleSpans(SPANS / columns)
        return positions
    }

    fun folderPositions(
        directories: List<Boolean>, groups: List<String>, styles: List<Style>, defaultStyle: Style, seed: Int,
        showAds: Boolean, omittedAds: Set<Int>, fitsAd: (Int) -> Boolean
    ): GridAdPositions {
        val positions = GridAdPositions()
        // The predicate is true for positions after the first that are directories, follow a
        // directory or begin a new group, and an ad fits any non-grid row but needs fitsAd in a
        // grid.
        positions.rebuildAlbumBlocks(directories.size, SPANS, seed, showAds, omittedAds, adSpan(defaultStyle), { adSpan(styles[it]) }, { pos -> pos > 0 && (directories[pos] || (directories[pos - 1] || groups[pos] != groups[pos - 1])) }, { !styles[it].grid || fitsAd(it) }, { styles[it].span })
        return positions
    }

    /**
     * A 4-column grid has a span of 210 and an ad span of 420, while a list row gives 840.
     */
    private fun adSpan(style: Style) = style.span * if (style.grid && style.effectiveColumns >= 3) 2 else 1
    fun itemSpan(columns: Int, fullWidth: Boolean): Int = if (fullWidth) columns else 1
}
