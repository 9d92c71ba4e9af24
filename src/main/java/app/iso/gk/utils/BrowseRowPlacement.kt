/*
 * Adapts Browse layout settings to GridAdPositions rebuilds and walks a media folder tree in
 * display order. rebuildBrowseRows derives item span, spacing and the other rebuild arguments from
 * the column count. visitVisible reports folder headings depth-first and, for expanded folders,
 * their media before their subfolders.
 */
package app.iso.gk.utils

fun GridAdPositions.rebuildBrowseRows(
    count: Int,
    columns: Int,
    seed: Int,
    showAds: Boolean,
    omitted: Set<Int>,
    list: Boolean,
    albumBlocks: Boolean = false,
    sourceSpan: (Int) -> Int,
) {
    // List rows span every column, and grids of three or more columns give each item two spans;
    // for example, a 4-column grid gives span 2.
    val itemSpan = if (list) columns else if (columns >= 3) 2 else 1
    if (albumBlocks) {
        rebuildAlbumBlocks(count, columns, seed, showAds, omitted, itemSpan, sourceSpan = sourceSpan)
    } else {
        val spacing = if (columns >= 3) 10 else 4
        rebuild(
            count,
            columns,
            columns >= 3 || list,
            seed,
            showAds,
            omitted,
            if (columns >= 3) 5 else 4,
            spacing,
            columns <= 2,
            itemSpan,
            sourceSpan,
        )
    }
}

fun visitVisible(
    tree: MediaPathTree,
    collapsed: Set<String>,
    heading: (MediaPathTree.Folder, Boolean) -> Unit,
    entry: (Int) -> Unit,
) {
    fun visit(current: MediaPathTree.Folder) {
        // A collapsed folder still reports its heading with closed set to true, but its media and
        // every descendant are skipped.
        val closed = current.path in collapsed
        heading(current, closed)
        if (!closed) {
            current.media.forEach(entry)
            current.children.forEach(::visit)
        }
    }
    tree.roots.forEach(::visit)
}
