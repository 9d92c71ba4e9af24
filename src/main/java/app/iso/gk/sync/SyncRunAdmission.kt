/*
 * Acts as a single-slot gate for sync runs. reserve hands out a Ticket for one peer's folder ids,
 * retain and complete shrink the remaining set, and release or cancel frees the slot. Operations
 * check the ticket by identity, so a stale ticket gets null or false and changes nothing.
 */
package app.iso.gk.sync

class SyncRunAdmission {
    class Ticket(val peer: String, val folderCount: Int)

    private var owner: Ticket? = null
    private var remaining: Set<String> = emptySet()

    val busy: Boolean get() = owner != null

    fun pairProgress(peer: String, id: String): SyncPairProgress? {
        val active = owner
        return if (active?.peer == peer && id in remaining) {
            // folderCount is fixed at reservation, so with 3 folders and 1 completed the result is
            // 2 of 3. Folders dropped by retain also count as passed.
            SyncPairProgress(active.folderCount - remaining.size + 1, active.folderCount)
        } else null
    }

    val inFlight: Set<SyncRunEligibility.Key>
        get() {
            val active = owner ?: return emptySet()
            return remaining.mapTo(linkedSetOf()) { SyncRunEligibility.Key(active.peer, it) }
        }

    fun owns(ticket: Ticket) = owner === ticket

    fun reserve(peer: String, ids: List<String>): Ticket? {
        // Duplicate ids collapse into one entry: ["a", "a", "b"] gives folderCount 2.
        if (busy || peer.isBlank() || ids.isEmpty() || ids.any { it.isBlank() }) return null
        remaining = ids.toSet()
        return Ticket(peer, remaining.size).also { owner = it }
    }

    fun retain(ticket: Ticket, eligible: Set<String>, requireAll: Boolean = false): Set<String>? {
        if (!owns(ticket)) return null
        if (requireAll && !eligible.containsAll(remaining)) {
            error("Folder settings changed; review the Sync request")
        }
        remaining = remaining intersect eligible
        return remaining
    }

    fun complete(ticket: Ticket, id: String) = complete(ticket, listOf(id))

    fun complete(ticket: Ticket, ids: List<String>): Boolean {
        // The call is all or nothing: one unknown or already-completed id makes it return false
        // without removing any ids.
        if (!owns(ticket) || ids.isEmpty() || !remaining.containsAll(ids)) return false
        remaining -= ids.toSet()
        return true
    }

    fun release(ticket: Ticket): Boolean {
        if (!owns(ticket)) return false
        owner = null
        remaining = emptySet()
        return true
    }

    fun cancel(peer: String? = null): Boolean {
        val active = owner
        return active != null && (peer == null || active.peer == peer) && release(active)
    }
}
