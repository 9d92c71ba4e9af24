/*
 * Stamps a logo-and-text signature into the bottom-right corner of exported photos and videos,
 * unless the pro flag is set. photo copies the bitmap and draws the signature straight onto it.
 * video reads the clip's size and duration, writes the signature to a temporary PNG, and runs an
 * overlay filter command through EditCommandExport. Both paths size the signature at 28% of the
 * shorter side and inset it by a 2.5% margin, and both render it with signature.
 */
package app.iso.gk.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.media.MediaMetadataRetriever
import app.iso.gk.R
import app.iso.gk.billing.ProAccess
import app.iso.gk.ui.edit.TextCompositionExport
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ExportWatermark {
    /**
     * Returns the same bitmap when pro, otherwise a new mutable ARGB_8888 copy. Example: for a
     * 1000x800 source the signature is 224 wide and 63 high with a 20 margin, so it is drawn at
     * (756, 717).
     */
    fun photo(context: Context, source: Bitmap, pro: Boolean = ProAccess.active): Bitmap {
        if (pro) return source
        val output = checkNotNull(source.copy(Bitmap.Config.ARGB_8888, true))
        val signature = signature(context, (minOf(source.width, source.height) * 0.28f).roundToInt())
        try {
            val margin = (minOf(source.width, source.height) * 0.025f).roundToInt()
            Canvas(output).drawBitmap(signature, source.width - signature.width - margin.toFloat(), source.height - signature.height - margin.toFloat(), Paint(Paint.ANTI_ALIAS_FLAG))
        } finally {
            // The signature is only an intermediate, so it is recycled once drawn, even if drawing
            // throws.
            signature.recycle()
        }
        return output
    }

    suspend fun video(
        context: Context,
        source: File,
        pro: Boolean = ProAccess.active,
        progress: (Int) -> Unit = {},
    ): File {
        // When pro, the caller gets its own input file back; otherwise it gets a new file in the
        // cache directory.
        if (pro) return source
        return withContext(Dispatchers.IO) {
            val metadata = MediaMetadataRetriever()
            val width: Int
            val height: Int
            val durationMs: Long
            try {
                metadata.setDataSource(source.path)
                // Each !! throws if the key is missing, and the retriever is still released by the
                // finally block.
                width = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)!!.toInt()
                height = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)!!.toInt()
                durationMs = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()
            } finally {
                metadata.release()
            }
            val overlay = File.createTempFile("export-signature-", ".png", context.cacheDir)
            val output = File.createTempFile("watermarked-export-", ".mp4", context.cacheDir)
            try {
                // On any failure the partial output is deleted and the error rethrown, while the
                // overlay PNG is deleted in every case.
                try {
                    val signature = signature(context, (minOf(width, height) * 0.28f).roundToInt())
                    try {
                        FileOutputStream(overlay).use { check(signature.compress(Bitmap.CompressFormat.PNG, 100, it)) }
                    } finally {
                        signature.recycle()
                    }
                    val margin = (minOf(width, height) * 0.025f).roundToInt()
                    val q = TextCompositionExport::q
                    // The overlay is placed at the bottom right, inset by margin, and converted to
                    // yuv420p. The audio map ends in ? so silent clips still work, and the audio
                    // stream is copied without re-encoding.
                    val command = "-i ${q(source.path)} -i ${q(overlay.path)} " +
                        "-filter_complex \"[0:v][1:v]overlay=main_w-overlay_w-$margin:main_h-overlay_h-$margin:format=auto,format=yuv420p[v]\" " +
                        "-map \"[v]\" -map 0:a? -c:v libx264 -preset veryfast -crf 12 -c:a copy " +
                        "-metadata:s:v:0 rotate=0 -movflags +faststart -y ${q(output.path)}"
                    // check turns a false result into an IllegalStateException, which the catch
                    // above handles by deleting the output.
                    check(EditCommandExport.run(command, durationMs, progress)) { "Could not apply export watermark" }
                    output
                } catch (e: Exception) {
                    output.delete()
                    throw e
                }
            } finally {
                overlay.delete()
            }
        }
    }

    internal fun signature(context: Context, width: Int): Bitmap {
        // Clamped to at least 8x4 pixels. Example: width 224 gives height 63.
        val size = width.coerceAtLeast(8)
        val height = (size * 0.28f).roundToInt().coerceAtLeast(4)
        val output = Bitmap.createBitmap(size, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val logo = BitmapFactory.decodeResource(context.resources, R.drawable.export_signature_logo)
        // Bounds of the logo's visible pixels, so transparent padding is cropped away.
        var left = logo.width
        var top = logo.height
        var right = 0
        var bottom = 0
        for (y in 0 until logo.height) {
            for (x in 0 until logo.width) {
                if (Color.alpha(logo.getPixel(x, y)) > 64) {
                    left = minOf(left, x)
                    top = minOf(top, y)
                    right = maxOf(right, x + 1)
                    bottom = maxOf(bottom, y + 1)
                }
            }
        }
        // The logo fills a square as tall as the bitmap, inset 8% on each side; for height 63 that
        // square runs from 5.04 to 57.96.
        val logoBox = height * 0.08f
        canvas.drawBitmap(logo, Rect(left, top, right, bottom), RectF(logoBox, logoBox, height - logoBox, height - logoBox), paint)
        logo.recycle()

        paint.color = Color.WHITE
        paint.typeface = Typeface.create("sans-serif", Typeface.BOLD)
        paint.textSize = height * 0.60f
        val textX = height + height * 0.13f
        val maxTextWidth = size - textX - logoBox
        // The font is scaled down proportionally so the text fits between textX and the right
        // inset.
        if (paint.measureText("obvoTo") > maxTextWidth) {
            paint.textSize *= maxTextWidth / paint.measureText("obvoTo")
        }
        paint.setShadowLayer(
            maxOf(1f, height * 0.045f),
            0f,
            height * 0.025f,
            0xCC000000.toInt(),
        )
        // ascent is negative, so this centres the text vertically between its ascent and descent.
        val baseline = (height - paint.ascent() - paint.descent()) / 2f
        canvas.drawText("obvoTo", textX, baseline, paint)
        return output
    }

}
