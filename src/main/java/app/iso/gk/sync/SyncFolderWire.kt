/*
 * Builds the string-keyed maps sent for folder offers, replies, removals and destinations.
 * Offer.fields writes every required field and adds each optional one only when it is non-null,
 * while reply copies a fixed key list from a caller-supplied getter.
 */
package app.iso.gk.sync

object SyncFolderWire {
    data class Offer(
        val id: String,
        val peer: String,
        val name: String,
        val mode: String,
        val connection: String,
        val options: SyncOptions,
        val status: String,
        val default: Boolean,
        val auto: Boolean,
        val revision: String? = null,
        val requestedDestination: String? = null,
        val retryToken: String? = null,
        val sourcePath: String? = null,
        val tool: String? = null,
    ) {
        fun fields(): Map<String, Any> = buildMap {
            put("id", id)
            // The peer is written under the key pair, matching the key that removed uses.
            put("pair", peer)
            put("name", name)
            put("mode", mode)
            // deleteSync is derived: true only for mode TWO_WAY, so ONE_WAY gives false.
            put("deleteSync", mode == "TWO_WAY")
            put("connection", connection)
            put("options", options.saved())
            put("status", status)
            put("default", default)
            put("auto", auto)
            revision?.let { put("revision", it) }
            requestedDestination?.let { put("requestedDestination", it) }
            retryToken?.let { put("retryToken", it) }
            sourcePath?.let { put("sourcePath", it) }
            tool?.let { put("tool", it) }
        }
    }

    /**
     * Keys come out in replyKeys order, and any key whose value is null is left out.
     */
    fun reply(value: (String) -> Any?): Map<String, Any> = replyKeys.mapNotNull { key ->
        value(key)?.let { key to it }
    }.toMap()

    fun removed(id: String, peer: String): Map<String, Any> = mapOf(
        "id" to id, "pair" to peer, "status" to "removed",
    )

    /**
     * path is included only when it is given.
     */
    fun destination(id: String, name: String, scheduleHours: Int, path: String? = null): Map<String, Any> = buildMap {
        put("id", id)
        put("name", name)
        put("scheduleHours", scheduleHours)
        path?.let { put("path", it) }
    }

    private val replyKeys = listOf(
        "id", "pair", "status", "destination", "localName", "revision",
        "mode", "deleteSync", "options",
    )
}
