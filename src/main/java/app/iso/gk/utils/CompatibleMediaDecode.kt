package app.iso.gk.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri

/** Downscaled decodes of photos and video frames that work on every supported Android version. */
object CompatibleMediaDecode {
    class Image(val bitmap: Bitmap)

    /** The photo at [uri] with its longer side at most [maxPx]; throws when it cannot be decoded. */
    fun image(context: Context, uri: Uri, maxPx: Int): Image {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxPx) sample *= 2
        val decoded = context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: error("Photo could not be decoded")
        return Image(fit(decoded, maxPx, maxPx))
    }

    /** The frame nearest [timeUs] scaled to fit [width]×[height], or null when none decodes. */
    fun video(retriever: MediaMetadataRetriever, timeUs: Long, option: Int, width: Int, height: Int): Bitmap? =
        retriever.getFrameAtTime(timeUs, option)?.let { fit(it, width, height) }

    private fun fit(bitmap: Bitmap, width: Int, height: Int): Bitmap {
        val scale = minOf(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
        if (scale >= 1f) return bitmap
        val scaled = Bitmap.createScaledBitmap(
            bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true
        )
        if (scaled !== bitmap) bitmap.recycle()
        return scaled
    }
}
