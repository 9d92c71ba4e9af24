package app.iso.gk.sync

/** An idle deadline that expires once no activity has been seen for [idleMillis]. */
class SyncIdleDeadline(
    private val idleMillis: Long,
    now: Long,
) {
    private var lastActivity = now

    fun touch(now: Long) {
        lastActivity = now
    }

    /** Ongoing work counts as activity and refreshes the deadline. */
    fun expired(now: Long, working: Boolean): Boolean {
        if (working) touch(now)
        // With idleMillis 5000 and last activity at 1000, this is expired from 6000 on.
        return now - lastActivity >= idleMillis
    }
}
