/*
 * Tells whether a path equals a root or lies under one, trimming trailing slashes and then cutting
 * one segment at a time, so /a/b/c/ matches /a/b.
 */
package app.iso.gk.utils

object AlbumSearchScope {

    fun contains(path: String?, roots: Set<String>): Boolean {
        if (path == null) return false
        var candidate = path.trimEnd('/')
        while (true) {
            if (candidate.isEmpty()) return false
            if (candidate in roots) return true
            val cut = candidate.lastIndexOf('/')
            if (cut < 0) return false
            candidate = candidate.substring(0, cut)
        }
    }
}
