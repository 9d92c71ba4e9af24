/*
 * Builds the media list a viewer pages through after a file is tapped. It takes every
 * non-directory, non-storage row plus the tapped entry, matches them to indexed items by full
 * path, and gives each a URI from the app's FileProvider authority. Snapshot holds that list and
 * the tapped item's index.
 */
package app.iso.gk.utils

import android.content.Context
import androidx.core.content.FileProvider
import app.iso.gk.model.MediaItemObj
import java.io.File

object FilesViewerQueue {
    data class Snapshot(val items: List<MediaItemObj>, val position: Int)

    /**
     * clicked is appended before distinctBy, which keeps the first copy. If clicked is already
     * among the rows it keeps its row position; otherwise it lands last.
     */
    fun paths(
        rows: List<FileBrowser.Entry>,
        clicked: FileBrowser.Entry,
    ): List<FileBrowser.Entry> = (rows.filter { !it.directory && !it.storage } + clicked)
        .distinctBy { it.path }

    fun resolve(
        context: Context,
        rows: List<FileBrowser.Entry>,
        clicked: FileBrowser.Entry,
        indexed: List<MediaItemObj>,
        selected: MediaItemObj? = null,
    ): Snapshot {
        val mediaRows = paths(rows, clicked)
        val wanted = mediaRows.mapTo(HashSet()) { it.path }
        val media = HashMap<String, MediaItemObj>()
        indexed.forEach { item ->
            val path = File(item.folderPath ?: "", item.nameRaw ?: item.name).path
            if (path in wanted) media[path] = item
        }
        // The tapped entry always uses selected or a freshly built item, replacing any indexed
        // match.
        media[clicked.path] = selected ?: FileBrowser.media(context, File(clicked.path))
        val items = mediaRows.map { entry ->
            val item = media[entry.path] ?: FileBrowser.rawMedia(File(entry.path))
            item.copy(uri = FileProvider.getUriForFile(
                context,
                context.packageName + ".files",
                File(entry.path),
            ))
        }
        // clicked is always in mediaRows, so this index is never -1.
        return Snapshot(items, mediaRows.indexOfFirst { it.path == clicked.path })
    }
}
