package app.iso.gk.utils

/** Maps a flat row position to a group index and the offset inside that group by binary search. */
class DuplicateRowIndex(sizes: List<Int>) {
    /**
     * ends holds exclusive cumulative ends, e.g. sizes [2, 3] give [2, 5].
     */
    private val ends = IntArray(sizes.size)
    val size: Int = sizes.foldIndexed(0) { index, total, count ->
        require(count > 0)
        // Empty groups are rejected, and addExact throws on Int overflow.
        Math.addExact(total, count).also { ends[index] = it }
    }

    fun locate(position: Int): Pair<Int, Int> {
        require(position in 0 until size)
        var low = 0
        var high = ends.lastIndex
        while (low < high) {
            val middle = (low + high).ushr(1)
            // Finds the first group whose end exceeds position; with ends [2, 5], position 2 maps
            // to group 1, offset 0.
            if (position < ends[middle]) high = middle else low = middle + 1
        }
        val start = if (low == 0) 0 else ends[low - 1]
        return low to position - start
    }
}
