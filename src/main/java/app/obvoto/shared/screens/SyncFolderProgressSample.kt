package app.obvoto.shared.screens

/**
 * Counters of one folder's sync run. exact is set when the counts come from the peer's own
 * counters rather than from the legacy completed count.
 */
data class SyncFolderProgressSample(
    val completed: Int,
    val total: Int,
    val bytes: Long,
    val totalBytes: Long,
    val preparing: Boolean = false,
    val exact: Boolean = false,
    val incoming: Boolean = false,
)
