package app.iso.gk.utils

import java.io.File

/** Append-only local event log; one file rolls over before it can consume unbounded storage. */
internal class DiagnosticJournal(
    private val directory: File,
    private val maxBytes: Long = 512 * 1024,
) {
    @Synchronized
    fun append(record: String) {
        directory.mkdirs()
        val active = File(directory, "events.log")
        val line = "${record.take(16 * 1024)}\n"
        // Rolls over when the next line would pass maxBytes. Only one older file is kept, so the
        // two files stay near 2 × maxBytes.
        if (active.length() + line.toByteArray().size > maxBytes) {
            val rolled = File(directory, "events.previous.log")
            rolled.delete()
            // If the rename fails, this throws and the line is not written.
            check(!active.exists() || active.renameTo(rolled))
        }
        active.appendText(line)
    }
}
