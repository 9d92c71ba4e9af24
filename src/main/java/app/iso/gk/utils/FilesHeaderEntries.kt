/*
 * Classifies file-browser entries into numeric kinds, narrows a row list by search query, letter
 * set and kind, and picks the storage root and title for a path. filter uses kind, so the type
 * argument must use the same numbering that kind returns. Rows that match bring their listed
 * parent folders along, so a match stays reachable in the tree.
 */
package app.iso.gk.utils

object FilesHeaderEntries {
    fun kind(entry: FileBrowser.Entry): Int {
        if (entry.directory) return 0
        // A non-zero media type wins; otherwise the document kind's filter code is used, and 0
        // stands for an unclassified file.
        return MediaTypeSupport.resolveMediaType(0, null, entry.name)
            .takeIf { it != 0 } ?: DocumentKind.of(null, entry.name)?.filter ?: 0
    }

    fun filter(
        rows: List<FileBrowser.Entry>,
        query: String,
        letters: Set<String>,
        type: Int,
    ): List<FileBrowser.Entry> {
        // With no criteria the same list instance comes back unfiltered.
        if (query.isBlank() && letters.isEmpty() && type == 0) return rows
        val byPath = rows.filter { it.directory }.associateBy { it.path }
        val matcher = NameSearch.prepare(query.trim().lowercase())
        val visible = buildSet {
            rows.forEach { item ->
                if (!item.directory && type != 0 && kind(item) != type) return@forEach
                if (!matcher.matches(item.name) ||
                    !AlphabetSearchFilter.matches(item.name, letters)
                ) return@forEach
                add(item.path)
                var path = item.path.substringBeforeLast('/', "")
                // Adds each ancestor that is a listed folder and stops at the first one that is
                // unlisted or already added. For example, a/b/c.jpg adds a/b and then a.
                while (byPath.containsKey(path) && add(path)) {
                    path = path.substringBeforeLast('/', "")
                }
            }
        }
        // Filtering the original rows keeps their order rather than the set's.
        return rows.filter { it.path in visible }
    }

    fun storage(path: String?, roots: List<FileBrowser.Entry>): FileBrowser.Entry? {
        val bytes = path ?: return null
        return roots
            .filter { FileBrowser.within(bytes, it.path) }
            .maxByOrNull { it.path.length }
    }

    fun overview(path: String?, roots: List<FileBrowser.Entry>): String {
        // A matching root's name comes first, then the last non-blank path segment, then the fixed
        // title.
        roots.firstOrNull { it.path == path }?.name?.let { return it }
        path?.trimEnd('/')?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
            ?.let { return it }
        return "Files"
    }
}
