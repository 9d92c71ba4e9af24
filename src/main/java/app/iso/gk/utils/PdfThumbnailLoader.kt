/*
 * Renders the first page of a PDF behind a Uri into a 384-by-384 PNG with a badge, and hands the
 * bytes to Glide as a ByteBuffer. buildLoadData keys each request and creates a Fetcher, which
 * does all the work in loadData. Fetcher shares a cancelled flag with cancel and checks it between
 * the costly steps; once it is set, neither callback is made. Exceptions go to onLoadFailed unless
 * the load was cancelled.
 */
package app.iso.gk.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.pdf.PdfRenderer
import androidx.core.content.ContextCompat
import app.iso.gk.R
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

class PdfThumbnailLoader(private val context: Context) : ModelLoader<PdfThumbnail, ByteBuffer> {

    override fun buildLoadData(model: PdfThumbnail, width: Int, height: Int, options: Options): ModelLoader.LoadData<ByteBuffer> {
        // The requested width and height are left out of the key because the output is always 384
        // by 384. A new modified value gives a new key, so an edited PDF is rendered again instead
        // of being served from cache.
        val key = ObjectKey("pdf-cover-v1:${model.uri}:${model.modified}")
        return ModelLoader.LoadData(key, Fetcher(context, model))
    }

    override fun handles(model: PdfThumbnail) = true

    class Factory(private val context: Context) : ModelLoaderFactory<PdfThumbnail, ByteBuffer> {
        override fun build(multiFactory: MultiModelLoaderFactory) = PdfThumbnailLoader(context.applicationContext)
        override fun teardown() {}
    }

    private class Fetcher(
        private val context: Context,
        private val model: PdfThumbnail
    ) : DataFetcher<ByteBuffer> {
        /**
         * Written by cancel and read in loadData, possibly on different threads, hence volatile.
         */
        @Volatile private var cancelled = false

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in ByteBuffer>) {
            if (cancelled) return
            try {
                // A null descriptor becomes an IllegalStateException, so it reaches onLoadFailed
                // like any other error.
                val fileDescriptor = context.contentResolver.openFileDescriptor(model.uri, "r")
                    ?: error("Cannot read PDF")
                fileDescriptor.use { descriptor ->
                    PdfRenderer(descriptor).use { renderer ->
                        check(renderer.pageCount > 0) { "PDF has no pages" }
                        // Returning from inside these use blocks still closes the page, renderer
                        // and descriptor, and calls no callback.
                        renderer.openPage(0).use { page ->
                            if (cancelled) return
                            val bitmap = Bitmap.createBitmap(384, 384, Bitmap.Config.ARGB_8888)
                            try {
                                bitmap.eraseColor(Color.WHITE)
                                // Fits the page inside the square and keeps its aspect ratio. A
                                // 612 by 792 page gives min(0.627, 0.485) = 0.485, so it is drawn
                                // about 297 wide and offset (384 - 297) / 2 ≈ 44 on x and 0 on y.
                                val scale = (384f / page.width).coerceAtMost(384f / page.height)
                                val matrix = Matrix().apply {
                                    setScale(scale, scale)
                                    postTranslate(
                                        (384 - page.width * scale) / 2f,
                                        (384 - page.height * scale) / 2f
                                    )
                                }
                                page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                if (cancelled) return
                                // Overlay a small PDF badge in the bottom-right corner
                                ContextCompat.getDrawable(context, R.drawable.ic_file_pdf)?.mutate()?.let { pdfIcon ->
                                    Canvas(bitmap).apply {
                                        // Draws a white 72-pixel rounded square 2 px in from the
                                        // bottom-right edge, with the icon 6 px inside it. If the
                                        // drawable is missing, the badge is skipped.
                                        drawRoundRect(310f, 310f, 382f, 382f, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                                            color = Color.WHITE
                                        })
                                        pdfIcon.setTint(Color.rgb(196, 45, 45))
                                        pdfIcon.setBounds(316, 316, 378, 378)
                                        pdfIcon.draw(this)
                                    }
                                }
                                val output = ByteArrayOutputStream()
                                check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
                                if (!cancelled) callback.onDataReady(ByteBuffer.wrap(output.toByteArray()))
                            } finally {
                                // The PNG bytes were already copied out, so this frees the pixels
                                // on success, failure and cancellation alike.
                                bitmap.recycle()
                            }
                        }
                    }
                }
            } catch (error: Exception) {
                if (!cancelled) callback.onLoadFailed(error)
            }
        }

        override fun cleanup() {}
        override fun cancel() { cancelled = true }
        override fun getDataClass() = ByteBuffer::class.java
        override fun getDataSource() = DataSource.LOCAL
    }
}
