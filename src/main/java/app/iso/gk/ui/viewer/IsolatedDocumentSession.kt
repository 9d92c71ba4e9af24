/*
 * Binds to a document-rendering service, on API 29 and later in its own isolated instance, and
 * turns its message-based replies into blocking calls that return a page bitmap or extracted text.
 * Each request gets a sequence number in arg1, and the reply handler on the main looper puts into
 * a one-slot queue only the reply whose number is still awaited. If the service dies, goes missing
 * or the session is closed, an error bundle is pushed into that queue so a blocked caller wakes
 * with an IOException. Replies and connection callbacks arrive on the main thread, so calls made
 * from the main thread would wait until the timeout.
 */
package app.iso.gk.ui.viewer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import androidx.core.os.BundleCompat
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class IsolatedDocumentSession(context: Context) : AutoCloseable {

    data class Page(
        val bitmap: Bitmap,
        val count: Int,
        val index: Int,
        val uid: Int,
        val pid: Int,
        val readOnly: Boolean,
        val privateDenied: Boolean,
    )

    private val context = context.applicationContext
    private val ready = CountDownLatch(1)
    /**
     * With a capacity of one, offer fails once a reply or error is already queued, so any extra
     * reply is dropped.
     */
    private val results = ArrayBlockingQueue<Bundle>(1)
    private val stateLock = Any()

    @Volatile private var remote: Messenger? = null
    /**
     * Number of the request now being answered; close sets it to -1 so that no later reply
     * matches.
     */
    @Volatile private var waiting = 0
    @Volatile private var closed = false
    /**
     * Changed only under stateLock, so the first request is numbered 1.
     */
    private var sequence = 0

    private val callbacks = Messenger(
        Handler(Looper.getMainLooper()) { message ->
            val reply = message.data.apply { classLoader = Bitmap::class.java.classLoader }
            // Drops replies that arrive after close, that belong to an earlier request (a late
            // answer to request 3 after request 4 was sent), or that find the slot full, and
            // recycles their bitmaps so they do not leak.
            if (closed || message.arg1 != waiting || !results.offer(reply)) {
                BundleCompat.getParcelable(reply, "bitmap", Bitmap::class.java)?.recycle()
            }
            true
        },
    )

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            remote = Messenger(binder)
            // linkToDeath throws if the binder has already died, and runCatching ignores that
            // failure.
            runCatching { binder.linkToDeath({ dead() }, 0) }
            ready.countDown()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            remote = null
            dead()
        }

        override fun onBindingDied(name: ComponentName) {
            remote = null
            dead()
        }

        // No messenger is set here, so a waiting request passes the latch and then fails on the
        // null remote.
        override fun onNullBinding(name: ComponentName) {
            dead()
        }
    }

    private val bound = run {
        val intent = Intent(this.context, IsolatedDocumentService::class.java)
        if (Build.VERSION.SDK_INT >= 29) {
            // A fresh name for each session, so each session binds its own instance of the
            // service.
            val instance = UUID.randomUUID().toString().replace("-", "")
            this.context.bindIsolatedService(
                intent,
                Context.BIND_AUTO_CREATE,
                "document$instance",
                this.context.mainExecutor,
                connection,
            )
        } else {
            this.context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }
    }

    init {
        if (!bound) throw IOException("Document renderer unavailable")
    }

    @Synchronized
    fun render(
        file: File,
        page: Int,
        width: Int,
        qaFault: String? = null,
        qaPrivatePath: String? = null,
    ): Page {
        val response = request(file, Bundle().apply { putInt("page", page); putInt("width", width) })
        val bitmap = BundleCompat.getParcelable(response, "bitmap", Bitmap::class.java)
            ?: throw IOException("Missing rendered page")
        // Rejects sizes outside 1..2048 by 1..4096 or a zero page count, and recycles the bitmap
        // before throwing.
        if (bitmap.width !in 1..2048 || bitmap.height !in 1..4096 ||
            response.getInt("count") <= 0
        ) {
            bitmap.recycle()
            throw IOException("Invalid rendered page")
        }
        return Page(
            bitmap = bitmap,
            count = response.getInt("count"),
            index = response.getInt("page"),
            uid = response.getInt("uid"),
            pid = response.getInt("pid"),
            readOnly = response.getBoolean("readOnly"),
            privateDenied = response.getBoolean("privateDenied"),
        )
    }

    @Synchronized
    internal fun word(file: File): LocalDocumentReader.Preview {
        val response = request(file, Bundle().apply { putString("kind", "word") })
        val text = response.getString("text") ?: throw IOException("Missing document text")
        // This fails with IllegalArgumentException rather than IOException.
        require(text.length <= 300000)
        return LocalDocumentReader.Preview(
            text = text,
            word = true,
            truncated = response.getBoolean("truncated"),
        )
    }

    private fun request(file: File, extras: Bundle): Bundle {
        if (closed) throw IOException("Document closed")
        // dead() also releases this latch, so a failed bind does not wait the full 8 seconds.
        if (!ready.await(8, TimeUnit.SECONDS)) {
            close()
            throw IOException("Document renderer did not start")
        }
        val service = remote ?: throw IOException("Document renderer unavailable")
        // Checking closed again under the lock keeps this step from racing close, and clear
        // discards a stale error or reply left by an earlier request.
        synchronized(stateLock) {
            if (closed) throw IOException("Document closed")
            results.clear()
            waiting = ++sequence
        }
        // The file is handed over as a read-only descriptor.
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
            val message = Message.obtain().apply {
                arg1 = waiting
                replyTo = callbacks
                data = Bundle(extras).apply { putParcelable("document", descriptor) }
            }
            service.send(message)
        }
        // Returns null after 18 seconds; the session is then closed, so it cannot be used again.
        val reply = results.poll(18, TimeUnit.SECONDS)
        if (reply == null) {
            close()
            throw IOException("Document rendering timed out")
        }
        // The error comes either from the service or from dead().
        reply.getString("error")?.let { throw IOException(it) }
        return reply
    }

    /**
     * If the slot is already full, the error is not added.
     */
    private fun dead() {
        ready.countDown()
        results.offer(Bundle().apply {
            putString("error", "The document renderer stopped. Please reopen the file.")
        })
    }

    /**
     * Only the first call does anything. A queued reply's bitmap is recycled, and then dead()
     * queues an error so a request blocked in poll wakes up.
     */
    override fun close() {
        synchronized(stateLock) {
            if (closed) return
            closed = true
            waiting = -1
            results.poll()?.let { BundleCompat.getParcelable(it, "bitmap", Bitmap::class.java)?.recycle() }
            dead()
        }
        if (bound) {
            runCatching { context.unbindService(connection) }
        }
    }
}
