package app.iso.gk.sync

/** The one queued folder run of the app: which folders of which peer are reserved or running. */
object SyncRunQueue {
    class Outcome(val success: Boolean, val detail: String, val stopped: Boolean = false)

    private val admission = SyncRunAdmission()

    val active: Boolean get() = synchronized(admission) { admission.busy }

    fun inFlight(): Set<SyncRunEligibility.Key> = synchronized(admission) { admission.inFlight }

    /** Drops the queued run of [peerId], or any queued run when null. */
    fun cancelPeer(peerId: String?): Boolean = synchronized(admission) { admission.cancel(peerId) }
}
