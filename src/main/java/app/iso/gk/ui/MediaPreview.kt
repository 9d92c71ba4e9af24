/*
 * Checks whether a stored media record can still be opened, then either marks its tile unavailable
 * or opens a viewer activity for it. The byte length is read on the IO dispatcher, and a null
 * result covers both a missing descriptor and any thrown error. The MIME comes from the JSON
 * record, or is guessed from the type or the file extension when blank. Only images, audio, video
 * and PDFs reach a viewer, which gets a MediaItemObj under the "MediaKey" extra.
 */
package app.iso.gk.ui

import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import android.widget.TextView
import android.widget.Toast
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.viewer.AudioPlayerActivity
import app.iso.gk.ui.viewer.PdfViewerActivity
import app.iso.gk.ui.viewer.VideoPlayerActivity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun showMediaPreview(
    activity: DuplicateHistoryActivity,
    image: MediaTileImageView,
    state: TextView,
    deleted: Boolean,
    data: JSONObject,
    uri: Uri
) {
    val size = withContext(Dispatchers.IO) {
        runCatching {
            activity.contentResolver.openAssetFileDescriptor(uri, "r")?.use {
                it.length
            }
        }.getOrNull()
    }

    // The activity may have closed during the IO wait, so its views are left alone after that.
    if (activity.isFinishing || activity.isDestroyed) return

    if (size == null) {
        image.setImageDrawable(null)
        image.isEnabled = false
        // The message depends on whether the record was deleted or the activity runs in organizer
        // mode.
        state.text = when {
            deleted -> "No longer available in Recycle Bin"
            activity.organizer -> "File no longer available here"
            else -> "Kept · unavailable"
        }
        return
    }

    val type = data.optInt(
        "type",
        1
    )

    // Types 1, 2 and 3 are image, audio and video
    val mime = data.optString("mime").ifBlank {
        when (type) {
            1 -> "image/*"
            2 -> "audio/*"
            3 -> "video/*"
            else -> MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(
                    data.optString("name")
                        .substringAfterLast('.')
                        .lowercase()
                )
                .orEmpty()
        }
    }

    val previewable = type in listOf(
        1,
        2,
        3
    ) || mime == "application/pdf"

    if (!previewable) {
        Toast.makeText(
            activity,
            "Preview is not available for this file type",
            Toast.LENGTH_SHORT
        ).show()
        return
    }

    // URIs without a numeric last segment, such as file paths, use the hash of the URI string as
    // the id.
    val id = runCatching {
        ContentUris.parseId(uri)
    }.getOrDefault(uri.toString().hashCode().toLong())

    // A deleted entry with a file scheme takes its folder from the file's parent directory instead
    // of the stored folder.
    val folder = if (deleted && uri.scheme == "file") {
        File(uri.path.orEmpty()).parent
    } else {
        data.optString("folder")
    }

    val item = MediaItemObj(
        id,
        uri,
        data.optString("name"),
        null,
        folder,
        size.coerceAtLeast(0L),
        type,
        mime
    )

    // The PDF check comes first, so a PDF record opens the PDF viewer whatever its type.
    val viewer = when {
        mime == "application/pdf" -> PdfViewerActivity::class.java
        type == 2 -> AudioPlayerActivity::class.java
        else -> VideoPlayerActivity::class.java
    }

    activity.startActivity(
        Intent(activity, viewer)
            .setAction(Intent.ACTION_VIEW)
            .setDataAndType(uri, mime)
            .putExtra("MediaKey", item)
    )
}
