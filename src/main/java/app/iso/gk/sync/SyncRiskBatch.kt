/*
 * Holds the exact set of files a peer asks to send and answers whether one path, hash and size
 * belongs to it. The constructor checks the count and each entry before removing duplicates, and
 * the companion builds batches from read fields or plan actions and makes the op maps for offer,
 * wait and status messages.
 */
package app.iso.gk.sync

/** One peer-consented exact-file approval scope. Accepting cannot authorize a future file. */
internal class SyncRiskBatch(files: List<File>) {
    data class File(val path: String, val hash: String, val size: Long) {
        fun fields() = mapOf<String, Any>("path" to path, "hash" to hash, "size" to size)
    }

    init {
        // The count is checked before duplicates are removed, so repeated entries still count
        // toward maxFiles.
        require(files.size in 1..maxFiles) { "Invalid Sync file approval count" }
        require(files.all { SyncPlan.validPath(it.path) && sha256.matches(it.hash) && it.size >= 0L }) {
            "Invalid file in Sync approval batch"
        }
    }

    /**
     * Data-class equality collapses entries that match in path, hash and size, and toSet keeps
     * first-seen order for files.
     */
    private val identities = files.toSet()
    val files = identities.toList()

    fun offerFields() = mapOf<String, Any>("op" to "riskOffer", "files" to files.map { it.fields() })

    /**
     * A file is permitted only when all three fields match, so the same path with a changed hash
     * or size is refused.
     */
    fun permits(path: String, hash: String, size: Long) =
        File(path, hash, size) in identities

    companion object {
        const val approvalMillis = 600_000L
        const val maxFiles = 10_000
        /**
         * 600,000 plus 60,000 gives 660,000 ms.
         */
        const val waitMillis = approvalMillis + 60_000L
        private val sha256 = Regex("[0-9a-f]{64}")
        val waitFields = mapOf("op" to "riskWait")

        fun read(count: Int, field: (Int) -> File): SyncRiskBatch {
            require(count in 1..maxFiles) { "Invalid Sync file approval count" }
            return SyncRiskBatch((0 until count).map(field))
        }

        fun forActions(actions: List<SyncPlan.Action>) =
            SyncRiskBatch(actions.map { File(it.target, it.hash, it.size) })

        fun statusFields(request: String) = mapOf("op" to "riskStatus", "request" to request)
        fun offered(request: String) = mapOf("request" to request, "decision" to "pending")

        fun statusReply(request: String, expected: String, current: () -> String): Map<String, String> {
            // current is evaluated only after the request id matches.
            if (request != expected) throw IllegalArgumentException("Invalid Sync file approval request")
            return mapOf("decision" to current())
        }
    }
}
