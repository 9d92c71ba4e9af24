/*
 * Groups duplicate batches by their folder, so Kotlin's Grouping operations like eachCount or fold
 * run per folder.
 */
package app.iso.gk.viewmodel

import app.iso.gk.utils.DuplicateBatchPlan

import kotlin.collections.Grouping

internal class BatchFolderGrouping(
    private val source: Iterable<DuplicateBatchPlan.Batch>
) : Grouping<DuplicateBatchPlan.Batch, Any?> {
    override fun sourceIterator(): Iterator<DuplicateBatchPlan.Batch> = source.iterator()
    override fun keyOf(element: DuplicateBatchPlan.Batch): Any? = element.folder
}
