package app.iso.gk.sync

/** Decides whether a folder pair's settings may be edited locally. */
object SyncFolderEditPolicy {
    data class Settings(
        val mode: String,
        val destination: String,
        val connection: String,
        val options: SyncOptions,
        val useDefaults: Boolean,
        val scheduleHours: Int?
    )

    /** A received folder is managed by its peer unless it is a handoff draft. */
    fun managedByPeer(received: Boolean, handoffDraft: Boolean = false) =
        received && !handoffDraft

    fun requireCloudEdit(received: Boolean, handoffPending: Boolean) {
        requireStableOwnership(handoffPending)
        // handoffDraft defaults to false here, so every received folder is blocked.
        if (managedByPeer(received)) throw IllegalStateException("The Cloud device manages this folder's settings")
    }

    /**
     * A pending Cloud change is checked first, so its message wins even for received folders.
     */
    fun requireSave(received: Boolean, handoffPending: Boolean, saved: Settings, draft: Settings) {
        requireStableOwnership(handoffPending)
        // A received folder may still be saved when every setting, options included, equals the
        // saved one.
        if (managedByPeer(received) && saved != draft) {
            throw IllegalStateException("The Cloud device manages this folder's settings")
        }
    }

    private fun requireStableOwnership(handoffPending: Boolean) {
        if (handoffPending) throw IllegalStateException("Finish or decline this folder’s Cloud change before editing it")
    }
}
