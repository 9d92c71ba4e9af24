package app.obvoto.shared.controls

import kotlin.text.Regex
import kotlin.text.RegexOption

private fun under(path: String, root: String): Boolean =
    path.equals(root, ignoreCase = true) ||
            path.startsWith("$root/", ignoreCase = true)

/**
 * **ObvoTo** app-private photo storage is app-managed and wins over removable roots.
 * Removable roots are classified next. Then the broad removable patterns.
 * Anything else is device storage.
 */
fun androidAlbumStorageKind(
    path: String,
    appRoots: List<String>,
    removableRoots: Map<String, AlbumStorageKind>,
): AlbumStorageKind {
    val p = path.trimEnd(*charArrayOf())
    for (root in appRoots) {
        if (under(p, root.trimEnd(*charArrayOf()))) return AlbumStorageKind.OBVOTO
    }
    for ((root, kind) in removableRoots) {
        if (under(p, root.trimEnd(*charArrayOf()))) return kind
    }
    val removable = androidRemovableVolume.matches(p) ||
            under(p, "/mnt/chromeos/removable") ||
            under(p, "/storage/removable") ||
            under(p, "")
    return when {
        removable -> AlbumStorageKind.SD_CARD
        else -> AlbumStorageKind.DEVICE
    }
}

private val androidRemovableVolume = Regex("""^/storage/[0-9a-f]{4}-[0-9a-f]{4}(?:/.*)?$""", RegexOption.IGNORE_CASE)
