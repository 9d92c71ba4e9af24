/*
 * Derives an order-independent SHA-256 hex key from distinct folders, with trailing slashes
 * trimmed, or from the media list when no folders are given.
 */
package app.iso.gk.utils

import java.nio.ByteBuffer
import java.security.MessageDigest

object DuplicateScanAdmission {
    fun key(folders: List<String>, media: List<String>): String? {
        val normalizedFolders = folders.takeIf(List<String>::isNotEmpty)
            ?.map { it.trimEnd('/') } ?: media
        val fingerprint = normalizedFolders.distinct().sorted()
        if (fingerprint.isEmpty()) return null
        return MessageDigest.getInstance("SHA-256").run {
            // The leading byte keeps folder-based and media-based keys apart.
            update((if (folders.isEmpty()) 2 else 1).toByte())
            fingerprint.forEach {
                val bytes = it.toByteArray()
                // The length prefix keeps "ab","c" and "a","bc" from hashing alike.
                update(ByteBuffer.allocate(4).putInt(bytes.size).array())
                update(bytes)
            }
            digest()
        }.joinToString("") { "%02x".format(it) }
    }
}
