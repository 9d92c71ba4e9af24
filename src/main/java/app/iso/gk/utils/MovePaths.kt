package app.iso.gk.utils

/** Path and SAF document-id helpers for moves. */
object MovePaths {

    /** Converts a volume folder path to a SAF document id, or null for unsupported paths. */
    fun documentId(storageRoot: String, path: String): String? {
        val primary = primaryRelativePath(storageRoot, path)
        if (primary != null) return "primary:${primary.trimEnd('/')}"
        val volume = Regex("^/storage/([^/]+)(?:/(.*))?$")
            .matchEntire(StorageTreePath.canonicalVolumePath(path)) ?: return null
        if (volume.groupValues[1] == "emulated") return null
        return "${volume.groupValues[1]}:${volume.groupValues[2].trim('/')}"
    }

    /**
     * Path of [documentId] inside the tree [treeId], or null when it is outside;
     * a sibling sharing the same prefix does not match.
     */
    fun relativeToTree(treeId: String, documentId: String): String? = when {
        documentId == treeId -> ""
        treeId.endsWith(":") && documentId.startsWith(treeId) -> documentId.removePrefix(treeId)
        documentId.startsWith(treeId.trimEnd('/') + "/") -> documentId.removePrefix(treeId.trimEnd('/') + "/")
        else -> null
    }

    /** Deepest folder id shared by all [ids] on one volume, or null when they are empty or span volumes. */
    fun commonFolder(ids: List<String>): String? {
        if (ids.isEmpty() || ids.map { it.substringBefore(':') }.distinct().size != 1) return null
        val parts = ids.map { it.substringAfter(':').split('/').filter(String::isNotEmpty) }
        val common = parts.first().takeWhileIndexed { index, part -> parts.all { it.getOrNull(index) == part } }
        return ids.first().substringBefore(':') + ":" + common.joinToString("/")
    }

    private fun <T> List<T>.takeWhileIndexed(predicate: (Int, T) -> Boolean): List<T> {
        var i = 0
        while (i < size && predicate(i, get(i))) i++
        return take(i)
    }

    /**
     * Path of [folder] relative to [storageRoot] with a trailing slash, or null
     * when it is outside the root, blank or contains dot segments.
     */
    fun primaryRelativePath(storageRoot: String, folder: String): String? {
        val root = storageRoot.trimEnd('/') + "/"
        if (!folder.startsWith(root)) return null
        val relative = folder.removePrefix(root).trim('/').ifBlank { return null }
        if (relative.split('/').any { it == ".." || it == "." }) return null
        return "$relative/"
    }
}
