package app.iso.gk.utils

// Orders pairs by their first value.
internal class PairFirstComparator : Comparator<Pair<Int, *>> {
    /**
     * Second values are ignored, so pairs sharing a first value compare equal.
     */
    override fun compare(o1: Pair<Int, *>, o2: Pair<Int, *>): Int =
        kotlin.comparisons.compareValues(o1.first, o2.first)
}
