/*
 * Uses a meaningful label if there is one. Otherwise it uses the last path segment after trimming
 * trailing slashes, and falls back to "Unknown".
 */
package app.obvoto.shared

fun folderAlbumName(label: String?, folderPath: String?): String {
    if (!label.isNullOrBlank() && label != "Unknown" && label != "<unknown>") return label
    val folderName = folderPath?.trimEnd('/')?.substringAfterLast('/')
    return folderName?.takeIf { it.isNotBlank() } ?: "Unknown"
}
