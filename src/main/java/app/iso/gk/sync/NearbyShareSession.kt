/*
 * Runs one time-limited share session that admits at most one pending request at a time, all under
 * the instance lock. start issues a fresh random id and calls stop first, so old requests never
 * carry over into a new session. request admits a caller that names that id, and decide settles
 * the request.
 */
package app.iso.gk.sync

import java.util.UUID

class NearbyShareSession(private val clock: () -> Long) {

    @Volatile
    var id: String = ""
        private set

    private var deadline = 0L
    private var pending: String? = null
    private var requestDeadline = 0L
    private val used = mutableSetOf<String>()

    @Synchronized
    fun start(minutes: Int): String {
        require(minutes in 1..1440)
        stop()

        id = UUID.randomUUID().toString()
        // Int times Long is computed as Long, so the maximum of 1440 minutes gives 86,400,000 ms
        // without overflow.
        deadline = clock() + (minutes * 60_000L)
        return id
    }

    @Synchronized
    fun stop() {
        id = ""
        deadline = 0L
        pending = null
        used.clear()
    }

    @Synchronized
    fun active(): Boolean {
        return id.isNotEmpty() && clock() < deadline
    }

    @Synchronized
    fun remaining(): Long {
        return if (active()) {
            (deadline - clock()).coerceAtLeast(0L)
        } else {
            0L
        }
    }

    @Synchronized
    fun request(
        session: String,
        request: String,
    ): Boolean {
        if (!active()) return false
        if (session != id) return false
        if (!SyncPairIdentity.validId(request)) return false
        if (request in used) return false
        // At most 128 requests are admitted per session, because used is cleared only by stop.
        if (used.size >= 128) return false
        if (pending != null && clock() < requestDeadline) return false

        used += request
        pending = request
        // A request waits up to two minutes but never past the session's end, so with 50 s of the
        // session left it gets 50 s.
        requestDeadline = minOf(deadline, clock() + 120_000)
        return true
    }

    @Synchronized
    fun waiting(request: String): Boolean {
        return active() && pending == request && clock() < requestDeadline
    }

    @Synchronized
    fun decide(
        request: String,
        accepted: Boolean,
    ): Boolean {
        val approved = accepted && waiting(request)
        // pending is cleared whether the request is accepted or not, so a rejected or late request
        // frees the slot for the next one.
        if (pending == request) pending = null
        return approved
    }
}
