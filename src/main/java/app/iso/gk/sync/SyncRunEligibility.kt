/*
 * Decides which folder mappings of one peer may start now. select does the filtering for any row
 * type by converting each row to a Mapping through eligibility, and ids applies it to plain
 * Mapping rows and returns their ids. The other checks report whether every requested mapping is
 * already in flight and whether a mode name matches a SyncPlan.Mode entry.
 */
package app.iso.gk.sync

/** Rules that decide whether a folder mapping can start now. */
object SyncRunEligibility {
    const val ALREADY_RUNNING = "This folder sync is already running. Its progress is shown below."
    const val CATEGORY_DISABLED = "Turn on a Sync category for this device before running this folder."

    /**
     * Pairing the peer with the mapping id keeps the same mapping id under two peers apart.
     */
    data class Key(val peerId: String, val mappingId: String)

    data class Mapping(
        val peerId: String,
        val id: String,
        val remoteId: String,
        val enabled: Boolean,
        val consent: String,
        val valid: Boolean = true,
        val categoryEnabled: Boolean = true
    ) {
        /**
         * Consent must equal "accepted" exactly, and the three ids must not be blank.
         */
        val canRun: Boolean
            get() = peerId.isNotBlank() && id.isNotBlank() && remoteId.isNotBlank() &&
                enabled && categoryEnabled && consent == "accepted" && valid
    }

    fun ids(
        peerId: String,
        mappings: List<Mapping>,
        requested: List<String>? = null,
        inFlight: Set<Key> = emptySet()
    ): List<String> = select(peerId, mappings, requested, inFlight) { it }.map { it.id }

    /**
     * An empty request gives false, so asking for nothing never counts as already running.
     */
    fun alreadyRunning(peer: String, requested: List<String>, inFlight: Set<Key>): Boolean =
        requested.isNotEmpty() &&
            requested.all { inFlight.contains(Key(peer, it)) }

    fun supportsMode(mode: String): Boolean = SyncPlan.Mode.entries.any { it.name == mode }

    internal fun <T> select(
        peerId: String,
        mappings: List<T>,
        requested: List<String>? = null,
        inFlight: Set<Key> = emptySet(),
        eligibility: (T) -> Mapping
    ): List<T> {
        if (peerId.isBlank()) return emptyList()
        // A null request allows every mapping, while an empty list allows none.
        val selected = requested?.toSet()
        val seen = mutableSetOf<String>()
        // seen.add runs last, so only a row that passes every other check claims its id; with two
        // eligible rows with id "m1", only the first is kept.
        return mappings.filter { item ->
            val row = eligibility(item)
            row.peerId == peerId && row.canRun &&
                (selected == null || selected.contains(row.id)) &&
                Key(peerId, row.id) !in inFlight && seen.add(row.id)
        }
    }
}
