/*
 * Carries the opening handshake that a sync sender puts on the wire, and checks it on the
 * receiving side. read rebuilds it from lookups the caller supplies, and fields flattens it back
 * under the same keys. exchange sends it merged over extra metadata, then passes the peer's reply
 * to SyncTransferWelcome.requireAccepted, which throws if the reply was rejected.
 */
package app.iso.gk.sync

data class SyncTransferHello(
    val pairId: String,
    val share: String,
    val deviceId: String,
    val sourceRoot: String = "",
    val cloudEpoch: String = "",
    val fileTrace: Boolean = false,
    val keepAlive: Boolean = false,
    val persistentControl: Boolean = false
) {
    /**
     * True only when the persistent-control flag is set and the share is blank, meaning the
     * connection carries no share.
     */
    val controlOnly: Boolean
        get() = persistentControl && share.isBlank()

    fun requireIdentity(authenticatedPair: String, savedDevice: String) {
        require(pairId == authenticatedPair) { "Sync pairing identity does not match" }
        // A blank device id on either side skips the device check; for example, a saved device of
        // "" accepts any deviceId.
        require(deviceId.isBlank() || savedDevice.isBlank() || deviceId == savedDevice) {
            "Sync device identity does not match this pairing"
        }
    }

    fun fields(): Map<String, Any> = mapOf(
        "id" to pairId,
        "share" to share,
        "deviceId" to deviceId,
        "sourceRoot" to sourceRoot,
        "cloudEpoch" to cloudEpoch,
        "fileTrace" to fileTrace,
        "keepAlive" to keepAlive,
        "persistentControl" to persistentControl
    )

    fun <Reply> exchange(
        metadata: Map<String, Any>,
        send: (Map<String, Any>) -> Unit,
        receive: () -> Reply,
        accepted: (Reply) -> Boolean,
        rejection: (Reply) -> String
    ): Reply {
        // The hello fields are added last, so they override any metadata entry that uses the same
        // key.
        send(metadata + fields())
        val reply = receive()
        SyncTransferWelcome.requireAccepted(accepted(reply), rejection(reply))
        return reply
    }

    companion object {
        fun requireCurrentKey(authenticatedKey: String, savedKey: String) {
            // Uses check rather than require, so a mismatch raises IllegalStateException; a blank
            // key fails even when the saved key is also blank.
            check(authenticatedKey.isNotBlank() && authenticatedKey == savedKey) {
                "Pair changed; reconnect"
            }
        }

        fun read(text: (String) -> String, flag: (String) -> Boolean): SyncTransferHello =
            SyncTransferHello(
                pairId = text("id"),
                share = text("share"),
                deviceId = text("deviceId"),
                sourceRoot = text("sourceRoot"),
                cloudEpoch = text("cloudEpoch"),
                fileTrace = flag("fileTrace"),
                keepAlive = flag("keepAlive"),
                persistentControl = flag("persistentControl")
            )
    }
}
