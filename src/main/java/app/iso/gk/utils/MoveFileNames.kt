/*
 * Picks a free file name by adding a two-digit counter before the extension.
 */
package app.iso.gk.utils

internal object MoveFileNames {
    fun unique(original: String, exists: (String) -> Boolean): String {
        if (!exists(original)) return original
        // "a.txt" becomes "a 01.txt"; ".env" becomes ".env 01".
        val d = original.lastIndexOf('.').takeIf { it > 0 } ?: original.length
        return generateSequence(1) { it + 1 }
            .map { "${original.substring(0, d)} ${it.toString().padStart(2, '0')}${original.substring(d)}" }
            .first { !exists(it) }
    }
}
