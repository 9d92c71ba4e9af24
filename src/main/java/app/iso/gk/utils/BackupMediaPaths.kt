/*
 * Lists the paths to try for a saved media file: the saved path, then the same path moved under
 * the current storage root.
 */
package app.iso.gk.utils

object BackupMediaPaths {
    fun candidates(saved: String, currentRoot: String): List<String> {
        val relative = Regex("^/storage/emulated/[0-9]+/(.+)$").matchEntire(saved)
            ?.groupValues?.get(1)
            ?: if (saved.startsWith("/sdcard/")) saved.removePrefix("/sdcard/") else return listOf(saved)
        // Segments of . or .. are never moved under the new root.
        if (relative.split('/').any { it == ".." || it == "." }) return listOf(saved)
        // /sdcard/DCIM/a.jpg with root /storage/emulated/10/ adds /storage/emulated/10/DCIM/a.jpg.
        return listOf(saved, "${currentRoot.trimEnd('/')}/$relative").distinct()
    }
}
