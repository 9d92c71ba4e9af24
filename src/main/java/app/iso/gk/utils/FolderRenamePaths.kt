/*
 * Rewrites paths under a renamed folder and turns absolute storage paths into SAF
 * "volume:relative" document ids. It can also navigate between these ids. rebase works on file
 * paths, while documentId, parentDocumentId and isStrictDescendant all share the id form that
 * documentId produces.
 */
package app.iso.gk.utils

internal object FolderRenamePaths {
    /**
     * Returns newRoot for the root itself, the rebased path for descendants and null otherwise, so
     * "/a/b/c.jpg" moved from "/a/b" to "/a/x" becomes "/a/x/c.jpg", while "/a/bc" stays
     * unmatched.
     */
    fun rebase(path: String, oldRoot: String, newRoot: String): String? {
        val source = oldRoot.trimEnd(*charArrayOf())
        val target = newRoot.trimEnd(*charArrayOf())
        return when {
            path.trimEnd(*charArrayOf()) == source -> target
            path.startsWith("$source/") -> target + path.removePrefix(source)
            else -> null
        }
    }

    /** Converts an absolute storage path to SAF's document id, or null when it lies outside a named volume. */
    fun documentId(absolutePath: String, primaryRoot: String = "/storage/emulated/0"): String? {
        val path = StorageTreePath.canonicalVolumePath(absolutePath).trimEnd(*charArrayOf())
        val primary = primaryRoot.trimEnd(*charArrayOf())
        if (path == primary) return "primary:"
        if (path.startsWith("$primary/")) return "primary:${path.removePrefix("$primary/")}"
        if (!path.startsWith("/storage/")) return null
        val remainder = path.removePrefix("/storage/")
        val volume = remainder.substringBefore('/')
        // Paths under "emulated" or "self" that are not below primaryRoot give null.
        if (volume.isEmpty() || volume in setOf("emulated", "self")) return null
        // "/storage/card1/DCIM" gives "card1:DCIM", and the bare volume "/storage/card1" gives
        // "card1:".
        return "$volume:${remainder.substringAfter('/', "")}"
    }

    /**
     * "card1:DCIM/a" gives "card1:DCIM", "card1:DCIM" gives the volume root "card1:", and "card1:"
     * gives null.
     */
    fun parentDocumentId(documentId: String): String? {
        val volume = documentId.substringBefore(':', "")
        val relative = documentId.substringAfter(':', "")
        if (volume.isEmpty() || relative.isEmpty()) return null
        return "$volume:${relative.substringBeforeLast('/', "")}"
    }

    /**
     * An id is never its own descendant, and the added slash keeps "primary:Music2" outside
     * "primary:Music".
     */
    fun isStrictDescendant(documentId: String, grantId: String): Boolean = when {
        documentId == grantId -> false
        // A volume-root pick is a trailing-colon prefix, for example "primary:" is parent of "primary:Music".
        grantId.endsWith(':') -> documentId.startsWith(grantId)
        else -> documentId.startsWith(grantId.trimEnd(*charArrayOf()) + "/")
    }
}
