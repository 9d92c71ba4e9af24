package app.iso.gk.utils

import java.net.URI

object BackupMediaAliases {
    fun mediaId(value: String): Long? = reference(value)?.id

    fun sameFile(left: String, right: String, sourceFolder: String?): Boolean {
        val a = reference(left) ?: return false
        val b = reference(right) ?: return false
        if (a.id != b.id) return false
        // The file type matches any other type, but two different media types don't match.
        if (a.type != "file" && b.type != "file" && a.type != b.type) return false
        if (a.volume == b.volume) return true
        val folderVolume = when {
            a.volume == "external" -> b.volume
            b.volume == "external" -> a.volume
            else -> return false
        }
        // external_primary matches /storage/emulated/0/DCIM or /sdcard; a volume named 1234-ABCD
        // matches /storage/1234-abcd/DCIM, because case is ignored; internal never matches.
        return sourceFolder != null && when (folderVolume) {
            "external_primary" -> sourceFolder.matches(Regex("^/storage/emulated/[0-9]+(?:/.*)?$")) ||
                sourceFolder == "/sdcard" || sourceFolder.startsWith("/sdcard/")
            "internal" -> false
            else -> sourceFolder.equals("/storage/$folderVolume", ignoreCase = true) ||
                sourceFolder.startsWith("/storage/$folderVolume/", ignoreCase = true)
        }
    }

    private fun reference(value: String): Reference? = runCatching {
        val uri = URI(value)
        // Only the bare media authority is accepted; a query or fragment rejects the URI.
        if (uri.scheme != "content" || uri.authority != "media" ||
            uri.query != null || uri.fragment != null
        ) return null
        val parts = uri.path.trim('/').split('/')
        val type = when {
            parts.size == 3 && parts[1] == "file" -> parts[1]
            parts.size == 4 && parts[2] == "media" && parts[1] in setOf("images", "video", "audio") -> parts[1]
            else -> return null
        }
        // The id must be a positive Long, so zero, a negative number or text is rejected.
        val id = parts.last().toLongOrNull()?.takeIf { it > 0L } ?: return null
        Reference(parts.first(), type, id)
    }.getOrNull()

    private data class Reference(val volume: String, val type: String, val id: Long)
}
