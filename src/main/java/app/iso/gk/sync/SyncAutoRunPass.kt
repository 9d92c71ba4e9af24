package app.iso.gk.sync

/** Per-device and per-folder attempts in one automatic pass. */
class SyncAutoRunPass {
    private val attempted = mutableSetOf<SyncRunEligibility.Key>()
    private var preferredPeer = ""

    fun reset() {
        attempted.clear()
        preferredPeer = ""
    }

    /** Prefer one specifically requested peer. */
    fun prefer(peerId: String) { preferredPeer = peerId }

    /**
     * Each folder is stored as its own peer and folder key. Recording a pair twice keeps one
     * entry, and allowRetry forgets just one folder.
     */
    fun recordAttempt(peerId: String, mappingIds: List<String>) {
        mappingIds.forEach { attempted.add(SyncRunEligibility.Key(peerId, it)) }
    }

    /** Forget one recorded attempt so the operation may run again. */
    fun allowRetry(peerId: String, mappingId: String) {
        attempted.remove(SyncRunEligibility.Key(peerId, mappingId))
    }

    fun hasAttempted(peerId: String, mappingId: String) =
        attempted.contains(SyncRunEligibility.Key(peerId, mappingId))

    /**
     * Setting preferCurrentPeer to false ignores the peer given to prefer without clearing it, so
     * later calls can still use it.
     */
    fun nextBatch(
        peers: List<String>,
        online: Set<String>,
        preferCurrentPeer: Boolean = true,
        folders: (String) -> List<String>,
    ): SyncAutoRunOrder.DeviceRun? = SyncAutoRunOrder.nextBatch(
        peers, if (preferCurrentPeer) preferredPeer else "", online, folders,
    )
}
