/*
 * Builds per-kind file counts and the list of visible images and videos for a file listing. Counts
 * come first from matched entries, then from indexed items under a matched folder; the shared
 * files set keeps a path from being counted twice. Media keeps indexed images and videos that are
 * visible files or lie under a visible folder.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.model.MediaItemObj
import app.iso.gk.model.isAudio
import app.iso.gk.model.isImage
import app.iso.gk.model.isVideo
import app.iso.gk.utils.DocumentKind
import app.iso.gk.utils.FileBrowser
import app.iso.gk.utils.FilesHeaderEntries
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.preparedFiles(
    matched: List<FileBrowser.Entry>,
    indexed: List<MediaItemObj>,
    visible: List<FileBrowser.Entry>,
): Pair<IntArray, List<MediaItemObj>> {
    // Sized so that the largest document filter value is a valid index, and so are 1 to 3 for
    // image, audio and video.
    val limit = DocumentKind.entries.maxOf { it.filter }.coerceAtLeast(3) + 1
    val counts = IntArray(limit)
    val files = HashSet<String>()
    for ((index, entry) in matched.withIndex()) {
        // Cancellation is checked once per 64 items.
        if (index % 64 == 0) ensureActive()
        val kind = FilesHeaderEntries.kind(entry)
        if (!entry.directory) files += entry.path
        // Kind 0 and out-of-range kinds are left uncounted.
        if (kind in 1..<limit) counts[kind]++
    }
    // Walks up parent paths: for a/b/c.jpg it tests a/b, then a, and returns false once no slash
    // remains.
    fun inFolders(path: String, dirs: Set<String>): Boolean {
        var value = path
        while (true) {
            value = value.substringBeforeLast('/', "")
            if (value.isEmpty()) return false
            if (value in dirs) return true
        }
    }
    val matchedDirs = matched.asSequence()
        .filter { it.directory }
        .map { it.path }
        .toHashSet()
    indexed.forEachIndexed { index, item ->
        if (index % 64 == 0) ensureActive()
        val path = java.io.File(item.folderPath.orEmpty(), item.nameRaw ?: item.name).path
        if (path !in files && inFolders(path, matchedDirs)) {
            files += path
            // Image, audio and video map to 1, 2 and 3; anything else takes its document kind
            // filter, or 0 when no kind is found.
            val type = when {
                item.isImage() -> 1
                item.isAudio() -> 2
                item.isVideo() -> 3
                else -> DocumentKind.of(item.mimeType, item.nameRaw ?: item.name)?.filter ?: 0
            }
            if (type in 1..<limit) counts[type]++
        }
    }
    val visibleDirs = visible.asSequence().filter { it.directory }.map { it.path }.toHashSet()
    val visibleFiles = visible.asSequence().filterNot { it.directory }.map { it.path }.toHashSet()
    val media =
        indexed.withIndex().mapNotNull { (index, item) ->
            if (index % 64 == 0) ensureActive()
            if (item.isImage() || item.isVideo()) {
                val path = java.io.File(item.folderPath.orEmpty(), item.nameRaw ?: item.name).path
                when {
                    path in visibleFiles -> item
                    inFolders(path, visibleDirs) -> item
                    else -> null
                }
            } else null
        }.distinctBy { it.uri?.toString() ?: "id:${it.id}" }
    return counts to media
}
