package app.iso.gk.ui.offcanvas

import app.obvoto.shared.screens.DuplicateResultBatch

import kotlin.comparisons.compareValues

internal class BatchRowsDescendingComparator : Comparator<DuplicateResultBatch> {
    /**
     * Batches with groupCount above zero come first, and all other pairs tie.
     */
    override fun compare(left: DuplicateResultBatch, right: DuplicateResultBatch) =
        compareValues(right.groupCount > 0, left.groupCount > 0)
}
