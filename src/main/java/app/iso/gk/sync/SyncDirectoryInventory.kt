/*
 * Turns raw folder-listing data into a typed inventory and builds the short progress strings shown
 * while Sync walks folders. The label helpers join the pair name with the batch label, strip the
 * "Folder N" prefix from detail text, and pick a folder name to show. syncProgressFolder takes
 * that name from the detail text, a file path or the pair name. It also parses back the "Checking
 * folder · " text that syncDiscoveryDetail produces.
 */
package app.iso.gk.sync

internal data class SyncDirectoryInventory(
    val children: List<String> = emptyList(),
    val files: Int = 0,
) {
    companion object {
        fun read(children: List<Any?>, count: Long?): SyncDirectoryInventory {
            // A child entry that is not a string fails the whole batch rather than being skipped.
            val childPaths = children.map { it as? String ?: error("Invalid folder batch") }
            // A null count becomes 0, negatives clamp to 0 and larger values clamp to
            // Int.MAX_VALUE, so 3_000_000_000 becomes 2147483647.
            val fileCount = count?.coerceIn(0, Int.MAX_VALUE.toLong())?.toInt() ?: 0
            return SyncDirectoryInventory(childPaths, fileCount)
        }
    }
}

internal fun syncPairProgressLabel(pairName: String?, batch: SyncFolderBatchProgress?): String? {
    val pair = pairName?.trim()?.takeIf(String::isNotEmpty)
    val label = listOf(pair, batch?.label)
        .filterNotNull()
        .joinToString("")
    return label.takeIf(String::isNotEmpty)
}

internal fun compactSyncDetail(detail: String, batch: SyncFolderBatchProgress?): String? {
    val currentFolder = batch?.let { "Folder ${it.current}" }
    return detail
        .removePrefix(currentFolder.orEmpty())
        .ifBlank { null }
}

internal fun syncProgressFolder(
    detail: String,
    batch: SyncFolderBatchProgress?,
    pairName: String?,
    filePath: String? = null,
): String {
    val currentFolder = batch?.let { "Folder ${it.current}" }
    val path = when {
        detail.startsWith("Checking folder · ") -> detail.removePrefix("Checking folder · ")
        currentFolder != null && detail.startsWith(currentFolder) -> {
            detail.removePrefix(currentFolder).substringBefore("")
        }
        else -> null
    }
    if (path != null) return leafFolderName(path)
    // When the detail names no folder, the file's parent is used after backslashes are normalised.
    // For example "a\b\c.txt" shows "b", while a bare "c.txt" falls back to the pair name.
    val parentPath = filePath
        ?.replace('\\', '/')
        ?.substringBeforeLast('/', missingDelimiterValue = "")
        ?.takeIf(String::isNotBlank)
    return leafFolderName(parentPath ?: pairName.orEmpty())
}

private fun leafFolderName(value: String): String =
    value.trimEnd(*charArrayOf()).substringAfterLast('/').ifBlank { "Folder" }

internal fun syncDiscoveryDetail(directory: String): String =
    if (directory.isEmpty()) {
        "Checking paired folder"
    } else {
        "Checking folder · ${directory.take(320)}"
    }
