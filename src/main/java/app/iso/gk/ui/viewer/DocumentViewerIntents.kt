/*
 * Builds a view Intent for a non-media item, sending PDFs to PdfViewerActivity and everything else
 * to FileViewerActivity. A file: URI is turned into a FileProvider content URI under the package
 * name plus ".files", and other URIs pass through unchanged. The parcelled item extra carries the
 * converted URI, so it matches the Intent data.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.content.Intent
import android.os.Parcelable
import androidx.core.content.FileProvider
import app.iso.gk.model.MediaItemObj
import java.io.File

object DocumentViewerIntents {
    fun isDocument(item: MediaItemObj): Boolean =
        !item.isImage && !item.isVideo && !item.isAudio

    fun create(context: Context, item: MediaItemObj): Intent {
        val sharedUri = item.uri?.let { uri ->
            if (uri.scheme == "file") {
                FileProvider.getUriForFile(
                    context,
                    context.packageName + ".files",
                    File(requireNotNull(item.uri?.path)),
                )
            } else uri
        }
        val viewer = if (item.isPdf) PdfViewerActivity::class.java else FileViewerActivity::class.java
        return Intent(context, viewer)
            .setAction(Intent.ACTION_VIEW)
            .setDataAndType(sharedUri, item.mimeType ?: "application/octet-stream")
            .putExtra("MediaKey", item.copy(uri = sharedUri) as Parcelable)
    }
}
