package app.iso.gk.sync

/**
 * Scheduling order for an automatic run: the preferred device first, then
 * the other devices in order; the first online one with folders to run wins.
 */
object SyncAutoRunOrder {
    data class DeviceRun(
        val peerId: String,
        val mappingIds: List<String>,
    )

    fun next(
        peers: List<String>,
        preferred: String,
        online: Set<String>,
        folders: (String) -> List<String>,
    ): SyncRunEligibility.Key? =
        nextBatch(peers, preferred, online, folders)?.let {
            /**
             * first() cannot fail because nextBatch never returns empty mappings.
             */
            SyncRunEligibility.Key(it.peerId, it.mappingIds.first())
        }

    fun nextBatch(
        peers: List<String>,
        preferred: String,
        online: Set<String>,
        folders: (String) -> List<String>,
    ): DeviceRun? {
        // Preferred goes first only if non-blank and listed. Duplicates collapse, so peers [b, a,
        // b] with preferred a give [a, b].
        val ordered = (listOfNotNull(preferred.takeIf { it.isNotBlank() && it in peers }) +
            peers.filter { it.isNotBlank() && it != preferred }).distinct()
        return ordered.firstNotNullOfOrNull { device ->
            if (device !in online) return@firstNotNullOfOrNull null
            val mappings = folders(device)
            mappings.takeIf { it.isNotEmpty() }?.let { DeviceRun(device, it) }
        }
    }
}
