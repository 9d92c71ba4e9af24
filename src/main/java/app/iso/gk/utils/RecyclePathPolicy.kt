/*
 * Decides whether a folder path lies inside one of a fixed set of recycle-bin roots, matching
 * case-insensitively on whole path segments. It also decides whether a file should be kept out of
 * organizing.
 */
package app.iso.gk.utils

object RecyclePathPolicy {
    private val roots = arrayOf(
        "Pictures/J Gallery Recycle Bin",
        "Music/J Gallery Recycle Bin",
        "Android/data/app.iso.gk.preview/files/.obvoTo",
        "Android/data/com.obvoto.app/files/.obvoTo"
    )

    // A root only counts when it is bounded by path separators or the ends of the path.
    fun contains(folder: String): Boolean {
        // Backslashes become forward slashes so Windows-style paths can match the roots.
        val normalized = folder.replace('\\', '/')
        return roots.any { root ->
            var index = normalized.indexOf(root, ignoreCase = true)
            while (index >= 0) {
                val end = index + root.length
                if ((index == 0 || normalized[index - 1] == '/') && (end == normalized.length || normalized[end] == '/')) return true
                // Searching again from index + 1 finds a later, properly bounded match after one
                // that was embedded in a longer segment, so "xPictures/J Gallery Recycle
                // Bin/Pictures/J Gallery Recycle Bin" still matches on its second occurrence.
                index = normalized.indexOf(root, index + 1, ignoreCase = true)
            }
            false
        }
    }

    /**
     * Names starting with ".trashed-" are excluded in any case, even outside the roots.
     */
    fun excludesFromOrganizer(folder: String, name: String): Boolean =
        contains(folder) || name.startsWith(".trashed-", ignoreCase = true)
}
