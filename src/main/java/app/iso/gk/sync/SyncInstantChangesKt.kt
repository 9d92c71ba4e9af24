package app.iso.gk.sync

// True when any absolute path is the root itself, lies inside it, or contains it.
internal fun syncLocalEditTouchesFolder(root: String, paths: Collection<String>): Boolean {
    // Drops the /private prefix of /private/var paths and trailing slashes so
    // equivalent paths compare equal.
    fun normalized(path: String): String =
        (if (path.startsWith("/private/var/")) path.removePrefix("/private") else path).trimEnd('/')

    val root = normalized(root)
    if (!root.startsWith('/')) return false
    return paths.asSequence()
        .map(::normalized)
        .filter { it.startsWith('/') }
        .any { path -> path == root || path.startsWith("$root/") || root.startsWith("$path/") }
}
