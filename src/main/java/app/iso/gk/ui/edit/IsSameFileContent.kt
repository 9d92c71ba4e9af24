/*
 * Reports whether the file at previousPath holds the same bytes as candidate, comparing lengths
 * first and then 8 KB chunks.
 */
package app.iso.gk.ui.edit

import java.io.File

internal fun isSameFileContent(previousPath: String?, candidate: File): Boolean {
    // A null path or a length mismatch returns false without opening either file.
    if (previousPath == null || File(previousPath).length() != candidate.length()) return false
    File(previousPath).inputStream().use { previous ->
        candidate.inputStream().use { next ->
            val first = ByteArray(8192)
            val second = ByteArray(8192)
            while (true) {
                val read = previous.read(first)
                if (read < 0) return true
                if (next.read(second) != read) return false
                for (index in 0 until read) if (first[index] != second[index]) return false
            }
        }
    }
}
