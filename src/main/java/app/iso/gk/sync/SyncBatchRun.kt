package app.iso.gk.sync

// A SyncBatchRun holds the mutable execution state for one reviewed plan.
// The run is single-use.
internal class SyncBatchRun(actions: List<SyncPlan.Action>, local: Map<String, SyncPlan.Entry>, remote: Map<String, SyncPlan.Entry>) {
    val batches = SyncBatches.build(actions)
    val verified = SyncVerifiedState(local, remote)
    val deferredPaths = mutableSetOf<String>()
    val total = actions.size
    val totalBytes = actions.sumOf { it.size }
    /**
     * Only successful actions count; deferred actions are tracked separately so settled can
     * balance the total.
     */
    var completed = 0; internal set
    var completedBytes = 0L; internal set
    var deferredActions = 0
    var started = false

    /**
     * True once every action is either completed or deferred; stays false if perform threw
     * anything other than SyncDestinationChanged.
     */
    val settled get() = completed + deferredActions == total

    // Successful actions are recorded into the verified state as they
    // complete.  An action whose destination changed is deferred together
    // with every later action that touches one of its paths.
    fun <T> execute(
        onStart: (Int, Int, SyncBatches.Batch) -> Unit = { _, _, _ -> },
        onEnd: (Int, Int) -> Unit = { _, _ -> },
        perform: (Int, SyncPlan.Action) -> T,
        onVerified: (Int, SyncPlan.Action, T) -> Unit
    ) {
        // A second call throws, so counters and verified state are never applied twice.
        check(!started) { "Sync batch has already started" }
        started = true
        batches.forEachIndexed { index, batch ->
            val batchNumber = index + 1
            onStart(batchNumber, batches.size, batch)
            // Reset per batch: a deferred transfer only drags removals of its own folder, while
            // later batches are deferred only through shared paths.
            var transferDeferred = false
            batch.actions.forEach { action ->
                // Once a transfer in this batch is deferred, its removals are
                // deferred too, as is any action touching an already deferred path.
                if (transferDeferred && SyncBatches.isRemoval(action) || deferredPaths.any { action.source == it || action.target == it }) {
                    // Both paths are marked so any later action touching either one is also
                    // deferred.
                    deferredPaths.add(action.source); deferredPaths.add(action.target)
                    // A deferred removal does not defer the remaining removals; only a deferred
                    // transfer does.
                    if (!SyncBatches.isRemoval(action)) transferDeferred = true
                    deferredActions++
                    return@forEach
                }
                // Only SyncDestinationChanged is absorbed; any other exception ends the run,
                // skipping later batches and onEnd.
                val result = try {
                    perform(batchNumber, action)
                } catch (_: SyncDestinationChanged) {
                    deferredPaths.add(action.source); deferredPaths.add(action.target)
                    if (!SyncBatches.isRemoval(action)) transferDeferred = true
                    deferredActions++
                    return@forEach
                }
                // State and counters are updated before onVerified, so the callback sees this
                // action as completed.
                verified.record(action)
                completed++
                completedBytes += action.size
                onVerified(batchNumber, action, result)
            }
            onEnd(batchNumber, batches.size)
        }
    }
}
