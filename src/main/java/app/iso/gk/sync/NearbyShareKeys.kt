package app.iso.gk.sync

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Keys of a nearby Quick Share between unpaired devices: an ephemeral P-256 key per session or
 * request, an ECDH secret bound to both request ids and both public keys, and the short code that
 * both users compare before anything is sent.
 */
object NearbyShareKeys {
    fun create(): KeyPair = KeyPairGenerator.getInstance("EC").run {
        initialize(ECGenParameterSpec("secp256r1"))
        generateKeyPair()
    }

    /**
     * The same 32 bytes on both sides: the receiver passes its session key and the sender's public
     * key, the sender its request key and the receiver's advertised key.
     */
    fun derive(keys: KeyPair, peerPublic: ByteArray, target: String, source: String, receiver: Boolean): ByteArray {
        val peer = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(peerPublic))
        val shared = KeyAgreement.getInstance("ECDH").run {
            init(keys.private)
            doPhase(peer, true)
            generateSecret()
        }
        val own = keys.public.encoded
        val (senderKey, receiverKey) = if (receiver) peerPublic to own else own to peerPublic
        try {
            return hmac(shared, "obvoto-nearby-share-v1", target, source) {
                update(senderKey)
                update(receiverKey)
            }
        } finally {
            shared.fill(0)
        }
    }

    /** The name another device claims, as shown before it is verified. */
    fun claimedName(name: String): String = cleanSyncDeviceName(name).ifBlank { "Nearby device" }

    /** Six digits that both screens show for the same connection, sender name and file count. */
    fun comparisonCode(secret: ByteArray, connectionRef: String, target: String, source: String, name: String, count: Int): String {
        val digest = hmac(secret, "obvoto-nearby-compare-v1", connectionRef, target, source, name, count.toString()) {}
        val value = ((digest[0].toInt() and 0x7f) shl 24) or ((digest[1].toInt() and 0xff) shl 16) or
            ((digest[2].toInt() and 0xff) shl 8) or (digest[3].toInt() and 0xff)
        return (value % 1_000_000).toString().padStart(6, '0')
    }

    /** The receiver must accept and echo the code this side showed. */
    fun requireAcceptance(accepted: Boolean, echoed: String, expected: String) {
        check(accepted) { "The other device declined" }
        check(MessageDigest.isEqual(echoed.toByteArray(), expected.toByteArray())) { "The comparison codes did not match" }
    }

    private fun hmac(key: ByteArray, vararg parts: String, more: Mac.() -> Unit): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            update(parts.joinToString("\u0000", postfix = "\u0000").toByteArray())
            more()
            doFinal()
        }
}
