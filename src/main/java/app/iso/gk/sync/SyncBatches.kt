package app.iso.gk.sync

// Groups actions by the folder of their source path.  A cross-folder action
// requires a new preview.
internal object SyncBatches {
    data class Batch(val directory: String, val transfers: List<SyncPlan.Action>, val removals: List<SyncPlan.Action>) {
        val actions: List<SyncPlan.Action> get() = transfers + removals
    }

    // Files directly below the synced root form the "" batch.
    fun build(actions: List<SyncPlan.Action>): List<Batch> {
        actions.forEach { require(SyncPlan.validPath(it.source) && SyncPlan.validPath(it.target)) { "Invalid batch path" } }
        // "a/b/c.txt" groups under "a/b" and "c.txt" under ""; sorting puts the "" batch first,
        // then folders in lexicographic order.
        return actions.groupBy { it.source.substringBeforeLast('/', "") }.toSortedMap().map { (directory, group) ->
            // Every action in a batch must stay inside its folder.
            require(group.all { it.target.substringBeforeLast('/', "") == directory }) { "Cross-folder sync actions require a new preview" }
            // Transfers run before removals within each batch.
            val transfers = group.filterNot(::isRemoval)
            // Filtering keeps the original action order within transfers and within removals.
            val removals = group.filter(::isRemoval)
            Batch(directory, transfers, removals)
        }
    }

    fun isRemoval(action: SyncPlan.Action) = isRemoval(action.kind)

    internal fun isRemoval(kind: SyncPlan.Kind) = kind == SyncPlan.Kind.RECYCLE_LOCAL || kind == SyncPlan.Kind.RECYCLE_REMOTE

    /**
     * Matches the names of the two recycle Kind values.
     */
    internal fun isRemoval(operation: String) = operation == "RECYCLE_LOCAL" || operation == "RECYCLE_REMOTE"
}
