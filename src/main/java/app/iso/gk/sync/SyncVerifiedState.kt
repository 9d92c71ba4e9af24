package app.iso.gk.sync

/**
 * Holds copies of the local and remote entry maps keyed by path and applies each recorded
 * SyncPlan.Action. The maps then reflect the state after all actions recorded so far.
 */
class SyncVerifiedState(
    local: Map<String, SyncPlan.Entry>,
    remote: Map<String, SyncPlan.Entry>
) {
    private val localEntries = local.toMutableMap()
    private val remoteEntries = remote.toMutableMap()

    /**
     * Exposes the mutable map as read-only, so later record calls show through it.
     */
    val local: Map<String, SyncPlan.Entry>
        get() = localEntries
    val remote: Map<String, SyncPlan.Entry>
        get() = remoteEntries

    /**
     * Uploads and remote copies add or replace the target on the remote side; downloads and local
     * copies do so on the local side. Recycles remove the source key.
     */
    fun record(action: SyncPlan.Action) {
        val entry = SyncPlan.Entry(action.target, action.size, action.hash)
        when (action.kind) {
            SyncPlan.Kind.UPLOAD, SyncPlan.Kind.COPY_REMOTE -> remoteEntries[action.target] = entry
            SyncPlan.Kind.DOWNLOAD, SyncPlan.Kind.COPY_LOCAL -> localEntries[action.target] = entry
            SyncPlan.Kind.RECYCLE_LOCAL -> localEntries.remove(action.source)
            SyncPlan.Kind.RECYCLE_REMOTE -> remoteEntries.remove(action.source)
        }
    }
}
