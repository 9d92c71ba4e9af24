/*
 * Computes the removed, inserted and changed row ranges that turn an old row list into a new one,
 * using caller-supplied key and content lookups, and replays them onto a RecyclerView
 * ListUpdateCallback. calculate trims the key-equal prefix and suffix and pairs the middle rows by
 * a longest increasing run of old positions. It collects the ranges into a Plan, and Plan.dispatch
 * sends removals, then insertions, then changes. The optional canceled callback is polled at
 * intervals and aborts the work with CancellationException.
 */
package app.iso.gk.utils

import androidx.recyclerview.widget.ListUpdateCallback
import java.util.concurrent.CancellationException
import kotlin.math.min

internal object KeyedRowDiff {
    /**
     * Above this many ranges, dispatch reports the changes as one span, and calculate collapses
     * the middle into one removal and one insertion.
     */
    private const val CoalescedRangeLimit = 128
    /**
     * canceled is polled only when the loop index is a multiple of this, so at index 0, 256, 512
     * and so on.
     */
    private const val CancellationCheckInterval = 256

    /**
     * start is a row position and count is the number of consecutive rows from it.
     */
    data class Range(
        val start: Int,
        val count: Int,
    )

    data class Plan(
        val removed: List<Range>,
        val inserted: List<Range>,
        val changed: List<Range>,
    ) {
        /**
         * Removals are built with descending starts and are sent first, so each one uses positions
         * not yet shifted by earlier removals; insertions then follow in ascending new-list
         * positions, and changes use new-list positions.
         */
        fun dispatch(to: ListUpdateCallback) {
            removed.forEach { to.onRemoved(it.start, it.count) }
            inserted.forEach { to.onInserted(it.start, it.count) }
            // With more than 128 change ranges, one onChanged covers everything from the first
            // start to the last end, including unchanged rows between them; for example, ranges
            // (2,1) through (900,3) become onChanged(2, 901).
            if (changed.size > CoalescedRangeLimit) {
                val first = changed.first()
                val last = changed.last()
                to.onChanged(first.start, last.start + last.count - first.start, null)
            } else {
                changed.forEach { to.onChanged(it.start, it.count, null) }
            }
        }
    }

    /**
     * Keyed diff: matches a common prefix and suffix by key, then pairs the remaining rows by the
     * longest increasing subsequence of their old positions (patience sorting) and reports the
     * rest as removed and inserted ranges. Matched rows whose contents differ are reported as changed.
     */
    fun <K> calculate(
        oldSize: Int,
        newSize: Int,
        oldKey: (Int) -> K,
        newKey: (Int) -> K,
        sameContents: (oldIndex: Int, newIndex: Int) -> Boolean,
        canceled: () -> Boolean = { false },
    ): Plan {
        // prefix stops at the first index whose keys differ, or at the shorter size; old A,B,C,D
        // and new A,C,B,D give prefix 1.
        var prefix = 0
        while (prefix < min(oldSize, newSize)) {
            checkCanceled(canceled, prefix)
            if (oldKey(prefix) != newKey(prefix)) break
            prefix++
        }

        var oldEnd = oldSize
        var newEnd = newSize
        // Walks both lists back from the end while keys match, never crossing prefix, so no row is
        // counted twice; in the example, oldEnd and newEnd both become 3, leaving the middles B,C
        // and C,B.
        while (oldEnd > prefix && newEnd > prefix) {
            checkCanceled(canceled, newEnd)
            if (oldKey(oldEnd - 1) != newKey(newEnd - 1)) break
            oldEnd--
            newEnd--
        }

        val changed = mutableListOf<Range>()
        // Prefix rows keep their index, so contents are compared at the same position in both
        // lists.
        for (index in 0 until prefix) {
            checkCanceled(canceled, index)
            if (!sameContents(index, index)) recordChange(changed, index)
        }

        val oldMiddleCount = oldEnd - prefix
        val newMiddleCount = newEnd - prefix

        val removed = mutableListOf<Range>()
        val inserted = mutableListOf<Range>()

        // When one middle is empty, the other becomes a single plain removal or insertion at
        // prefix, and no matching is needed.
        if (oldMiddleCount == 0 || newMiddleCount == 0) {
            if (oldMiddleCount > 0) removed += Range(prefix, oldMiddleCount)
            if (newMiddleCount > 0) inserted += Range(prefix, newMiddleCount)
        } else {
            var uniqueNewKeys = true
            val newKeys = HashSet<K>()
            for (newIndex in prefix until newEnd) {
                checkCanceled(canceled, newIndex)
                if (!newKeys.add(newKey(newIndex))) uniqueNewKeys = false
            }

            var uniqueOldKeys = true
            val oldMiddleIndexes = HashMap<K, Int>()
            for (oldIndex in prefix until oldEnd) {
                checkCanceled(canceled, oldIndex)
                val key = oldKey(oldIndex)
                // Only old keys that also occur in the new middle are indexed, so duplicates among
                // dropped old rows do not block matching; the stored values are offsets from
                // prefix.
                if (key in newKeys && oldMiddleIndexes.put(key, oldIndex - prefix) != null) {
                    uniqueOldKeys = false
                }
            }

            val oldIndexes = IntArray(newMiddleCount)
            for (newOffset in 0 until newMiddleCount) {
                checkCanceled(canceled, newOffset)
                // oldIndexes maps each new middle offset to its old middle offset, or to -1 for a
                // new key; in the example it is [1, 0].
                oldIndexes[newOffset] = oldMiddleIndexes[newKey(prefix + newOffset)] ?: -1
            }

            // Duplicate keys make the pairing ambiguous, so the whole middle is replaced with one
            // removal and one insertion at prefix.
            if (!uniqueNewKeys || !uniqueOldKeys) {
                removed += Range(prefix, oldMiddleCount)
                inserted += Range(prefix, newMiddleCount)
            } else {
                // tailIndexes[p] holds the new offset that ends the increasing run of length p+1
                // with the smallest old offset; no run can be longer than either middle.
                val tailIndexes = IntArray(min(oldMiddleCount, newMiddleCount))
                val patienceParents = IntArray(newMiddleCount) { -1 }
                var piles = 0
                for (newOffset in 0 until newMiddleCount) {
                    checkCanceled(canceled, newOffset)
                    val oldIndex = oldIndexes[newOffset]
                    if (oldIndex < 0) continue
                    var low = 0
                    var high = piles
                    // Binary search finds the first pile whose tail old offset is not below
                    // oldIndex, and the strict comparison keeps runs strictly increasing; in the
                    // example, offset 0 (old 1) opens pile 0, then offset 1 (old 0) replaces it.
                    while (low < high) {
                        val middle = (low + high) ushr 1
                        if (oldIndexes[tailIndexes[middle]] < oldIndex) low = middle + 1 else high = middle
                    }
                    // The parent link records the previous element of the run, so the run can be
                    // walked back from the last pile.
                    if (low > 0) patienceParents[newOffset] = tailIndexes[low - 1]
                    tailIndexes[low] = newOffset
                    if (low == piles) piles++
                }

                val oldMatched = BooleanArray(oldMiddleCount)
                val newMatched = BooleanArray(newMiddleCount)
                var longestNewOffset = if (piles > 0) tailIndexes[piles - 1] else -1
                // Following parent links from the tail of the last pile marks one longest run as
                // matched in both lists; in the example, only B is matched.
                while (longestNewOffset >= 0) {
                    newMatched[longestNewOffset] = true
                    oldMatched[oldIndexes[longestNewOffset]] = true
                    longestNewOffset = patienceParents[longestNewOffset]
                }

                // Unmatched old rows are grouped into runs from the end backwards, so removals
                // come out with descending starts; in the example, C at old offset 1 becomes
                // Range(2, 1).
                var oldOffset = oldMiddleCount - 1
                while (oldOffset >= 0) {
                    if (oldMatched[oldOffset]) {
                        oldOffset--
                        continue
                    }
                    var runStart = oldOffset
                    while (runStart >= 0 && !oldMatched[runStart]) runStart--
                    removed += Range(prefix + runStart + 1, oldOffset - runStart)
                    oldOffset = runStart
                }

                // Scanning new offsets in order yields ascending inserted ranges and compares each
                // matched pair at its old and new positions; in the example, C becomes Range(1,
                // 1).
                var newOffset = 0
                while (newOffset < newMiddleCount) {
                    if (newMatched[newOffset]) {
                        if (!sameContents(prefix + oldIndexes[newOffset], prefix + newOffset)) {
                            recordChange(changed, prefix + newOffset)
                        }
                        newOffset++
                    } else {
                        val runStart = newOffset
                        while (newOffset < newMiddleCount && !newMatched[newOffset]) newOffset++
                        inserted += Range(prefix + runStart, newOffset - runStart)
                    }
                }
            }
        }

        // Suffix rows are shifted by the same amount in both lists, so each new index maps to
        // oldEnd plus its distance from newEnd.
        for (newIndex in newEnd until newSize) {
            checkCanceled(canceled, newIndex)
            val oldIndex = oldEnd + newIndex - newEnd
            if (!sameContents(oldIndex, newIndex)) recordChange(changed, newIndex)
        }

        // Changes are recorded in ascending index order across prefix, middle and suffix, so a
        // prefix change can merge with an adjacent middle change.
        val operationCount = removed.size + inserted.size
        if (operationCount <= CoalescedRangeLimit) {
            return Plan(removed, inserted, changed)
        }

        // Too many range operations: collapse the middle into one removal and one insertion and
        // keep only the changes that lie in the common prefix or suffix.
        val safeChanges = mutableListOf<Range>()
        // Each change range is clipped to its part below prefix and its part at or after newEnd;
        // middle rows are already covered by the wholesale removal and insertion.
        changed.forEach { range ->
            val end = range.start + range.count
            if (range.start < prefix) safeChanges += Range(range.start, minOf(end, prefix) - range.start)
            if (end > newEnd) {
                val safeStart = maxOf(range.start, newEnd)
                safeChanges += Range(safeStart, end - safeStart)
            }
        }
        return Plan(
            removed = if (oldMiddleCount > 0) listOf(Range(prefix, oldMiddleCount)) else emptyList(),
            inserted = if (newMiddleCount > 0) listOf(Range(prefix, newMiddleCount)) else emptyList(),
            changed = safeChanges,
        )
    }

    /**
     * Callers pass ascending new indexes, so a change extends the last range when it falls
     * directly after it, and otherwise starts a new one-row range.
     */
    private fun recordChange(changed: MutableList<Range>, index: Int) {
        val previous = changed.lastOrNull()
        if (previous != null && previous.start + previous.count == index) {
            changed[changed.lastIndex] = previous.copy(count = previous.count + 1)
        } else {
            changed += Range(index, 1)
        }
    }

    /**
     * The modulo test runs on every call, but canceled is invoked only on qualifying indexes.
     */
    private inline fun checkCanceled(canceled: () -> Boolean, index: Int) {
        if (index % CancellationCheckInterval == 0 && canceled()) throw CancellationException()
    }
}
