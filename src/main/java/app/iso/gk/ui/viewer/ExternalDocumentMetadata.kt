package app.iso.gk.ui.viewer

import java.nio.ByteBuffer
import java.security.MessageDigest

/** Helpers for documents opened from other apps. */
object ExternalDocumentMetadata {
    /** Deterministic id derived from the SHA-256 digest of the URI. */
    fun stableId(uri: String): Long {
        // The same URI string always yields the same id; ByteBuffer reads the first 8 digest bytes
        // big-endian, and setting the sign bit keeps these ids negative.
        val digest = MessageDigest.getInstance("SHA-256").digest(uri.toByteArray(Charsets.UTF_8))
        // The sign bit is always set, so every id is negative.
        return ByteBuffer.wrap(digest).long or Long.MIN_VALUE
    }

    /** A display name without path separators, control characters, or unbounded length. */
    fun safeName(value: String?, fallback: String?): String =
        (value ?: fallback ?: "Document")
            .replace('\\', '/')
            .substringAfterLast('/')
            .filterNot(Char::isISOControl)
            .take(512)
            .takeUnless { it.isBlank() || it == "." || it == ".." } ?: "Document"
}
