package app.iso.gk.sync

// Tracks pending filesystem changes per key and reports a change as ready once
// it has stayed quiet for quietMillis.
internal class SyncInstantChanges<Key> {
    class Change(internal val at: Long)
    private val pending = linkedMapOf<Key, Change>()

    fun changed(key: Key, now: Long) {
        pending[key] = Change(now)
    }

    fun retain(keys: Set<Key>) {
        pending.keys.retainAll(keys)
    }

    fun ready(key: Key, now: Long): Change? =
        pending[key]?.takeIf { now >= it.at && now - it.at >= quietMillis }

    fun consume(key: Key, change: Change): Boolean {
        if (pending[key] !== change) return false
        pending.remove(key)
        return true
    }

    companion object {
        const val quietMillis = 1_500L

        // Service files that never count as user changes.
        fun ignoredName(name: String): Boolean =
            name == ".nomedia" || name.startsWith(".obvoto-sync")

        fun includesFile(path: String, options: SyncOptions): Boolean =
            SyncPlan.validPath(path) &&
                path.split('/').none(::ignoredName) &&
                options.includes(path)

        fun includesDirectory(path: String, options: SyncOptions): Boolean =
            SyncDirectoryBatches.allowed(path, options) &&
                path.split('/').none(::ignoredName)
    }
}
