/*
 * Groups media prints that look like duplicates of one another, using file digests, duration,
 * aspect ratio, per-slot colours and bit distances between hashes. matches decides whether two
 * prints agree. segments turns the first hash into lookup keys. Accumulator uses those keys and
 * digests to narrow the candidate groups before it calls matches. groups feeds prints in by
 * ascending duration and returns only groups with two or more members.
 */
package app.iso.gk.utils

object VideoSimilarity {
    data class Print(
        val key: String,
        val duration: Long,
        val width: Int,
        val height: Int,
        val size: Long,
        val hashes: List<Long>,
        val colors: List<Int>,
        val image: Boolean = false,
        val audio: Boolean = false,
        val digest: String = ""
    )

    /**
     * The tolerance is 1% of the shorter duration, with a floor of 250. For 60000 and 60500 it is
     * 600, so they match; for 1000 and 1300 it is 250, so they do not.
     */
    fun closeDuration(a: Long, b: Long): Boolean {
        if (a <= 0L || b <= 0L) return false
        val tolerance = maxOf(250L, minOf(a, b) / 100L)
        return kotlin.math.abs(a - b) <= tolerance
    }

    fun matches(a: Print, b: Print): Boolean {
        // When either print has a file digest, only the digest and the byte size decide the
        // result, and both prints must carry the same file digest.
        if (a.digest.startsWith("file:") || b.digest.startsWith("file:")) {
            return a.digest == b.digest && a.digest.startsWith("file:") && a.size == b.size
        }
        if (a.audio || b.audio) return AudioSimilarity.matches(a, b)
        if (a.image != b.image) return false
        if (!a.image && !closeDuration(a.duration, b.duration)) return false
        // Exactly five hashes, at least five colours and positive dimensions on both sides are
        // required; anything else never matches.
        if (a.hashes.size != 5 || b.hashes.size != 5 || a.colors.size < 5 || b.colors.size < 5 || a.width <= 0 || a.height <= 0 || b.width <= 0 || b.height <= 0) return false
        // A 16:9 frame (about 1.778) against 4:3 (about 1.333) differs by far more than 0.06 and
        // is rejected.
        val ratio = a.width.toDouble() / a.height - b.width.toDouble() / b.height
        if (kotlin.math.abs(ratio) > 0.06) return false
        for (i in a.hashes.indices) {
            // The red, green and blue bytes of each of the five colours may each differ by at most
            // 24.
            listOf(16, 8, 0).forEach { shift ->
                val diff = kotlin.math.abs(((a.colors[i] shr shift) and 0xff) - ((b.colors[i] shr shift) and 0xff))
                if (diff > 24) return false
            }
        }
        // Images allow more total drift than videos, but the first hash must still stay within 8
        // bits.
        if (a.image) {
            if ((a.hashes[0] xor b.hashes[0]).countOneBits() > 8) return false
            val distances = a.hashes.indices.map {
                (a.hashes[it] xor b.hashes[it]).countOneBits()
            }
            return distances.all { it <= 12 } && distances.sum() <= 32
        }
        return a.hashes.indices.all { (a.hashes[it] xor b.hashes[it]).countOneBits() <= 8 }
    }

    // Splits the first hash into nine bands, each tagged with its band index and the image flag, used as lookup keys.
    internal fun segments(p: Print): List<Long> {
        if (p.audio || p.hashes.isEmpty()) return emptyList()
        // Seven 7-bit bands plus one final 8-bit band cover all 64 bits, and every band value
        // stays below bit 10, so it never overlaps the index tag.
        return (0..8).map { i ->
            val bits = if (i == 8) 8 else 7
            val value = (p.hashes[0] ushr (i * 7)) and ((1L shl bits) - 1L)
            ((if (p.image) 1L shl 20 else 0L) or (i.toLong() shl 10) or value)
        }
    }

    fun groups(prints: List<Print>): List<List<Print>> {
        val accumulator = Accumulator()
        // Sorting means each group's first member has the shortest duration seen so far, and that
        // member anchors the duration check in add.
        prints.sortedBy { it.duration }.forEach { accumulator.add(it) }
        return accumulator.snapshot()
    }

    class Accumulator {
        private val groups = ArrayList<MutableList<Print>>()
        private val index = LinkedHashMap<Long, MutableList<Int>>()
        private val fileIndex = LinkedHashMap<String, MutableList<Int>>()
        private val choices = DuplicateCandidateBits()

        fun add(p: Print): Boolean {
            choices.clear()
            if (p.digest.startsWith("file:")) fileIndex[p.digest]?.forEach { choices.set(it) }
            else if (p.audio) groups.forEachIndexed { i, group -> if (group.first().audio) choices.set(i) }
            else segments(p).forEach { value -> index[value]?.forEach { choices.set(it) } }

            var found: Int? = null
            // The scan walks from the newest group backwards and stops when previousSetBit returns
            // a negative value, so the highest-index group that passes wins.
            var candidate = choices.previousSetBit(groups.lastIndex)
            while (candidate >= 0) {
                val group = groups[candidate]
                val allow = p.image || closeDuration(group.first().duration, p.duration) ||
                    (p.digest.startsWith("file:") && group.first().digest.startsWith("file:"))
                // A print joins a group only if it matches every member, not just the first.
                if (allow && group.all { matches(it, p) }) {
                    found = candidate
                    break
                }
                candidate = choices.previousSetBit(candidate - 1)
            }
            if (found == null) {
                val position = groups.size
                groups += mutableListOf(p)
                // Only the print that founds a group is indexed, so later members never add lookup
                // keys.
                if (p.digest.startsWith("file:")) fileIndex.getOrPut(p.digest) { ArrayList() }.add(position)
                else segments(p).forEach { value -> index.getOrPut(value) { ArrayList() }.add(position) }
            } else groups[found].add(p)
            return found != null
        }

        /**
         * Single-print groups are dropped; in each group the largest pixel area comes first, then
         * the larger size, then the key.
         */
        fun snapshot(): List<List<Print>> = groups
            .filter { it.size > 1 }
            .map { group ->
                group.sortedWith(
                    compareByDescending<Print> { it.width.toLong() * it.height.toLong() }
                        .thenByDescending { it.size }
                        .thenBy { it.key }
                )
            }
    }
}
