/*
 * Holds which folder of a batch is being synced, with optional pair progress and a discovering
 * flag, and flattens it to named integers for fields and back through read.
 */
package app.iso.gk.sync

data class SyncFolderBatchProgress(
    val current: Int, val total: Int, val pair: SyncPairProgress? = null,
    val discovering: Boolean = false
) {
    val label get() = if (discovering) "Folder $current of $total found" else "$current / $total folders"

    /**
     * discovering appears only as 1 when set; pair fields follow the folder keys and win on any
     * shared name.
     */
    internal fun fields(): Map<String, Int> =
        mapOf("folderNumber" to current, "folderTotal" to total) +
            (pair?.fields().orEmpty()) +
            if (discovering) mapOf("discovering" to 1) else emptyMap()

    companion object {
        internal fun read(number: (String) -> Long?): SyncFolderBatchProgress? {
            val current = number("folderNumber") ?: return null
            val total = number("folderTotal") ?: return null
            // Accept only 1 <= current <= total <= 50000.
            if (1L <= current && current <= total && total <= 50_000L) {
                return SyncFolderBatchProgress(current.toInt(), total.toInt(), SyncPairProgress.read(number),
                    number("discovering") == 1L)
            }
            return null
        }
    }
}
