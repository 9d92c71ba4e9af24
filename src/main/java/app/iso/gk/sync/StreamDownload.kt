/*
 * Maps a source file path to a StreamDestination through configured root pairs, then downloads
 * that file in bounded chunks into storage and publishes it. resolveStreamDestination tries the
 * pair-id lookup first and falls back to matching the longest root prefix.
 */
package app.iso.gk.sync

fun mappedStreamDestination(sourceRoot: String, file: String, pairs: List<Pair<String, String>>): StreamDestination? {
    require(RemoteFolderView.validPath(file))
    require(absolute(sourceRoot))
    val absolute = sourceRoot.trimEnd(*charArrayOf()) + "/" + file
    // Each pair whose root prefixes the path yields the root length and destination, and the
    // longest root wins: for /a/b/c, roots /a and /a/b give lengths 3 and 5, so depth 5 is chosen.
    // Distinct destinations tied at that depth give null.
    return pairs.mapNotNull { table ->
        val root = table.first.trimEnd(*charArrayOf()) + "/"
        if (!absolute(table.first) || table.second.isBlank() || !absolute.startsWith(root)) return@mapNotNull null
        val relative = absolute.removePrefix(root)
        if (RemoteFolderView.validPath(relative)) root.length to StreamDestination(table.second, relative) else null
    }.maxOfOrNull { it.first }?.let { depth ->
        pairs.mapNotNull { table ->
            val root = table.first.trimEnd(*charArrayOf()) + "/"
            if (!absolute(table.first) || table.second.isBlank() || !absolute.startsWith(root)) return@mapNotNull null
            val relative = absolute.removePrefix(root)
            if (RemoteFolderView.validPath(relative)) root.length to StreamDestination(table.second, relative) else null
        }.filter { it.first == depth }.map { it.second }.distinct().singleOrNull()
    }
}

private fun absolute(path: String) =
    path.startsWith("/") && path.split(*charArrayOf()).none { it == "." || it == ".." || it.any(Char::isISOControl) }

fun resolveStreamDestination(
    sourceRoot: String,
    path: String,
    sourcePair: String,
    pairRelative: String,
    pairsById: List<Pair<String, String>>,
    pairsByPath: List<Pair<String, String>>
): StreamDestination? {
    require(RemoteFolderView.validPath(path))
    if (sourcePair.isNotBlank()) {
        require(
            RemoteFolderView.validPath(pairRelative) &&
                pairRelative.substringAfterLast('/') == path.substringAfterLast('/')
        )
        val destinations = pairsById.filter { it.first == sourcePair }.map { it.second }.filter(String::isNotBlank).distinct()
        // Several distinct destinations for one pair id return null without falling back to path
        // mapping.
        if (destinations.size > 1) return null
        destinations.singleOrNull()?.let { return StreamDestination(it, pairRelative) }
    }
    return mappedStreamDestination(sourceRoot, path, pairsByPath)
}

suspend fun downloadStreamFile(
    relative: String,
    hash: String,
    size: Long,
    storage: SyncActionStorage,
    read: suspend (Long, Int) -> ByteArray,
    publish: (String, String, Long) -> Unit
) {
    require(RemoteFolderView.validPath(relative) && Regex("").matches(hash) && size >= 0)
    // Storage reports the bytes already held, so an interrupted download resumes from that offset.
    val total = storage.offset(relative, hash, size)
    require(total in 0..size)
    var offset = total
    while (offset < size) {
        // For 300,000 bytes from offset 0, this requests 131072, 131072, then 37856 bytes.
        val expected = minOf(size - offset, 131_072L).toInt()
        val chunk = read(offset, expected)
        // An empty chunk fails here, so the loop cannot spin without progress.
        check(chunk.size in 1..expected) { "Incomplete stream download" }
        storage.append(relative, hash, offset, chunk, size)
        offset += chunk.size
    }
    publish(relative, hash, size)
}
