/*
 * Hashes and checks 6–12 digit profile codes with PBKDF2, storing records as "iterations:base64
 * salt:base64 hash". Both public methods zero the caller's CharArray in a finally block, even when
 * they fail, so callers cannot reuse the array afterwards. verify accepts only records that use
 * the current iteration count and the exact salt and hash sizes.
 */
package app.iso.gk.utils

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** PBKDF2-HMAC-SHA256 hashing for local profile entry codes. */
object ProfileCodeHash {
    private const val ITERATIONS = 600_000
    /**
     * Only ASCII digits count, so other numeral characters are rejected.
     */
    fun valid(code: CharArray) = code.size in 6..12 && code.all { it in '0'..'9' }
    fun create(code: CharArray): String {
        try {
            require(valid(code)) { "Use 6–12 digits" }
            // Each record gets a fresh random 16-byte salt, so equal codes produce different
            // records.
            val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
            val hash = derive(code, salt, ITERATIONS)
            return "$ITERATIONS:${Base64.getEncoder().encodeToString(salt)}:${Base64.getEncoder().encodeToString(hash)}"
        } finally { code.fill('\u0000') }
    }
    fun verify(code: CharArray, record: String): Boolean {
        try {
            // A valid record is 76 characters long: 6 for "600000", 24 for the salt, 44 for the
            // hash and 2 separators. Any parse or decode error makes runCatching return false.
            return valid(code) && record.length in 70..128 && runCatching {
                val parts = record.split(':'); require(parts.size == 3); val iterations = parts[0].toInt()
                require(iterations == ITERATIONS); val salt = Base64.getDecoder().decode(parts[1])
                val hash = Base64.getDecoder().decode(parts[2]); require(salt.size == 16 && hash.size == 32)
                // Compares the two hashes in constant time.
                MessageDigest.isEqual(hash, derive(code, salt, iterations))
            }.getOrDefault(false)
        } finally { code.fill('\u0000') }
    }
    private fun derive(code: CharArray, salt: ByteArray, iterations: Int): ByteArray {
        // Asks for a 256-bit key, which gives the 32 bytes that verify expects.
        val spec = PBEKeySpec(code, salt, iterations, 256)
        try { return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded }
        // Wipe the spec's internal copy of the code.
        finally { spec.clearPassword() }
    }
}
