/*
 * Builds a folder tree from folder paths, where each list index is one media item placed in the
 * folder named by its path. Paths are grouped, then attached under a storage root, and prepare
 * walks each root depth first, sorting children and numbering media. mediaOrder lists the media
 * indices in walk order, and viewerIndex is its inverse; keys holds every folder path created.
 */
package app.iso.gk.utils

class MediaPathTree(paths: List<String>) {
    val mediaOrder = ArrayList<Int>(paths.size)
    val viewerIndex = IntArray(paths.size)

    val roots: List<Folder>
    val keys: Set<String>

    init {
        val byPath = LinkedHashMap<String, Folder>()
        val mountedRoots = LinkedHashMap<String, Folder>()
        val byStoredPath = LinkedHashMap<String, MutableList<Int>>()
        paths.indices.forEach {
            // Trailing slashes are cut so that "/a/" and "/a" share a folder, and both "/" and the
            // empty path become "/".
            val parent = paths[it].trimEnd('/').ifEmpty { "/" }
            byStoredPath.getOrPut(parent) { ArrayList() }.add(it)
        }

        byStoredPath.forEach { (storedPath, media) ->
            var root: String
            var name: String
            var parts: List<String>

            val segments = storedPath.split('/').filter { it.isNotEmpty() }
            // Example: "/storage/emulated/0/DCIM/Camera" splits into storage, emulated, 0, DCIM,
            // Camera, and drop(3) leaves DCIM/Camera under Internal Storage. Other "/storage/X"
            // paths get an SD card root, other absolute paths go under "/", and relative paths use
            // their first segment as root.
            if (storedPath == "/storage/emulated/0" || storedPath.startsWith("/storage/emulated/0/")) {
                root = "/storage/emulated/0"
                name = "Internal Storage"
                parts = segments.drop(3)
            } else if (segments.firstOrNull() == "storage" && segments.size >= 2) {
                root = "/storage/${segments[1]}"
                name = "SD Card (${segments[1]})"
                parts = segments.drop(2)
            } else if (storedPath.startsWith('/')) {
                root = "/"
                name = "Storage"
                parts = segments
            } else {
                root = segments.firstOrNull() ?: "Unknown"
                name = root
                parts = segments.drop(1)
            }

            var current = byPath.getOrPut(root) {
                Folder(root, name, 0).also { repository -> mountedRoots[root] = repository }
            }
            parts.forEach { part ->
                val childPath = "${current.path.trimEnd('/')}/$part"
                current = byPath.getOrPut(childPath) {
                    Folder(childPath, part, current.depth + 1).also(current.children::add)
                }
            }
            current.media.addAll(media)
        }

        val folderOrder = compareBy<Folder> { it.name.lowercase() }.thenBy { it.path }
        roots = mountedRoots.values.sortedWith(
            compareBy<Folder> { if (it.path == "/storage/emulated/0") 0 else 1 }.then(folderOrder),
        )
        roots.forEach { prepare(folderOrder, it) }
        keys = byPath.keys
    }

    class Folder(
        val path: String,
        val name: String,
        val depth: Int,
    ) {
        val children = ArrayList<Folder>()
        val media = ArrayList<Int>()
        var totalMedia = 0
    }

    private fun prepare(order: Comparator<Folder>, folder: Folder): Int {
        folder.children.sortWith(order)
        folder.media.forEach { source ->
            viewerIndex[source] = mediaOrder.size
            mediaOrder += source
        }
        // Own media are numbered before any child's, and totalMedia adds up all descendants.
        folder.totalMedia = folder.media.size + folder.children.sumOf { prepare(order, it) }
        return folder.totalMedia
    }
}
