/*
 * Turns an A–B range of a video into a looping GIF by running two command strings, written in
 * FFmpeg filter syntax, through EditCommandExport. The first pass builds a palette PNG from the
 * trimmed, rate-normalized frames, and the second maps those frames onto it. Duration and size
 * come from MediaMetadataRetriever, and frame rate comes from MediaExtractor. For non-pro exports,
 * a signature bitmap is saved to a temp PNG and overlaid in both passes, so the palette also
 * covers its colors. publish then names the finished file and passes it to EditorDestination.
 */
package app.iso.gk.utils

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import app.iso.gk.billing.ProAccess
import app.iso.gk.ui.edit.TextCompositionExport
import java.io.File
import java.util.Locale
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object GifExport {
    /**
     * Returns true or throws, so failures arrive as exceptions. Progress runs 0–34 in the palette
     * pass and 35–99 in encoding, then ends at 100; for example, 50 in the second pass reports 35
     * + 32 = 67.
     */
    suspend fun render(
        context: Context,
        input: String,
        output: File,
        startMs: Long,
        endMs: Long,
        pro: Boolean = ProAccess.active,
        progress: (Int) -> Unit = {}
    ): Boolean = withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        // A missing metadata key makes the !! throw. The retriever is released either way.
        val (duration, width, height, fps) = try {
            retriever.setDataSource(input)
            Quadruple(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong(),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)!!.toInt(),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)!!.toInt(),
                sourceFrameRate(input)
            )
        } finally {
            retriever.release()
        }
        // A negative endMs means the end of the video, and larger values are clamped; with a
        // duration of 10000 and endMs of 12000, safeEnd is 10000.
        val safeEnd = if (endMs < 0L) duration else endMs.coerceAtMost(duration)
        if (startMs < 0L || safeEnd <= startMs) throw IllegalArgumentException("Choose an A–B range inside the video")
        val clipDuration = safeEnd - startMs

        val palette = File.createTempFile("gif-palette-", ".png", context.cacheDir)
        val signature = if (pro) null else File.createTempFile("gif-signature-", ".png", context.cacheDir)
        try {
            if (signature != null) {
                // The signature side is 28% of the shorter dimension, and the margin is 2.5%; a
                // 720x1280 video gives 202 px and 18 px.
                val bitmap = ExportWatermark.signature(context, (min(width, height) * 0.28f).roundToInt())
                try {
                    signature.outputStream().use { stream ->
                        check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) { "Check failed." }
                    }
                } finally {
                    bitmap.recycle()
                }
            }
            val margin = (min(width, height) * 0.025f).roundToInt()
            val start = seconds(startMs)
            val length = seconds(clipDuration)
            // Shadows the parameter with its quoted form for use in command strings.
            val input = TextCompositionExport.q(input)
            val sigInput = signature?.let { " -i " + TextCompositionExport.q(it.path) }.orEmpty()
            // Placing -ss and -t before the first -i trims only the video input. The signature,
            // when present, becomes input 1.
            val sourceSource = "-ss $start -t $length -i $input$sigInput"
            val rate = String.format(Locale.US, "%.4f", fps)
            // setpts restarts timestamps at zero after the seek, fps fixes the frame rate, and
            // setsar=1 forces square pixels.
            val base = "[0:v]setpts=PTS-STARTPTS,fps=$rate,setsar=1[base];"
            val filters = base + if (signature == null) {
                "[base]null[frames];"
            } else {
                "[base][1:v]overlay=main_w-overlay_w-$margin:main_h-overlay_h-$margin:format=auto[frames];"
            }
            // First pass builds the palette, second pass maps the frames onto it.
            val paletteCommand = "$sourceSource -filter_complex_threads 2 -filter_complex " +
                "${TextCompositionExport.q(filters + "[frames]palettegen=" +
                    "stats_mode=full:reserve_transparent=0[p]")} -map '[p]' -frames:v 1 -y " +
                TextCompositionExport.q(palette.path)
            check(EditCommandExport.run(paletteCommand, clipDuration) { progress(it * 35 / 100) }) {
                "GIF color analysis failed"
            }
            ensureActive()
            // With a signature the inputs are video 0, signature 1, palette 2; without one, the
            // palette is input 1.
            val paletteInput = signature?.let { 2 } ?: 1
            val command = "$sourceSource -i ${TextCompositionExport.q(palette.path)} " +
                "-filter_complex_threads 2 -filter_complex " +
                "${TextCompositionExport.q(filters + "[frames][$paletteInput:v]" +
                    "paletteuse=dither=sierra2_4a:diff_mode=rectangle[out]")} -map '[out]' -an -loop 0 -y " +
                TextCompositionExport.q(output.path)
            // -an drops audio, and -loop 0 makes the GIF repeat forever.
            check(EditCommandExport.run(command, clipDuration) { progress(35 + it * 64 / 100) }) {
                "GIF encoding failed"
            }
            check(output.length() > 0L) { "Check failed." }
            progress(100)
            true
        } catch (error: Exception) {
            // Partial output is removed on any failure, including coroutine cancellation from
            // ensureActive.
            output.delete()
            throw error
        } finally {
            palette.delete()
            signature?.delete()
        }
    }

    suspend fun publish(context: Context, file: File, sourceName: String?): Uri =
        withContext(Dispatchers.IO) {
            // For example, "clip.mp4" becomes "clip_GIF_<millis>.gif", and a null name becomes
            // "Video_GIF_<millis>.gif".
            val base = (sourceName ?: "Video").substringBeforeLast('.').take(80)
            val name = "${base}_GIF_${System.currentTimeMillis()}.gif"
            val folder = ObvoToStorage.editsFolder().also { it.mkdirs() }
            EditorDestination.publish(context, file, folder.path, "image/gif", name)
        }

    /**
     * Uses the first video track that has a positive, finite frame rate. It reads an integer first
     * and falls back to a float, caps the result at 50, and defaults to 30.
     */
    private fun sourceFrameRate(path: String): Double {
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(path)
            (0 until extractor.trackCount).firstNotNullOfOrNull { index ->
                val format = extractor.getTrackFormat(index)
                if (format.getString(MediaFormat.KEY_MIME)?.startsWith("video/") != true ||
                    !format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                    return@firstNotNullOfOrNull null
                }
                val value = runCatching { format.getInteger(MediaFormat.KEY_FRAME_RATE).toDouble() }
                    .getOrElse { format.getFloat(MediaFormat.KEY_FRAME_RATE).toDouble() }
                value.takeIf { it.isFinite() && it > 0.0 }
            }?.coerceAtMost(50.0) ?: 30.0
        } finally {
            extractor.release()
        }
    }

    /**
     * For example, 1500 becomes "1.500"; Locale.US keeps the decimal point a dot.
     */
    private fun seconds(ms: Long) = String.format(Locale.US, "%.3f", ms / 1000.0)
}

/**
 * Carries the four metadata values so render can destructure them in one step.
 */
private data class Quadruple(val first: Long, val second: Int, val third: Int, val fourth: Double)
