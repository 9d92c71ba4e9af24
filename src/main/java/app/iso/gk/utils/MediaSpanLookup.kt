/*
 * Gives a GridLayoutManager each item's span size and answers span-index and row queries by
 * arithmetic when all items share one size. Otherwise it uses the optional caller lookups, and
 * failing those the library's own cached scan.
 */
package app.iso.gk.utils

import androidx.recyclerview.widget.GridLayoutManager

/** SpanSizeLookup that skips the default per-position prefix scan when sizes are uniform or indices are known. */
internal class MediaSpanLookup(
    private val sizeAt: (Int) -> Int,
    private val uniformSize: () -> Int?,
    private val indexAt: ((Int) -> Int)? = null,
    private val groupAt: ((Int) -> Int)? = null,
) : GridLayoutManager.SpanSizeLookup() {
    init {
        isSpanIndexCacheEnabled = true
        isSpanGroupIndexCacheEnabled = true
    }

    override fun getSpanSize(position: Int): Int = sizeAt(position)

    override fun getSpanIndex(position: Int, spanCount: Int): Int {
        val uniform = uniformSize()
        // With single-span items, position 7 in a 3-span grid sits at index 7 % 3 = 1 of row 7 / 3
        // = 2.
        if (uniform == 1) return position % spanCount
        // Items that fill the whole row always start at index 0, and each one forms its own row.
        if (uniform == spanCount) return 0
        return indexAt?.invoke(position) ?: super.getSpanIndex(position, spanCount)
    }

    override fun getSpanGroupIndex(position: Int, spanCount: Int): Int {
        val uniform = uniformSize()
        if (uniform == 1) return position / spanCount
        if (uniform == spanCount) return position
        return groupAt?.invoke(position) ?: super.getSpanGroupIndex(position, spanCount)
    }
}
