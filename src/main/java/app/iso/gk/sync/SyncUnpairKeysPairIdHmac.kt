/*
 * Delegates to SyncUnpairKeys.hmac as a two-argument (key, data) function object.
 */
package app.iso.gk.sync

internal class SyncUnpairKeysPairIdHmac(
    private val receiver: SyncUnpairKeys
) : (ByteArray, ByteArray) -> ByteArray {
    override fun invoke(
        key: ByteArray,
        data: ByteArray
    ): ByteArray = receiver.hmac(key, data)
}
