/*
 * Frames a payload as its 32-byte SHA-256 digest followed by the payload. decode splits the digest
 * off, rehashes the body and throws IllegalArgumentException on any size or digest mismatch.
 */
package app.iso.gk.utils

import java.security.MessageDigest

object SnapshotEnvelope {
    const val MAX_PAYLOAD = 4 * 1024 * 1024

    private fun hash(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    fun encode(payload: ByteArray): ByteArray {
        require(payload.size <= MAX_PAYLOAD)
        return hash(payload) + payload
    }

    fun decode(bytes: ByteArray): ByteArray {
        // Accepts 32 to MAX_PAYLOAD + 32 bytes.
        require(bytes.size in 32 until MAX_PAYLOAD + 33)
        // A 32-byte input gives an empty body, whose digest must still match the header.
        val body = bytes.copyOfRange(32, bytes.size)
        require(MessageDigest.isEqual(hash(body), bytes.copyOfRange(0, 32)))
        return body
    }
}
