/*
 * Turns one duplicate-finder state snapshot into what a progress indicator shows: whether it is
 * visible, whether it is indeterminate, a percent with its label, a counts line and a detail line.
 * The `from` method first picks between deletion progress and scan progress, and then builds every
 * string from the same clamped current and total.
 */
package app.iso.gk.utils

import app.iso.gk.viewmodel.DuplicateFinderViewModel

import java.text.NumberFormat

internal data class DuplicateActivityProgress(
    val visible: Boolean,
    val indeterminate: Boolean,
    val percent: Int,
    val percentLabel: String,
    val counts: String,
    val detail: String,
) {
    companion object {
        fun from(state: DuplicateFinderViewModel.State): DuplicateActivityProgress {
            val deleting = state.busy || state.deleteQueued
            val visible = (state.running && !state.paused && !state.resumeQueued) || deleting
            val active = state.activeDelete
            // An active delete's own counts take precedence over the state-wide deletion totals.
            val done = active?.deleted ?: state.deleted
            val failed = active?.failed ?: state.deleteFailed
            val totalValue = if (deleting) active?.total ?: state.deleteTotal else state.scanTotal
            val total = totalValue.coerceAtLeast(0)
            val current = if (deleting) done.toLong() + failed else state.scanned.toLong()
            // The clamp keeps the percent within 0..100. For example, 7 deleted plus 5 failed
            // against a total of 10 still reads 100%.
            val safeCurrent = current.coerceIn(0L, total.toLong())
            val indeterminate = visible && (total == 0 || state.deleteQueued)
            // Integer division rounds down, so 250 of 1,000 gives 25 and 999 of 1,000 gives 99.
            val percent = if (total > 0) ((safeCurrent * 100L) / total.toLong()).toInt() else 0
            val fmt = NumberFormat.getIntegerInstance()
            val counts = when {
                total > 0 -> "${fmt.format(safeCurrent)} / ${fmt.format(total)} files"
                deleting -> "Preparing deletion…"
                else -> "Discovering files…"
            }
            val detail = if (deleting) {
                "${fmt.format(done)} deleted · ${fmt.format(failed)} failed"
            } else {
                "${fmt.format(state.likelyCopies.toInt())} likely matches"
            }
            // A queued delete is labelled "Queued" before the indeterminate check, even though it
            // is also indeterminate.
            val label = when {
                state.deleteQueued -> "Queued"
                indeterminate -> "…"
                else -> "$percent%"
            }
            return DuplicateActivityProgress(visible, indeterminate, percent, label, counts, detail)
        }
    }
}
