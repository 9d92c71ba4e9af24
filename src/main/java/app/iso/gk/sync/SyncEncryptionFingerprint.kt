/*
 * Derives a short code that two devices compare to confirm they hold the same 32-byte secret.
 * Sorting the identities gives both sides the same code whichever device is listed first. They are
 * hashed with the secret through the supplied SHA-256 function, and the first 16 bytes are shown
 * as eight groups of four uppercase hex digits.
 */
package app.iso.gk.sync

import kotlin.text.HexFormat

internal object SyncEncryptionFingerprint {
    private const val DOMAIN = "obvoto-device-key-verification-v1\n"
    private val uuid = Regex("")

    fun validIdentity(value: String) = uuid.matches(value)

    fun code(
        secret: ByteArray,
        firstDevice: String,
        secondDevice: String,
        sha256: (ByteArray) -> ByteArray,
    ): String {
        require(secret.size == 32)
        require(validIdentity(firstDevice) && validIdentity(secondDevice) && firstDevice != secondDevice)
        val identities = listOf(firstDevice, secondDevice).sorted().joinToString("\n")
        val material = (DOMAIN + identities).encodeToByteArray()
        // One zero byte separates the identity text from the secret.
        val input = ByteArray(material.size + 1 + secret.size)
        try {
            material.copyInto(input)
            secret.copyInto(input, material.size + 1)
            val generated = sha256(input)
            check(generated.size == 32)
            return generated.copyOfRange(0, 16)
                .toHexString(HexFormat.UpperCase)
                .chunked(4)
                .joinToString(" ")
        } finally {
            // Clears the buffer holding the copied secret even when hashing throws.
            input.fill(0)
        }
    }
}
