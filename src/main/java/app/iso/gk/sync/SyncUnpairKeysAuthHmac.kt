package app.iso.gk.sync

/**
 * Adapter that passes both arrays, in order, unchanged to receiver.hmac.
 */
internal class SyncUnpairKeysAuthHmac(
    private val receiver: SyncUnpairKeys
) : (ByteArray, ByteArray) -> ByteArray {
    override fun invoke(
        p1: ByteArray,
        p2: ByteArray
    ): ByteArray = receiver.hmac(p1, p2)
}
