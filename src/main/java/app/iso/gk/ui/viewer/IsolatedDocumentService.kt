/*
 * Renders a document passed in as a file descriptor and sends the result back through a Messenger.
 * Each request arrives on the main looper, which checks for a reply target and a descriptor,
 * starts a 15-second timer that kills the process, and hands the job to a single worker thread.
 * The worker either extracts text from a Word file or draws one PDF page into a bitmap, then
 * replies using the caller's arg1 as the id. Its finally block closes the descriptor, recycles the
 * bitmap and cancels that request's timer.
 */
package app.iso.gk.ui.viewer

import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.Process

import androidx.core.os.BundleCompat

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

import java.util.concurrent.Executors

import kotlin.io.use
import kotlin.use

import org.apache.poi.hwpf.extractor.WordExtractor

class IsolatedDocumentService : Service() {
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    private val messenger = Messenger(Handler(Looper.getMainLooper()) { msg ->
        val reply = msg.replyTo
        val request = msg.data
        // Set before the lookup below so the bundle can unparcel the descriptor.
        request.classLoader = ParcelFileDescriptor::class.java.classLoader
        val descriptor = BundleCompat.getParcelable(
            request,
            "document",
            ParcelFileDescriptor::class.java
        )
        // A request missing either part cannot be answered, so its descriptor is just closed.
        if (reply != null && descriptor != null) {
            val id = msg.arg1
            // Kill the isolated process if rendering does not finish in time
            val kill = Runnable { Process.killProcess(Process.myPid()) }
            // The timer starts when the request arrives, so time spent queued behind another job
            // on the single worker also counts.
            main.postDelayed(kill, 15_000)
            worker.execute { render(request, descriptor, reply, kill, id) }
        } else {
            descriptor?.close()
        }
        true
    })

    override fun onBind(intent: Intent): IBinder = messenger.binder

    override fun onDestroy() {
        worker.shutdownNow()
        super.onDestroy()
        // Ends the process after the service is torn down, so it does not outlive its binding.
        Process.killProcess(Process.myPid())
    }

    private fun render(
        request: Bundle,
        descriptor: ParcelFileDescriptor,
        reply: Messenger,
        kill: Runnable,
        id: Int
    ) {
        var rendered: Bitmap? = null
        try {
            val result = Bundle()
            try {
                // A failed check throws, and the catch below turns that into the generic error
                // reply.
                check(ReadOnlyDocumentDescriptor.check(descriptor.fileDescriptor)) {
                    "Read-only document required"
                }
                if (request.getString("kind") == "word") {
                    ParcelFileDescriptor.AutoCloseInputStream(descriptor).use { input ->
                        val bytes = ByteArrayOutputStream()
                        // The copy is given a cap of 16_777_216 bytes.
                        BoundedDocumentCopy.copy(input, bytes, 16_777_216L)
                        WordExtractor(ByteArrayInputStream(bytes.toByteArray())).use { doc ->
                            val text = doc.text.replace('\u0007', '\t')
                            result.putString("text", text.take(300_000))
                            // Only text longer than the cap is flagged; 300,001 characters gives
                            // true, and exactly 300,000 gives false.
                            result.putBoolean("truncated", text.length > 300_000)
                        }
                    }
                } else PdfRenderer(descriptor).use { doc ->
                    require(doc.pageCount > 0) { "Empty PDF" }
                    // An out-of-range page is clamped: page 9 of a 5-page file renders index 4,
                    // and a negative page renders index 0.
                    val pageIndex = request.getInt("page").coerceIn(0, doc.pageCount - 1)
                    doc.openPage(pageIndex).use { page ->
                        require(page.width > 0 && page.height > 0) { "Invalid PDF page size" }
                        val targetWidth = request.getInt("width", 1024).coerceIn(1, 2048)
                        // The smaller ratio wins. For a 612x792 page at width 1024, 1024/612≈1.673
                        // beats 4096/792≈5.17, giving a 1024x1325 bitmap.
                        val scale = minOf(
                            targetWidth.toFloat() / page.width,
                            4096f / page.height
                        )
                        val width = (page.width * scale).toInt().coerceIn(1, 2048)
                        val height = (page.height * scale).toInt().coerceIn(1, 4096)
                        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                        rendered = bitmap
                        // A new bitmap is transparent, so it is filled white before the page is
                        // drawn.
                        bitmap.eraseColor(0xFFFFFFFF.toInt())
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        result.putParcelable("bitmap", bitmap)
                        result.putInt("count", doc.pageCount)
                        result.putInt("page", pageIndex)
                        result.putBoolean("readOnly", true)
                        result.putInt("uid", Process.myUid())
                        result.putInt("pid", Process.myPid())
                    }
                }
                reply.send(Message.obtain().apply { arg1 = id; data = result })
            } catch (_: Exception) {
                runCatching {
                    reply.send(Message.obtain().apply {
                        arg1 = id
                        data = Bundle().apply {
                            putString("error", "This document could not be rendered safely.")
                        }
                    })
                }
            }
        } finally {
            runCatching { descriptor.close() }
            rendered?.recycle()
            // Cancelling the timer here keeps the process alive for the next request.
            main.removeCallbacks(kill)
        }
    }
}
