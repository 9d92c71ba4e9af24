package app.iso.gk.sync

import android.content.Context
import android.os.Process
import android.os.SystemClock
import app.iso.gk.utils.DiagnosticJournal
import app.iso.gk.utils.diagnosticStack
import java.io.EOFException
import java.io.File
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.AEADBadTagException

/** Bounded diagnostic journal for sync events. */
internal object SyncDiagnostics {
    /** Set once by [init]; null until then, which disables all recording. */
    @Volatile private var journal: DiagnosticJournal? = null
    /**
     * Set only by init; while null, exportFiles returns an empty list.
     */
    @Volatile private var directory: File? = null

    /** Entries rejected by a full queue are counted and reported with the next event. */
    private val dropped = AtomicInteger()

    /** Single background writer with a bounded queue; overflow drops the entry. */
    private val writer = ThreadPoolExecutor(
        1, 1, 0, TimeUnit.MILLISECONDS, ArrayBlockingQueue(128),
        ThreadFactory { Thread(it, "obvoTo-SyncDiagnostics").apply { isDaemon = true } },
        RejectedExecutionHandler { _, _ -> dropped.incrementAndGet() },
    )

    private var lastProgress = 0L
    private var lastBytes = 0L

    @Synchronized
    fun init(c: Context) {
        // Later calls do nothing. @Synchronized keeps two first calls from both creating a
        // journal.
        if (journal != null) return
        val d = File(c.applicationContext.filesDir, "sync-diagnostics").also { directory = it }
        // 4L shl 20 = 4 × 1,048,576 = 4,194,304 bytes (4 MiB).
        journal = DiagnosticJournal(d, 4L shl 20)
        event("process.start", mapOf("version" to 79, "debug" to false, "user" to Process.myUserHandle().hashCode()))
    }

    internal val enabled: Boolean
        get() = journal != null

    /**
     * First 8 bytes of the SHA-256 of the UTF-8 text, as 16 hex chars. Equal inputs give equal
     * refs, so entries can be correlated without recording the raw value.
     */
    fun ref(value: String) =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).take(8).joinToString("") { "%02x".format(it) }

    /** Maps a failure to a short, low-cardinality reason name. */
    fun reason(t: Throwable) = t.message.orEmpty().lowercase().let { m ->
        when {
            // Type checks come before message checks, so a timeout whose message mentions
            // "storage" still maps to timeout. The generic SocketException check is last so its
            // subclasses and message matches win.
            t is AEADBadTagException -> "authentication"; t is ConnectException -> "connection_refused"; t is NoRouteToHostException -> "no_route"
            t is SocketTimeoutException -> "timeout"; t is EOFException -> "peer_closed"; "storage" in m || "space" in m -> "storage"; "changed" in m -> "concurrent_change"
            "verification" in m -> "verification"; "stopped" in m || t is CancellationException -> "cancelled"; "deletion" in m || "permission" in m || t is SecurityException -> "permission"
            "already running" in m -> "busy"; t is SocketException -> "socket"; else -> "other"
        }
    }

    fun event(name: String, fields: Map<String, Any?> = emptyMap(), error: Throwable? = null) {
        val target = journal ?: return
        val line = buildString {
            append("time=").append(System.currentTimeMillis())
            append(" elapsed=").append(SystemClock.elapsedRealtime()).append(" pid=").append(Process.myPid())
            append(" event=").append(name)
            // Each value is cut to 100 chars with newlines flattened, so a field cannot break the
            // one-line entry. Null values print as "null".
            for ((k, v) in fields) append(' ').append(k).append('=').append(v.toString().take(100).replace('\n', ' '))
            // getAndSet reads and resets the count in one step, so no drop is counted twice.
            val missed = dropped.getAndSet(0)
            if (missed > 0) append(" dropped=").append(missed)
            // Throwable messages may contain arbitrary filesystem paths; classify only.
            error?.also { append(" reason=").append(reason(it)).append('\n').append(diagnosticStack(it)) }
        }
        // The line is built on the caller's thread so times reflect the event. Write failures are
        // swallowed so the single writer thread survives.
        writer.execute { runCatching { target.append(line) } }
    }

    /** Records progress at most once every five seconds while a transfer is active. */
    @Synchronized
    fun progress(state: SyncActivity.State) {
        val now = SystemClock.elapsedRealtime()
        // Inactive states skip the throttle, so a transfer's end is always recorded.
        if (state.active && now - lastProgress < 5_000) return
        lastProgress = now
        event(
            "progress",
            mapOf(
                "active" to state.active, "incoming" to state.incoming, "verified" to state.completed,
                "total" to state.total, "bytes" to state.bytes, "totalBytes" to state.totalBytes,
                "complete" to state.complete, "peer" to ref(state.peerId), "folder" to ref(state.folderId),
            ) + state.folderBatch?.fields().orEmpty(),
        )
    }

    /** Receiver byte updates are throttled to one per five seconds until the file is complete. */
    @Synchronized
    fun bytes(path: String, offset: Long, size: Long, freeBytes: Long) {
        val now = SystemClock.elapsedRealtime()
        // One timer is shared by all paths. Completion (offset >= size) is always recorded.
        if (now - lastBytes >= 5_000 || offset >= size) lastBytes = now else return
        event("receiver.bytes", mapOf("path" to ref(path), "offset" to offset, "size" to size, "freeBytes" to freeBytes))
    }

    /** Flushes queued entries, then lists the journal files. */
    fun exportFiles(): List<File> {
        // With one FIFO thread, this empty task finishes only after earlier queued entries.
        // Timeout or rejection is ignored and files are listed anyway.
        runCatching { writer.submit { }.get(3, TimeUnit.SECONDS) }
        return directory?.listFiles().orEmpty().filter { it.isFile }
    }
}
