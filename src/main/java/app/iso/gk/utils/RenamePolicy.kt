/*
 * Checks names that users type for files, and builds final file names. The extension comes from an
 * original name or a MIME-derived one, unless the caller marks the name as already complete.
 */
package app.iso.gk.utils

object RenamePolicy {
    /**
     * The length limit counts UTF-8 bytes, not characters, so names with multi-byte characters
     * reach it sooner.
     */
    fun isValid(name: String): Boolean = name.isNotBlank() && name != "." && name != ".." && name.none { it == '/' || it == '\\' || it.code < 0x20 } && name.encodeToByteArray().size <= 220
    fun validatedInput(input: String): String? = input.trim().takeIf(::isValid)

    fun fileName(base: String, original: String?, mimeExtension: String? = null, fullFileName: Boolean = false): String {
        if (fullFileName) return base
        // An original with no dot gives "", so the MIME extension is used. "a.pdf" gives "pdf".
        val extension = (original?.substringAfterLast('.', "")?.takeIf(String::isNotBlank) ?: mimeExtension ?: "").takeIf(String::isNotBlank) ?: ""
        return appendExtension(base, extension)
    }

    fun preserveExtension(base: String, original: String): String = appendExtension(base, original.substringAfterLast('.', ""))

    private fun appendExtension(base: String, extension: String): String = when {
        extension.isEmpty() -> base
        // The case-insensitive check keeps "Report.PDF" from becoming "Report.PDF.pdf".
        base.endsWith(".$extension", ignoreCase = true) -> base
        else -> "$base.$extension"
    }

    /**
     * The index is zero-based. Index 0 gives "base 01", and index 99 gives "base 100".
     */
    fun numbered(base: String, index: Int): String =
        "$base ${(index + 1).toString().padStart(2, '0')}"
}
