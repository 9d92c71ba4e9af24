/*
 * Applies list submissions to a caller-supplied callback, working out a DiffUtil result on a
 * background executor only when the lists look cheap enough to diff, and otherwise passing no
 * diff. submit raises a generation counter and captures it. applyUpdate runs either directly for
 * trivial cases or on the foreground executor, and it drops any result whose generation is no
 * longer the latest, so only the newest submission reaches onApplied and currentList.
 * hasSparseEdits is a bounded scan that decides whether two large lists differ in few enough
 * places to be worth a full diff.
 */
package app.iso.gk.utils

import androidx.recyclerview.widget.DiffUtil
import java.util.Collections
import java.util.concurrent.Executor

internal class BoundedListUpdates<T : Any>(
    private val callback: DiffUtil.ItemCallback<T>,
    private val background: Executor,
    private val foreground: Executor,
    private val onApplied: (old: List<T>, new: List<T>, diff: androidx.recyclerview.widget.DiffUtil.DiffResult?) -> Unit,
) {
    /**
     * Raised on every submit before the identity check, so even a repeated submit of the same list
     * makes any diff still in flight stale.
     */
    private var generation = 0
    /**
     * The list reference last applied, compared by identity so that handing in the same instance
     * again changes nothing.
     */
    private var submittedList: List<T>? = null
    var currentList: List<T> = emptyList()
        private set

    fun submit(newList: List<T>?) {
        val id = ++generation
        if (newList === submittedList) return
        // Null becomes an empty list, and a non-null list is wrapped in a read-only view.
        val snapshot = newList?.let(Collections::unmodifiableList).orEmpty()
        val old = currentList
        // No diff is computed when either side is empty or the sizes differ by more than
        // MAX_DIFF_ITEMS; for example, 10 old and 5000 new items differ by 4990, so the update
        // applies at once with a null diff.
        if (old.isEmpty() || snapshot.isEmpty() || kotlin.math.abs(old.size - snapshot.size) > MAX_DIFF_ITEMS) {
            applyUpdate(id, newList, snapshot, old, null)
            return
        }
        background.execute {
            // A combined size over the limit (summed as Long) is diffed only when the edits are
            // sparse; for example, 3000 old plus 2000 new gives 5000, which triggers the scan.
            if (old.size.toLong() + snapshot.size > MAX_DIFF_ITEMS && !hasSparseEdits(old, snapshot)) {
                foreground.execute { applyUpdate(id, newList, snapshot, old, null) }
                return@execute
            }
            // Move detection is off, and each position pair is forwarded to the item callback over
            // the captured snapshots.
            val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize(): Int = old.size
                override fun getNewListSize(): Int = snapshot.size
                override fun areItemsTheSame(p: Int, n: Int): Boolean =
                    callback.areItemsTheSame(old[p], snapshot[n])
                override fun areContentsTheSame(p: Int, n: Int): Boolean =
                    callback.areContentsTheSame(old[p], snapshot[n])
                override fun getChangePayload(p: Int, n: Int): Any? =
                    callback.getChangePayload(old[p], snapshot[n])
            }, false)
            foreground.execute { applyUpdate(id, newList, snapshot, old, diff) }
        }
    }

    private fun applyUpdate(
        id: Int,
        submitted: List<T>?,
        snapshot: List<T>,
        old: List<T>,
        diff: androidx.recyclerview.widget.DiffUtil.DiffResult?,
    ) {
        // A newer submit has happened since this one started, so the result is discarded.
        if (id != generation) return
        submittedList = submitted
        currentList = snapshot
        onApplied(old, snapshot, diff)
    }

    /**
     * Walks both lists in step. On a mismatch it looks up to 32 positions ahead in each list for
     * the other side's current item and skips over the gap. It gives up when nothing matches
     * within 32 positions or when more than 64 items have been skipped.
     */
    private fun hasSparseEdits(old: List<T>, next: List<T>): Boolean {
        var oi = 0
        var ni = 0
        var skips = 0
        while (oi < old.size && ni < next.size) {
            if (callback.areItemsTheSame(old[oi], next[ni])) {
                oi++
                ni++
                continue
            }
            var oldAt = -1
            var nextAt = -1
            for (distance in 1..32) {
                val oldMatch = oi + distance
                if (oldMatch < old.size && callback.areItemsTheSame(old[oldMatch], next[ni])) oldAt = distance
                val nextMatch = ni + distance
                if (nextMatch < next.size && callback.areItemsTheSame(old[oi], next[nextMatch])) nextAt = distance
                if (oldAt >= 0 || nextAt >= 0) break
            }
            when {
                // Both sides can match at the same distance, and the tie skips old items; for
                // example, old A B C against new C matches old[2] at distance 2, so two old items
                // are skipped.
                oldAt >= 0 && (nextAt < 0 || oldAt <= nextAt) -> {
                    oi += oldAt
                    skips += oldAt
                }
                nextAt >= 0 -> {
                    ni += nextAt
                    skips += nextAt
                }
                else -> return false
            }
            if (skips > 64) return false
        }
        // Unmatched tails count as skips too, so 60 skips plus 5 leftover new items gives 65,
        // which is over 64 and returns false.
        return skips + (old.size - oi) + (next.size - ni) <= 64
    }

    companion object {
        const val MAX_DIFF_ITEMS = 4_000
    }
}
