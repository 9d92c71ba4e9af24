package app.iso.gk.sync

/**
 * Runs cleanup steps independently of each other, keeping the first failure and attaching
 * later ones to it as suppressed exceptions.
 */
class SyncTransferCleanup {
    var failure: Throwable? = null
        private set

    /**
     * Catches Throwable, so later cleanup steps still run after any failure.
     */
    fun attempt(step: () -> Unit) {
        try {
            step()
        } catch (error: Throwable) {
            record(error)
        }
    }

    fun record(problem: Throwable) {
        val primary = failure
        if (primary == null) {
            failure = problem
        } else if (primary !== problem) {
            primary.addSuppressed(problem)
        }
    }
}
