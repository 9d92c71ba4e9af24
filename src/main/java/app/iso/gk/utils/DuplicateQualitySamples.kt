/*
 * Produces a rough detail score for a duplicate image or video so the user has a hint when
 * comparing copies. inspect runs on the IO dispatcher, passes a cancellation check to
 * DecoderResources.decode and turns the score into a message. sampleEntry scores either the
 * decoded image or up to three video frames taken at a quarter, half and three quarters of the
 * duration, then averages the frame scores. detail measures how much a 4-neighbour Laplacian of
 * luma varies across the bitmap.
 */
package app.iso.gk.utils

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import app.iso.gk.viewmodel.DuplicateFinderViewModel
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import kotlin.math.sqrt

object DuplicateQualitySamples {

    suspend fun inspect(context: Context, entry: DuplicateFinderViewModel.Entry): String =
        withContext(Dispatchers.IO) {
            // Files that are neither image nor video get a fixed message and are never decoded.
            if (!entry.media.isImage && !entry.media.isVideo)
                return@withContext "No visual quality estimate for this file type"
            try {
                DecoderResources.decode(
                    checkCancelled = { coroutineContext.ensureActive() },
                ) { sampleEntry(entry, context, coroutineContext) }
                    ?.let { "Sample detail: %.1f · higher may also mean noise/sharpening; compare visually".format(Locale.ROOT, it) }
                    ?: "Could not sample · review manually"
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine actually stops; any other exception
                // becomes the manual-review message.
                throw e
            } catch (_: Exception) {
                "Could not sample · review manually"
            }
        }

    private fun sampleEntry(
        entry: DuplicateFinderViewModel.Entry,
        context: Context,
        scopeContext: CoroutineContext,
    ): Double? {
        val uri = entry.media.uri ?: return null
        if (entry.media.isImage) return CompatibleMediaDecode.image(context, uri, 128)
            .bitmap
            .let { bitmap ->
                try {
                    detail(bitmap)
                } finally {
                    // The bitmap is recycled in finally, so it is freed even when detail throws.
                    bitmap.recycle()
                }
            }
        return MediaMetadataRetriever()
            .run {
                try {
                    setDataSource(context, uri)
                    // The duration is in milliseconds and falls back to entry.media.duration when
                    // the metadata is missing or unparsable; the frame time below is in
                    // microseconds, so 8000 ms at 0.5 becomes 4,000,000.
                    val duration = extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        ?.toLongOrNull() ?: entry.media.duration
                    // Frames that fail to decode are skipped; if none decode, the result is null
                    // and inspect reports that it could not sample.
                    buildList {
                        for (fraction in listOf(0.25, 0.5, 0.75)) {
                            // Cancellation is checked before each frame so a cancelled scan stops
                            // between decodes.
                            scopeContext.ensureActive()
                            CompatibleMediaDecode.video(
                                this@run,
                                (duration * 1_000 * fraction).toLong(),
                                2,
                                128,
                                128
                            )
                                ?.let {
                                    try {
                                        add(detail(it))
                                    } finally {
                                        it.recycle()
                                    }
                                }
                        }
                    }.takeIf { it.isNotEmpty() }?.average()
                } finally {
                    // The retriever is released even when setDataSource or a decode throws.
                    release()
                }
            }
    }

    /** Standard deviation of the luma Laplacian; only a scale hint for sharpness. */
    internal fun detail(bitmap: Bitmap): Double {
        val width = bitmap.width
        val height = bitmap.height
        // At least one interior pixel is needed; this also keeps count from being zero in the
        // division below.
        if (width < 3 || height < 3) return 0.0
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        // Accumulate the Laplacian mean and variance in a single pass.
        var count = 0
        var edgeMeanSum = 0.0
        var edgeSquareSum = 0.0
        for (y in 1 until height - 1) {
            val row = y * width
            for (x in 1 until width - 1) {
                val center = row + x
                // A flat area gives 0, while a centre of 200 with four neighbours of 100 gives
                // 400.
                val edge = 4.0 * light(pixels, center) -
                    light(pixels, center - 1) - light(pixels, center + 1) -
                    light(pixels, center - width) - light(pixels, center + width)
                edgeMeanSum += edge
                edgeSquareSum += edge * edge
                count++
            }
        }
        val edgeMean = edgeMeanSum / count
        // Variance is E[x²] minus mean², clamped because rounding can leave a tiny negative value.
        val edgeVariance = (edgeSquareSum / count - edgeMean * edgeMean).coerceAtLeast(0.0)
        return sqrt(edgeVariance)
    }

    private fun light(pixels: IntArray, index: Int): Double {
        val color = pixels[index]
        // Luma weights are applied to the red, green and blue bytes of the ARGB int, and alpha is
        // ignored.
        return 0.299 * ((color shr 16) and 255) + 0.587 * ((color shr 8) and 255) + 0.114 * (color and 255)
    }
}
