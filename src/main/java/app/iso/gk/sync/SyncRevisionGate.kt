package app.iso.gk.sync

/**
 * Runs validation once per revision.
 */
internal class SyncRevisionGate {
    /**
     * Null until the first successful validation. Only the latest revision is kept, so alternating
     * revisions validate every time.
     */
    private var checked: Long? = null

    fun check(revision: Long, validate: () -> Unit) {
        val current = checked
        if (current != null && current == revision) return
        // The revision is recorded only after validation succeeds, so a failed check runs again.
        validate()
        checked = revision
    }
}
