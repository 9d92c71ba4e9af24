/*
 * Splits media into labelled batches of at most SIZE items within each folder. Folders go deepest
 * first (by count of '/'), then by name. Inside a folder, items are sorted by duration and then
 * URI before chunking. For example, 1,200 items in one folder become three batches, labelled
 * "Batch 1/3" to "Batch 3/3".
 */
package app.iso.gk.utils

import app.iso.gk.model.MediaItemObj

internal object DuplicateBatchPlan {
    const val SIZE = 500

    data class Batch(
        val label: String,
        val items: List<MediaItemObj>,
        val folder: String = label,
    )

    /**
     * Falls back from folder path to folder name, then to the URI without its last segment.
     */
    fun folder(m: MediaItemObj): String =
        m.folderPath ?: m.folderName ?: m.uri?.toString()?.substringBeforeLast('/') ?: "Selected media"

    fun plan(items: List<MediaItemObj>): List<Batch> {
        return items.groupBy(::folder).entries
            .sortedWith(compareByDescending<Map.Entry<String, List<MediaItemObj>>> { it.key.count { c -> c == '/' } }.thenBy { it.key })
            .flatMap { (folder, group) ->
                val chunks = group.sortedWith(compareBy<MediaItemObj> { it.duration }.thenBy { it.uri.toString() }).chunked(SIZE)
                chunks.mapIndexed { i, chunk ->
                    Batch("$folder${if (chunks.size > 1) " · Batch ${i + 1}/${chunks.size}" else ""}", chunk, folder)
                }
            }
    }
}
