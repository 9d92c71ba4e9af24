/*
 * Streams a UTF-8 file one character at a time and parses each non-blank line as a JSONObject, so
 * large record files are never held in memory whole.
 */
package app.iso.gk.utils

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import org.json.JSONObject

// Lazily reads one JSON object per line; a line longer than maxChars fails with the given message.
internal fun readBackupRecords(
    maxChars: Int,
    file: File,
    error: String
): Sequence<JSONObject> = sequence {
    require(maxChars > 0)
    BufferedReader(InputStreamReader(FileInputStream(file), Charsets.UTF_8), 8 * 1024).use { reader ->
        val line = StringBuilder()
        while (true) {
            val character = reader.read()
            if (character == -1) break
            if (character == '\n'.code) {
                if (line.isNotBlank()) yield(JSONObject(line.toString()))
                line.setLength(0)
            } else {
                // The check runs before appending, so a line may hold exactly maxChars characters.
                if (line.length >= maxChars) throw IllegalArgumentException(error)
                line.append(character.toChar())
            }
        }
        // Handles a last line that has no trailing newline.
        if (line.isNotBlank()) yield(JSONObject(line.toString()))
    }
}

/** The record reader under the name its callers use. */
internal object BackupRecords {
    fun read(file: File, max: Int = 8 * 1024 * 1024, error: String = "Backup record is too large"): Sequence<JSONObject> =
        readBackupRecords(max, file, error)
}
