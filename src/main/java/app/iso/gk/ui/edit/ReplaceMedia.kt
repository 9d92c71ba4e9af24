/*
 * Overwrites a media item, addressed by a Uri, with an edited file on the IO dispatcher. The
 * overwrite is delegated to VerifiedMediaOverwrite.replaceStreams, which gets stream openers for
 * the Uri. Afterwards the system is told the item changed.
 */
package app.iso.gk.ui.edit

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ReplaceMedia(
    private val context: Context,
    private val uri: Uri,
    private val edited: File,
) {
    suspend fun run() =
        withContext(Dispatchers.IO) {
            val resolver = context.contentResolver
            // The openers are lambdas, so each call opens a new stream on the Uri. The write
            // opener uses mode "rwt", which truncates, so an edit shorter than the original leaves
            // none of the old trailing bytes.
            VerifiedMediaOverwrite.replaceStreams(
                filesDir = context.filesDir,
                sourceId = uri.toString(),
                edited = edited,
                read = {
                    requireNotNull(resolver.openInputStream(uri))
                },
                write = {
                    requireNotNull(resolver.openOutputStream(uri, "rwt"))
                },
            )
            // File-scheme Uris are rescanned by path. Other Uris get DATE_MODIFIED in epoch
            // seconds (milliseconds divided by 1000) and a change notification.
            if (uri.scheme == "file") {
                MediaScannerConnection.scanFile(context, arrayOf(uri.path), null, null)
            } else {
                // Best effort: a failed timestamp update does not fail the replacement.
                runCatching {
                    resolver.update(uri, ContentValues().apply {
                        put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000)
                    }, null, null)
                }
                resolver.notifyChange(uri, null)
            }
        }
}
