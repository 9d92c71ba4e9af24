/*
 * Decodes a fixed number of evenly spaced video frames for an editor filmstrip and supplies the
 * playhead colour. loadVideoFilmstrip checks its inputs, then on the IO dispatcher opens a
 * MediaMetadataRetriever inside DecoderResources.decode, reads the duration and grabs one scaled
 * frame per sample time. Failure yields an empty list, while cancellation is rethrown.
 */
package app.iso.gk.ui.edit.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import app.iso.gk.R
import app.iso.gk.utils.CompatibleMediaDecode
import app.iso.gk.utils.DecoderResources
import app.obvoto.shared.editor.filmstripSampleTimes
import com.google.android.material.color.MaterialColors
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible

private const val VIDEO_FILMSTRIP_THUMBNAIL_COUNT = 16

/**
 * Decodes evenly spaced frames of the video for the filmstrip.
 * Returns an empty list when the input is unusable or decoding fails.
 */
suspend fun loadVideoFilmstrip(
    context: Context,
    sourceUri: Uri?,
    sourcePath: String?,
    targetWidth: Int,
    targetHeight: Int,
): List<Bitmap?> {
    // Zero or negative target sizes, or having neither source, skip decoding entirely.
    if (targetWidth <= 0
        || targetHeight <= 0
        || (sourceUri == null && sourcePath.isNullOrEmpty())
    ) {
        return emptyList()
    }
    // The caller's context is captured here so the blocking IO lambda can check cancellation
    // between frames.
    val host = coroutineContext
    val frames = mutableListOf<Bitmap?>()
    return try {
        // runInterruptible lets cancellation interrupt a blocking retriever call instead of
        // waiting for it to finish.
        runInterruptible(Dispatchers.IO) {
            DecoderResources.decode(
                3,
                { host.ensureActive() },
            ) {
                val retriever = MediaMetadataRetriever()
                try {
                    // An existing local file is preferred; otherwise the Uri is resolved with the
                    // application context.
                    if (!sourcePath.isNullOrEmpty() && File(sourcePath).exists()) {
                        retriever.setDataSource(sourcePath)
                    } else if (sourceUri != null) {
                        retriever.setDataSource(context.applicationContext, sourceUri)
                    } else {
                        return@decode emptyList()
                    }
                    val durationUs = retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        ?.toLongOrNull()
                        ?: return@decode emptyList()
                    // Each tile gets an equal share of the width, for example 800 / 16 = 50;
                    // widths under 16 would give 0, so the result is raised to 1.
                    val perTileWidth = (targetWidth / VIDEO_FILMSTRIP_THUMBNAIL_COUNT).coerceAtLeast(1)
                    filmstripSampleTimes(durationUs, VIDEO_FILMSTRIP_THUMBNAIL_COUNT).forEach { us ->
                        host.ensureActive()
                        // Sample times are treated as milliseconds and converted to microseconds;
                        // a null frame still takes its slot in the list.
                        frames += CompatibleMediaDecode.video(
                            retriever,
                            TimeUnit.MILLISECONDS.toMicros(us.toLong()),
                            MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                            perTileWidth,
                            targetHeight,
                        )
                    }
                    frames
                } finally {
                    retriever.release()
                }
            }
        }
    } catch (cause: Exception) {
        // Frames decoded before the failure are recycled so partial results do not leak bitmaps.
        frames.forEach { it?.recycle() }
        if (cause is CancellationException) throw cause
        emptyList()
    }
}

fun videoFilmstripPlayheadColor(context: Context): Int =
    MaterialColors.getColor(context, R.attr.colorPrimary, Color.WHITE)
