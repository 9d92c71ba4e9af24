/*
 * Reads media metadata for a file entry while holding adapter.metadataReaders between acquire and
 * release. The release runs even on failure, and any thrown error yields null.
 */
package app.iso.gk.adapter

import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.FileBrowser
import java.io.File

internal suspend fun loadThumbnailItem(
    adapter: FilesAdapter,
    holder: FilesAdapter.Holder,
    entry: FileBrowser.Entry
): MediaItemObj? {
    adapter.metadataReaders.acquire()
    return try {
        FileBrowser.media(holder.row.context.applicationContext, File(entry.path))
    } catch (e: Throwable) {
        null
    } finally {
        adapter.metadataReaders.release()
    }
}
