/*
 * Builds a size summary of scan results. measure does it in one pass over a collection, and
 * Accumulator does it one item at a time. Both apply the same rules for duplicates, unknown sizes
 * and saturation, and the result feeds the edition scan check.
 */
package app.iso.gk.release

/**
 * Total bytes for unique scan results. Each identity counts at most once.
 * Byte totals saturate at Long.MAX_VALUE instead of overflowing.
 */
internal data class ScanSizeSummary(
    val bytes: Long,
    val files: Int,
    val unknownSizes: Int
) {
    companion object {
        fun <T> measure(
            items: Iterable<T>,
            identity: (T) -> String,
            size: (T) -> Long
        ): ScanSizeSummary {
            val seen = HashSet<String>()
            var total = 0L
            var counted = 0
            var unknown = 0
            for (item in items) {
                // Only the first item with a given identity counts. A later duplicate is skipped
                // even if its size differs.
                if (!seen.add(identity(item))) continue
                counted += 1
                val next = size(item)
                // A zero or negative size counts as a file and as an unknown size, but adds no
                // bytes.
                if (next <= 0L) {
                    unknown += 1
                } else if (Long.MAX_VALUE - total < next) {
                    total = Long.MAX_VALUE
                } else {
                    total += next
                }
            }
            return ScanSizeSummary(total, counted, unknown)
        }
    }

    /** Unique-size accumulator that measures items one at a time. */
    class Accumulator {
        private var bytes = 0L
        private var files = 0
        private var unknown = 0
        private val seen = HashSet<String>()

        fun add(identity: String, size: Long) {
            if (!seen.add(identity)) return
            files += 1
            if (size <= 0L) {
                unknown += 1
            } else if (Long.MAX_VALUE - bytes < size) {
                bytes = Long.MAX_VALUE
            } else {
                bytes += size
            }
        }

        fun summary(): ScanSizeSummary = ScanSizeSummary(bytes, files, unknown)
    }
}
