/*
 * Holds the view operation names, sizes and extension sets, and checks names, paths and operations
 * against them.
 */
package app.iso.gk.sync

// Implements shared folder view.
internal object RemoteFolderView {
    const val session = "jg:view:1"
    const val roots = "viewRoots"
    const val read = "viewRead"
    const val download = "viewDownload"
    const val list = "viewList"
    const val thumbnail = "viewThumbnail"
    const val pageSize = 100
    const val chunkSize = 128 * 1024
    val photos = setOf("jpg", "jpeg", "png", "webp", "heic", "heif", "gif", "avif")
    val videos = setOf("mp4", "mov", "m4v", "webm", "mkv", "3gp")
    val audio = setOf("mp3", "aac", "m4a", "ogg", "wav", "flac", "opus")
    val documents = setOf("pdf", "txt", "md", "xlsx", "docx")

    fun visibleName(name: String) = name.isNotBlank() &&
        !name.startsWith('.') &&
        name.length <= 255 &&
        name.all { it != '/' && it != '\\' && !it.isISOControl() }

    /**
     * Splitting on '/' makes any empty segment fail, so "a//b", a leading or trailing slash, and
     * the empty path are all rejected.
     */
    fun validPath(path: String) =
        path.length <= 2048 && path.split('/').all(::visibleName)

    /**
     * The extension is the lowercased text after the last dot, so "IMG.HEIC" counts, while a name
     * with no dot matches no set.
     */
    fun visual(name: String) =
        name.substringAfterLast('.', "").lowercase() in photos + videos

    fun media(name: String) =
        name.substringAfterLast('.', "").lowercase() in photos + videos + audio + documents

    fun requireAccess(granted: Set<String>, root: String, path: String, op: String) {
        require(op in setOf(read, download, list, thumbnail))
        // A root missing from granted raises IllegalStateException through check, while the
        // require lines raise IllegalArgumentException.
        check(root in granted) { "Folder access was revoked" }
        // The empty path passes only for list.
        require((path.isEmpty() && op == list) || validPath(path))
        require((op != read && op != download) || media(path))
        require(op != thumbnail || visual(path))
    }
}
