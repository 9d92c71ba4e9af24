package app.iso.gk.sync

object SyncHttpDiagnostics {
    private val groups = setOf("devices", "pairs", "requests", "signals", "invitations", "events")
    private val children = setOf(
        "answer", "state", "changed", "copy", "join", "confirm",
    )

    /**
     * Collapses a request path into a route shape for diagnostics. Segments
     * outside the known groups and children, such as IDs, become `item` or
     * `unknown`, and the query string is ignored.
     */
    fun route(path: String): String {
        val segments = path.substringBefore('?').split('/').filter { it.isNotEmpty() }
        val group = segments.firstOrNull()?.takeIf(groups::contains) ?: return "unknown"
        if (segments.size == 1) return group
        // The second segment is treated as an item id, so the child is the third:
        // /requests/42/answer gives requests.answer, /requests/42 gives requests.item.
        val child = segments.getOrNull(2)
            ?.takeIf(children::contains)
            ?: "item"
        return "$group.$child"
    }

    fun fields(path: String, status: Int, method: String): Map<String, Any> = mapOf(
        "route" to route(path),
        "status" to status,
        "method" to method.takeIf { it in supportedMethods }.orEmpty(),
    )

    private val supportedMethods = setOf("GET", "POST", "DELETE")
}
