package app.iso.gk.sync

/** The per-device sync switch as a permission: a device switched off neither sends nor receives. */
object SyncPeerPermission {
    fun allowed(enabled: Boolean): Boolean = enabled

    fun requireAllowed(enabled: Boolean) {
        if (!allowed(enabled)) throw IllegalStateException("Sync with this device is off")
    }
}
