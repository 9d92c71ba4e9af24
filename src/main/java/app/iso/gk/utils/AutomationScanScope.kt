/*
 * Cuts a storage path down to its volume root plus its first two folders. For example,
 * /storage/emulated/0/DCIM/Camera/a.jpg becomes /storage/emulated/0/DCIM/Camera. Paths with fewer
 * folders, or outside /storage, give null.
 */
package app.iso.gk.utils

import java.io.File

object AutomationScanScope {
    fun topLevel(path: String): String? {
        val normalized = File(path).toPath().normalize().toString().trimEnd('/')
        val root = Regex("""^/storage/emulated/[0-9]+/""").find(normalized)?.value
            ?: Regex("""^/storage/(?!emulated/)[^/]+/""").find(normalized)?.value
            ?: return null
        val segments = normalized.removePrefix(root).split('/').filter { it.isNotBlank() }
        if (segments.size < 2) return null
        return root + segments.take(2).joinToString("/")
    }
}
