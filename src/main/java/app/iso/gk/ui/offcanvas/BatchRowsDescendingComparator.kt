package app.iso.gk.ui.offcanvas

import app.obvoto.shared.screens.DuplicateResultBatch

import kotlin.comparisons.compareValues

internal class BatchRowsDescendingComparator : Comparator<DuplicateResultBatch> {
    /**
     * Batches with a count above zero come first, and all other pairs tie.
     */
    override fun compare(left: DuplicateResultBatch, right: DuplicateResultBatch) =
        compareValues(right.count > 0, left.count > 0)
}
