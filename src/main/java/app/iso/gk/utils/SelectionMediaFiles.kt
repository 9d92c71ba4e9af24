/*
 * Walks the selected paths breadth-first on the IO dispatcher, checking each entry against the
 * file browser roots. Each readable file becomes a media item. Folders are expanded into the
 * queue. The walk fails with IllegalArgumentException on too many entries or files, an unlistable
 * folder or a missing file.
 */
package app.iso.gk.utils

import android.content.Context

import app.iso.gk.R
import app.iso.gk.model.MediaItemObj

import java.util.ArrayDeque

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object SelectionMediaFiles {
    /**
     * Recursively collect files from the selected paths and turn them into
     * [MediaItemObj]s.
     */
    suspend fun files(
        context: Context,
        paths: List<String>,
        maxFiles: Int
    ): List<MediaItemObj> = withContext(Dispatchers.IO) {
        val roots = FileBrowser.roots(context).map { it.path }
        val preflight = ArrayDeque(FileBrowser.selected(paths, roots))
        val out = ArrayList<MediaItemObj>()
        var inspected = 0
        while (preflight.isNotEmpty()) {
            // The walk checks for cancellation once per entry, so a cancelled caller stops a long
            // walk.
            ensureActive()
            // Every dequeued entry counts, files and folders alike, so the walk fails once more
            // than 2000 entries are examined.
            if(++inspected > 2000){
                throw IllegalArgumentException("Select a smaller folder to send")
            }
            val file =FileBrowser.checked(preflight.removeFirst().path,roots,true)
            if (file.isDirectory) {
                val children = file.listFiles()?: throw IllegalArgumentException("Folder access is unavailable")
                // Checked before enqueuing: 1990 queued plus 15 children fails.
                if (children.size + preflight.size> 2000) {
                    throw IllegalArgumentException("Select a smaller folder to send")
                }
                preflight.addAll(children)
            } else if (file.isFile && file.canRead()) {
                // Checked before adding, so the walk throws instead of truncating. With maxFiles
                // 10, the eleventh file throws.
                if (out.size >= maxFiles) {
                    throw IllegalArgumentException(context.getString(R.string.selected_media_limit,maxFiles))
                }
                out.add(FileBrowser.media(context, file))
            } else {
                throw IllegalArgumentException("A selected file is no longer available")
            }
        }
        out
    }
}
