package app.iso.gk.utils

import android.content.Context

import app.iso.gk.model.MediaItemObj

import java.security.MessageDigest

/**
 * A full-content identity: SHA-256 over the complete stream of the item's URI.
 * Returns null when the URI cannot be opened or the number of bytes read
 * differs from the recorded size.
 */
object FileContentFingerprint {
    fun read(
        context: Context,
        media: MediaItemObj,
        checkCancelled: () -> Unit,
    ): VideoSimilarity.Print? {
        val digest = MessageDigest.getInstance("SHA-256")
        // A null URI or an unopenable stream yields null before any print is built.
        val bytes = context.contentResolver.openInputStream(media.uri ?: return null)?.use { input ->
            val buffer = ByteArray(64 * 1024)
            var total = 0L
            while (true) {
                // Checked once per 64 KiB chunk so long files can be cancelled; whatever it throws
                // propagates.
                checkCancelled()
                val read = input.read(buffer)
                // Only -1 ends the stream; zero-length reads are skipped and the loop continues.
                if (read < 0) break
                if (read > 0) {
                    digest.update(buffer, 0, read)
                    total += read
                }
            }
            total
        } ?: return null
        // A count that differs from the recorded size means the content changed, so no print is
        // returned.
        if (bytes != media.size) return null
        // Key, size and duration (both the byte count) and the digest carry data. The digest is 64 lowercase hex
        // characters prefixed with "file:".
        return VideoSimilarity.Print(
            key = media.uri.toString(),
            size = bytes,
            width = 0,
            height = 0,
            duration = bytes,
            hashes = emptyList(),
            colors = emptyList(),
            digest = "file:${digest.digest().joinToString("") { "%02x".format(it) }}",
        )
    }
}
