package app.iso.gk.sync

internal class SyncInternetRunInboxRow private constructor(
    val id: String, private val pairId: String, val role: String, val payload: String,
) {
    // Returns the first peer whose id matches this row's pairId.
    fun <Peer : Any> pairedPeer(peers: Iterable<Peer>, idFor: (Peer) -> String): Peer? =
        peers.firstOrNull { idFor(it) == pairId }

    fun canClaim(peerEnabled: Boolean, blocked: () -> Boolean): Boolean =
        role == "cloud" && peerEnabled && !blocked()

    companion object {
        // Returns null unless every field is present and not blank.
        fun read(field: (String) -> String?): SyncInternetRunInboxRow? {
            val id = field("")?.takeIf(String::isNotBlank) ?: return null
            val pairId = field("pairId")?.takeIf(String::isNotBlank) ?: return null
            val role = field("role")?.takeIf(String::isNotBlank) ?: return null
            val payload = field("payload")?.takeIf(String::isNotBlank) ?: return null
            return SyncInternetRunInboxRow(id, pairId, role, payload)
        }
    }
}
