/*
 * Reads a peer's shared folders through a caller-supplied paged loader. Top-level roots are listed
 * first, with an empty root and prefix. Then each root's listing is streamed in full, one root
 * after another. Roots with no visual files and no subdirectories are dropped.
 */
@file:JvmName("CloudAlbumKt")

package app.iso.gk.sync

internal suspend fun streamDirectory(
    load: suspend (root: String, prefix: String, cursor: String) -> ViewingPage,
    root: String,
    path: String,
): List<ViewingEntry> {
    var cursor = ""
    val files = linkedMapOf<String, ViewingEntry>()
    do {
        val page = load(root, path, cursor)
        // A repeated name replaces the earlier entry but keeps its first position in the
        // LinkedHashMap.
        page.entries.forEach { if (RemoteFolderView.visibleName(it.name)) files[it.name] = it }
        val next = page.next
        // Cursors must strictly increase by string order, or an IllegalStateException is thrown;
        // this stops a loader that repeats a cursor from looping forever.
        check(next.isEmpty() || next > cursor) { "Invalid folder listing" }
        cursor = next
    } while (cursor.isNotEmpty())
    return files.values.toList()
}

internal suspend fun cloudAlbums(
    peer: String,
    device: String,
    load: suspend (root: String, prefix: String, cursor: String) -> ViewingPage,
): List<CloudAlbum> {
    val roots = mutableListOf<ViewingEntry>()
    var cursor = ""
    do {
        val page = load("", "", cursor)
        // Entries with a blank root are not shared folders and are skipped.
        roots += page.entries.filter { it.root.isNotBlank() }
        val next = page.next
        check(next.isEmpty() || next > cursor) { "Invalid folder listing" }
        cursor = next
    } while (cursor.isNotEmpty())
    return roots.map { CloudAlbum(peer, device, it, streamDirectory(load, it.root, "")) }
        .filter { it.visual.isNotEmpty() || it.files.any { entry -> entry.directory } }
}

// When [first] is set, cloud rows move ahead of the others; the sort is stable, so each
// side keeps its own order.
fun <T> cloudPriority(rows: List<T>, first: Boolean, isCloud: (T) -> Boolean): List<T> =
    if (first) rows.sortedBy { !isCloud(it) } else rows
