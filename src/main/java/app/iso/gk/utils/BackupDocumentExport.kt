/*
 * Guards a single-document destination by reading at most one byte through `openInput`, calling
 * `openOutput` only when that stream is already at its end. Unreadable, unopenable or non-empty
 * targets produce an IOException with a user-facing message.
 */
package app.iso.gk.utils

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Opens a user-selected backup destination only after checking that it is
 * empty. Existing data is read and rejected without writing to it.
 */
object BackupDocumentExport {
    fun openEmptyDocument(
        openInput: () -> InputStream?,
        openOutput: () -> OutputStream?,
        checkCancelled: () -> Unit
    ): OutputStream {
        checkCancelled()
        // Only IOException is rewrapped; any other exception from `openInput` propagates
        // unchanged.
        val existing = try {
            openInput()
        } catch (error: IOException) {
            throw IOException(
                "Cannot read this destination before writing. Use Save new backup in a folder, or choose another provider. ${error.message.orEmpty()}",
                error
            )
        }
        if (existing == null) {
            throw IOException(
                "Cannot check the backup destination. Use Save new backup in a folder, or choose another provider."
            )
        }
        existing.use {
            // One byte decides the case, so a 1-byte document is refused just like a large one,
            // and the input stream is closed before any output is opened.
            if (it.read() != -1) {
                throw IOException(
                    "This document already contains data and was left unchanged. Save the backup with a new name."
                )
            }
        }
        checkCancelled()
        return openOutput() ?: throw IOException(
            "Cannot write the backup destination. Choose another location."
        )
    }
}
