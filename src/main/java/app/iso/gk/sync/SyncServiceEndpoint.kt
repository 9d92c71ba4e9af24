package app.iso.gk.sync

/**
 * Returns the sync host for development or release builds.
 */
object SyncServiceEndpoint {
    /**
     * Only development = true selects the development host.
     */
    fun host(development: Boolean): String =
        if (development) "sync-dev.example" else "sync.example"
}
