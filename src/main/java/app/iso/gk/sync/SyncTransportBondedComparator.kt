/*
 * Orders pairs by their string first component alone, ignoring the second.
 */
package app.iso.gk.sync

internal class SyncTransportBondedComparator : Comparator<Pair<String, *>> {
    override fun compare(a: Pair<String, *>, b: Pair<String, *>): Int =
        compareValues(a.first, b.first)
}
