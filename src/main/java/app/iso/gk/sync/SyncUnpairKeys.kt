package app.iso.gk.sync

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Keys derived from a pairing secret for unpairing: the pair id the server knows and the removal auth key. */
internal object SyncUnpairKeys {
    fun hmac(key: ByteArray, data: ByteArray): ByteArray = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(key, "HmacSHA256"))
        doFinal(data)
    }

    /** The same id as [SyncPush.pairId] for this pairing. */
    fun pairId(key: ByteArray): String =
        SyncUnpairKeysPairIdHmac(this)(key, SyncPushWire.derivationContext("pair")).joinToString("") { "%02x".format(it) }

    fun auth(key: ByteArray): ByteArray = SyncUnpairKeysAuthHmac(this)(key, SyncPushWire.derivationContext("unpair"))
}
