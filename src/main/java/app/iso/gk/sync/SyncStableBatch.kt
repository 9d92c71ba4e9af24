package app.iso.gk.sync

object SyncStableBatch {
    private const val MAX_ATTEMPTS = 3

    /**
     * Runs [read] again when a file in the batch changes while it is read, up to
     * [MAX_ATTEMPTS] times in all.
     */
    fun <T> prepare(
        onRetry: (attempt: Int) -> Unit = {},
        read: () -> T,
    ): T {
        // onRetry runs after failed attempts 1 and 2. A change on attempt 3 is rethrown.
        for (attempt in 1..MAX_ATTEMPTS) {
            try {
                return read()
            } catch (changed: SyncBatchFileChanged) {
                if (attempt == MAX_ATTEMPTS) throw changed
                onRetry(attempt)
            }
        }
        // The loop always returns or throws; this line only satisfies the compiler.
        error("Sync preparation did not finish")
    }
}
