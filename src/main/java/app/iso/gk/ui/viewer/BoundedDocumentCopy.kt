/*
 * Streams a document into an output, capped at a byte limit, and returns the byte count at end of
 * stream. It throws IOException when the limit is exceeded, a read returns nothing, or copying is
 * cancelled or the thread interrupted.
 */
package app.iso.gk.ui.viewer

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

internal object BoundedDocumentCopy {
    const val MAX_PDF_BYTES = 256L * 1024L * 1024L

    fun copy(
        input: InputStream,
        output: OutputStream,
        limit: Long = MAX_PDF_BYTES,
        cancelled: () -> Boolean = { false },
    ): Long {
        require(limit >= 0L)
        val buffer = ByteArray(64 * 1024)
        var copied = 0L
        while (!cancelled() && !Thread.currentThread().isInterrupted) {
            val remaining = limit - copied
            // Ask for one byte past the limit so an oversized document is detected.
            val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining + 1L).toInt())
            if (read < 0) return copied
            if (read == 0) throw IOException("Document provider returned no data")
            copied += read
            // For example, with limit 100 the first read asks for 101 bytes. Receiving 101 throws
            // before anything is written, while receiving exactly 100 and then end of stream
            // returns 100.
            if (copied > limit) {
                throw IOException("This document exceeds the in-app preview size limit.")
            }
            if (cancelled()) break
            output.write(buffer, 0, read)
        }
        throw IOException("Document opening cancelled")
    }
}
