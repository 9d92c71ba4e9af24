/*
 * Builds and reads the "ping" messages that exchange folder offers, Cloud changes and acceptances
 * between peers. A sender builds one with request or runRequest. respond handles it by feeding
 * each key's rows to callbacks in a fixed order, then answers with replies, destinations and
 * outgoing changes, which the sender passes to applyReply. Rows stays generic, and all reads and
 * writes go through caller lambdas.
 */
package app.iso.gk.sync

object SyncFolderControl {
    const val runFoldersKey = "runFolders"
    const val deliveryRetryMillis = 1500L
    private const val foldersKey = "folders"
    private const val repliesKey = "folderReplies"
    private const val offersKey = "offers"
    private const val handoffsKey = "folderCloudChanges"
    private const val acceptedRepliesKey = "acceptedFolderReplies"
    private const val acceptedDestinationsKey = "acceptedFolderDestinations"
    private const val operation = "ping"

    data class Acceptance<Rows : Any>(val replies: Rows, val destinations: Rows)

    fun <Rows : Any> request(
        offers: Rows,
        handoffs: Rows,
        acceptance: Acceptance<Rows>? = null
    ) = buildMap<String, Any?> {
        put("op", operation)
        put(offersKey, offers)
        put(handoffsKey, handoffs)
        /**
         * Acceptance keys appear only when an acceptance is given, so the rows lambda in respond
         * must cope with those keys being absent.
         */
        acceptance?.let {
            put(acceptedRepliesKey, it.replies)
            put(acceptedDestinationsKey, it.destinations)
        }
    }

    fun <Rows : Any> runRequest(ids: Rows) = mapOf("op" to operation, runFoldersKey to ids)

    fun runIds(values: List<*>): List<String> {
        // Accepts 1 to 1000 entries, each a non-blank string; duplicates are dropped after
        // validation, so ["a", "a"] yields ["a"].
        require(values.size in 1..1000) { "Invalid folder run request" }
        return values.map {
            require(it is String && it.isNotBlank()) { "Invalid folder in run request" }
            it
        }.distinct()
    }

    /** Reply order: learn, receive Cloud changes, apply acceptance, receive offers, then read
     * destinations. */
    fun <Rows : Any, Peer> respond(
        rows: (String) -> Rows,
        learnControl: () -> Unit,
        receiveHandoffs: (Rows) -> Unit,
        receiveOffers: (Rows) -> Rows,
        currentPeer: () -> Peer,
        destinations: (Peer) -> Rows,
        outgoingHandoffs: (Peer) -> Rows,
        controlFields: (Peer) -> Map<String, Any?>,
        receiveAcceptance: (Rows, Rows) -> Unit = { _, _ -> }
    ): Map<String, Any?> {
        learnControl()
        receiveHandoffs(rows(handoffsKey))
        receiveAcceptance(rows(acceptedRepliesKey), rows(acceptedDestinationsKey))
        val replies = receiveOffers(rows(offersKey))
        val peer = currentPeer()
        // controlFields is added last, so any key it shares with the three reply keys replaces
        // that entry.
        return mapOf(
            repliesKey to replies,
            foldersKey to destinations(peer),
            handoffsKey to outgoingHandoffs(peer)
        ) + controlFields(peer)
    }

    /** Applies a reply in this order: learn, receive Cloud changes, then replies and destinations. */
    fun <Rows : Any> applyReply(
        rows: (String) -> Rows?,
        empty: Rows,
        welcomeFolders: Rows,
        learnControl: () -> Unit,
        receiveHandoffs: (Rows) -> Unit,
        receiveReplies: (Rows, Rows) -> Unit
    ) {
        learnControl()
        // A missing folders key falls back to welcomeFolders, not to empty.
        receiveHandoffs(rows(handoffsKey) ?: empty)
        receiveReplies(rows(repliesKey) ?: empty, rows(foldersKey) ?: welcomeFolders)
    }
}
