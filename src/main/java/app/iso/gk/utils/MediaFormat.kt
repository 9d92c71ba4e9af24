package app.iso.gk.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.text.format.Formatter
import java.util.Locale

/**
 * A byte count as the short size text of the device's locale, such as "1.2 MB".
 */
fun getSize(size: Long, context: Context): String = Formatter.formatShortFileSize(context, size)

@JvmName("sizeText")
fun Long.getSize(context: Context): String = getSize(this, context)

/**
 * Milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
fun getDuration(durationMs: Long): String {
    val seconds = durationMs.coerceAtLeast(0L) / 1000L
    val hours = seconds / 3600L
    val minutes = seconds % 3600L / 60L
    return if (hours > 0) String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60L)
    else String.format(Locale.US, "%d:%02d", minutes, seconds % 60L)
}

@JvmName("durationText")
fun Long.getDuration(): String = getDuration(this)

/**
 * "width × height" of an image or video, or null when it can't be read.
 */
fun Context.readMediaResolution(uri: Uri, isVideo: Boolean): String? = runCatching {
    if (isVideo) {
        MediaMetadataRetriever().run {
            try {
                setDataSource(this@readMediaResolution, uri)
                val width = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                val height = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                if (width != null && height != null) "$width × $height" else null
            } finally {
                release()
            }
        }
    } else {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        if (options.outWidth > 0 && options.outHeight > 0) "${options.outWidth} × ${options.outHeight}" else null
    }
}.getOrNull()
