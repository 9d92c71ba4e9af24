package app.iso.gk.utils

/**
 * Keeps security-relevant UI pessimistic until the backing settings store confirms a change.
 */
class SecurityPreferenceWriteGuard {
    /** `true` while a write has not been confirmed. */
    @Volatile
    private var uncertain = false

    /** Returns the store value only when no unconfirmed write has made its state unknown. */
    fun enabled(stored: Boolean): Boolean = uncertain || stored

    /** Serializes callers and preserves uncertainty for exceptions and `false` results. */
    @Synchronized
    fun commit(write: () -> Boolean): Boolean {
        // Set before the write so concurrent readers see protection as enabled while the outcome
        // is unknown.
        uncertain = true
        val committed = try {
            write()
        } catch (e: Exception) {
            false
        }
        // A false result or an exception keeps it uncertain until a later commit succeeds.
        if (committed) uncertain = false
        return committed
    }
}
