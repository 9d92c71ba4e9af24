/*
 * Accumulates what one sync run has done across its batches and exposes it as a report or a field
 * map. executeBatch runs a SyncBatchRun once, walking each planned batch and its actions. It
 * defers actions whose paths are already deferred or that follow a deferred copy, and calls
 * perform for the rest. Each success is recorded in both the batch run and these run totals
 * through recordVerified. Counters passed to callbacks are snapshots whose total is fixed when the
 * batch starts.
 */
package app.iso.gk.sync

internal class SyncRunTotals {
    private val folders = LinkedHashSet<String>()
    var transferred = 0
        private set
    var removed = 0
        private set
    var bytes = 0L
        private set
    var skippedRisk = 0
        private set
    private var deferredDirectories = 0
    val completed get() = transferred + removed
    val completedFolders: List<String> get() = folders.toList()

    fun <T> executeBatch(
        label: String,
        folder: String,
        batch: SyncBatchRun,
        onPrepared: (SyncFileActions.Counters) -> Unit = {},
        onStart: (Int, Int, SyncBatches.Batch) -> Unit = { _, _, _ -> },
        onEnd: (Int, Int) -> Unit = { _, _ -> },
        perform: (Int, SyncPlan.Action, SyncFileActions.Counters) -> T,
        onVerified: (Int, SyncPlan.Action, T, SyncFileActions.Counters) -> Unit,
    ) {
        // The total is fixed up front. For example, 5 completed plus batch.total 3 gives 8 in
        // every snapshot, while completed rises.
        val total = completed + batch.total
        val totalBytes = bytes + batch.totalBytes
        onPrepared(SyncFileActions.Counters(label, total, totalBytes, completed, bytes))
        // A batch run can execute only once. A second call throws IllegalStateException.
        check(!batch.started) { "Sync batch has already started" }
        batch.started = true
        batch.batches.forEachIndexed { index, planned ->
            val number = index + 1
            onStart(number, batch.batches.size, planned)
            // Once a copy in this batch is deferred, later removals are deferred too.
            var copyDeferred = false
            planned.actions.forEach { planned ->
                if ((copyDeferred && SyncBatches.isRemoval(planned))
                    || batch.deferredPaths.contains(planned.source)
                    || batch.deferredPaths.contains(planned.target)
                ) {
                    // Both paths are marked, so any later action touching either path is deferred
                    // as well. Only a deferred copy, not a removal, sets copyDeferred.
                    batch.deferredPaths += planned.source
                    batch.deferredPaths += planned.target
                    if (!SyncBatches.isRemoval(planned)) copyDeferred = true
                    batch.deferredActions += 1
                    return@forEach
                }
                // SyncDestinationChanged is treated like a path conflict. Any other exception
                // propagates and ends the run partway through.
                val prepared = try {
                    perform(number, planned, SyncFileActions.Counters(label, total, totalBytes, completed, bytes))
                } catch (_: SyncDestinationChanged) {
                    batch.deferredPaths += planned.source
                    batch.deferredPaths += planned.target
                    if (!SyncBatches.isRemoval(planned)) copyDeferred = true
                    batch.deferredActions += 1
                    return@forEach
                }
                // Counts change only after perform returns, so onVerified's snapshot already
                // includes this action.
                batch.verified.record(planned)
                batch.completed += 1
                batch.completedBytes += planned.size
                recordVerified(planned, folder)
                onVerified(number, planned, prepared, SyncFileActions.Counters(label, total, totalBytes, completed, bytes))
            }
            onEnd(number, batch.batches.size)
        }
    }

    fun recordVerified(action: SyncPlan.Action, folder: String) {
        if (SyncBatches.isRemoval(action)) removed += 1 else transferred += 1
        bytes += action.size
        // The LinkedHashSet keeps first-seen order, ignores repeated folders and stops taking new
        // names at 200.
        if (folders.size < 200) folders += folder
    }

    fun recordSkipped(count: Int) {
        skippedRisk += count
    }

    fun recordDeferredDirectory() {
        deferredDirectories += 1
    }

    /**
     * The report takes skippedRisk as a Long.
     */
    fun report(categoriesBlocked: Boolean) = SyncPeerRunReport(
        completed,
        skippedRisk.toLong(),
        categoriesBlocked,
        transferred,
        removed,
        completedFolders,
        deferredDirectories,
    )

    /**
     * At finish the totals equal the completed values, so total and completed both carry
     * completed, and both byte fields carry bytes.
     */
    fun finishFields() = mapOf(
        "op" to "finish",
        "changes" to completed,
        "transferred" to transferred,
        "removed" to removed,
        "completedFolders" to completedFolders,
        "total" to completed,
        "completed" to completed,
        "totalBytes" to bytes,
        "completedBytes" to bytes,
        "skippedRisk" to skippedRisk,
        "deferredDirectories" to deferredDirectories,
    )
}
