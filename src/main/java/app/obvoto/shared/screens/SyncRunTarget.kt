package app.obvoto.shared.screens

internal data class SyncRunTarget(
    val peer: String,
    // Null means the complete pairing.
    val folder: String? = null,
) {
    fun includes(other: SyncRunTarget): Boolean =
        peer == other.peer && (folder == null || folder == other.folder)

    companion object {
        // Only a busy state with a known peer and folder yields a running target.
        fun active(busy: Boolean, peer: String, folder: String): SyncRunTarget? =
            if (busy && peer.isNotBlank() && folder.isNotBlank())
                SyncRunTarget(peer = peer, folder = folder)
            else null
    }
}
