/*
 * Runs one NFC-started, single-file transfer at a time between two phones. The sending side builds
 * a Publisher: a JSON offer with a random key, a two-minute expiry, local endpoints and a
 * listening port. The receiving side passes that offer to receive, which connects directly or
 * through the relay with SyncP2P signaling. Both sides then run one request/response exchange over
 * SyncWire: hello with an optional pairing proof, an accept decision, "preparing" keep-alives,
 * file metadata, reads by offset, and a final verified flag. begin registers the shared current
 * Job on the main thread, and end tears it down once. Workers call Job.guard between steps so that
 * cancellation stops them.
 */
package app.iso.gk.sync

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import app.iso.gk.utils.BackgroundWorkPriority
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.ObvoToStorage
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object QuickTapTransfer {
    /**
     * Per-transfer state shared by the worker threads and end. remote starts as a placeholder on
     * the sending side and is replaced once the receiver's hello names it.
     */
    private class Job(
        val c: Application,
        val id: String,
        @Volatile var remote: String,
        val incoming: Boolean
    ) {
        /**
         * Used by remoteName and SyncActivity to match this job, and passed to QuickSend.sent when
         * a send finishes.
         */
        val peer = "nfc:$id"
        val canceled = AtomicBoolean(false)
        val ended = AtomicBoolean(false)
        /**
         * Workers add sockets, peers and latches here while end may iterate from another thread,
         * so the list must tolerate concurrent adds. end closes every entry, which unblocks
         * pending reads.
         */
        val resources = CopyOnWriteArrayList<Closeable>()
        /**
         * Written in begin before the foreground service is started. It is true only when
         * SyncService was not already running, so end stops the service only if this job started
         * it.
         */
        var ownsService = false
        /**
         * Called before each blocking step and for every chunk. Once end has set canceled, the
         * next call throws, so loops stop even if no socket read is pending.
         */
        fun guard() {
            if (canceled.get()) throw IllegalStateException("NFC share stopped; original files are retained")
            BackupReadOnly.requireWritable()
            BackgroundWorkPriority.checkpoint(0)
        }
        /**
         * With a non-blank name, this reopens the QuickShareTransfers entry and reports byte
         * progress. done == 1 is passed as the completion flag, and every call in this object
         * passes done as 0.
         */
        fun state(detail: String, done: Int = 0, total: Int = 0, bytes: Long = 0, size: Long = 0, name: String = "", path: String = "", direction: String = "") {
            if (!name.isBlank()) {
                QuickShareTransfers.begin(c, id, incoming, remote, listOf(name to size), "Tap to Share")
                QuickShareTransfers.progress(c, id, name, size, bytes, done == 1)
            }
            SyncActivity.update(SyncActivity.State(true, incoming, detail, done, total, id, bytes, size, false, peer, true, path, name, direction), true)
        }
    }

    /**
     * Every write to current happens through this main-thread handler or inline on the main
     * thread, so registration and teardown never race each other.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Shared by the publisher's accept loop, each served connection, relay signaling and the
     * receive worker. Four threads cover one accept loop plus concurrent serve and signaling
     * tasks.
     */
    private val io: ExecutorService = Executors.newFixedThreadPool(4)
    @Volatile private var current: Job? = null
    val active get() = current != null
    /**
     * Returns null unless the current job's peer string is exactly this one.
     */
    fun remoteName(peer: String) = current?.takeIf { it.peer == peer }?.remote

    /**
     * Blocks the calling thread up to 10 seconds while the job is registered on the main thread.
     * It fails if a job is already current or DeviceSync reports a transfer. Errors raised inside
     * the runnable are carried out through error and rethrown on the caller's thread.
     */
    private fun begin(context: Context, id: String, remote: String, incoming: Boolean): Job {
        val gate = CountDownLatch(1); var job: Job? = null; var error: Throwable? = null
        val start = Runnable {
            runCatching {
                if (current != null || DeviceSync.isTransferring) throw IllegalStateException("Another file transfer is running. Tap again when it finishes.")
                val application = context.applicationContext as Application
                val next = Job(application, id, remote, incoming)
                // The callback given to DeviceSync ends this job with the same error that stop
                // uses.
                DeviceSync.claimQuickTap(id) { end(next, IllegalStateException("NFC share stopped; original files are retained")) }
                current = next; job = next; next.ownsService = !SyncService.running
                next.state("Connecting NFC Quick Share", 0, 0, 0, 0, "", "", "")
                ContextCompat.startForegroundService(context, Intent(context, SyncService::class.java).putExtra("quickTap", true))
            }.onFailure { error = it }
            gate.countDown()
        }
        // The job is registered on the main thread; run inline when already there to avoid waiting on itself.
        if (Looper.myLooper() == Looper.getMainLooper()) start.run() else main.post(start)
        // The latch is counted down on success and failure alike, so a timeout here means the main
        // thread did not run the runnable within 10 seconds.
        if (!gate.await(10, TimeUnit.SECONDS)) throw IllegalStateException("The app is busy. Tap again.")
        error?.let { throw it }
        return checkNotNull(job)
    }

    /**
     * Runs for success and failure alike; only the first call for a job has any effect. Resources
     * are closed right away, but current is cleared later on the main thread.
     */
    private fun end(job: Job, error: Throwable? = null) {
        // stop, the expiry timer and the worker can all call end; the compare-and-set lets only
        // the first of them finish the transfer and report it.
        if (!job.ended.compareAndSet(false, true)) return
        QuickShareTransfers.finish(job.c, job.id, if (error == null) "Completed" else "Failed")
        // Cancel first so any guard call fails, then close resources so blocked socket reads and
        // the approval latch return at once.
        job.canceled.set(true)
        job.resources.forEach { runCatching { it.close() } }
        if (error != null) {
            SyncDiagnostics.event("quick_tap.failed", error = error)
            SyncActivity.end("Quick Share failed · ${error.message ?: "Connection interrupted"}")
            DuplicateScanCompletion.success(error.message ?: "Tap again to retry.", "NFC Quick Share")
        }
        main.post {
            // The identity check means only this job clears current and releases the DeviceSync
            // claim.
            if (current !== job) return@post
            current = null
            DeviceSync.releaseQuickTap()
            // Stops the service only when this job started it (see ownsService).
            if (job.ownsService) job.c.stopService(Intent(job.c, SyncService::class.java))
        }
    }
    /**
     * Ends the current job, which cancels it and closes its resources. The worker then fails in
     * guard or on a closed socket, and its own call to end has no further effect.
     */
    fun stop() { current?.let { end(it, IllegalStateException("NFC share stopped; original files are retained")) } }

    /**
     * Only content and file URIs are accepted. The name comes from _display_name, then the last
     * path segment, then "Shared file". The offer expires 120,000 ms after creation: created at t,
     * it expires at t + 120000. "port" is added later by the Publisher constructor.
     */
    fun publisher(c: Context, uri: Uri): Publisher {
        require(uri.scheme in setOf("content", "file")) { "Open a local file to share it by NFC" }
        val name = runCatching {
            c.contentResolver.query(uri, arrayOf("_display_name"), null, null, null)?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment ?: "Shared file"
        // Only modes with a known address are included, so endpoints may be empty. The receiver
        // can then connect only through the relay.
        val endpoints = JSONObject()
        for (mode in listOf(SyncTransport.Mode.WIFI, SyncTransport.Mode.TAILSCALE)) {
            SyncTransport.address(c, mode)?.let { endpoints.put(mode.name, it) }
        }
        val offer = JSONObject().put("v", 1).put("id", UUID.randomUUID().toString())
            .put("sender", SyncPush.deviceId(c)).put("device", DeviceSync.deviceName(c))
            .put("name", QuickSend.safeName(name))
            .put("key", SyncStore.encode(ByteArray(32).also { SecureRandom().nextBytes(it) }))
            .put("expires", System.currentTimeMillis() + 120_000)
            .put("endpoints", endpoints)
            .put("relay", DeviceSync.accessAllowed && SyncPush.authorized(c))
        return Publisher(c.applicationContext as Application, uri, offer)
    }

    /**
     * approve is called on the main thread with the device name and the file name, and must call
     * its continuation with the user's decision. begin runs on the caller's thread before the work
     * moves to io.
     */
    fun receive(c: Context, offer: JSONObject, approve: (String, String, (Boolean) -> Unit) -> Unit) {
        val job = begin(c, offer.getString("id"), offer.getString("device"), true)
        io.execute {
            var file: File? = null
            var folder: SyncFolder? = null
            try {
                job.guard()
                val endpoints = offer.getJSONObject("endpoints")
                var socket: Socket? = null
                // WIFI is tried before TAILSCALE, each with a 1.5-second connect timeout.
                // Connection errors are swallowed and the first socket that connects is used.
                for (mode in listOf("WIFI", "TAILSCALE")) {
                    if (!endpoints.has(mode)) continue
                    socket = try {
                        Socket().apply { connect(InetSocketAddress(SyncTransport.resolve(endpoints.getString(mode), SyncTransport.Mode.valueOf(mode)), offer.getInt("port")), 1_500) }
                    } catch (e: Exception) { null }
                    if (socket != null) break
                }
                // Reached when no direct endpoint answered. The relay is used only if the offer
                // allows it and this phone also has access and authorization.
                if (socket == null) {
                    check(offer.optBoolean("relay") && DeviceSync.accessAllowed && SyncPush.authorized(c)) { "Use the same Wi-Fi/hotspot, or activate Pro on both phones for Internet Quick Share." }
                    // The relay may not be listening yet, so keep retrying for a short while.
                    val deadline = System.currentTimeMillis() + 20_000
                    var relay: Socket? = null
                    // Retries every 300 ms until 20 seconds have passed. guard runs on each pass,
                    // so stop ends the wait.
                    while (relay == null && System.currentTimeMillis() < deadline) {
                        job.guard()
                        try { relay = SyncPairRelay.connect(c, offer) } catch (e: Exception) { Thread.sleep(300) }
                    }
                    val relaySocket = checkNotNull(relay) { "Could not reach the sending phone. Tap again." }
                    job.resources += relaySocket
                    // The relay socket carries only signaling: the sender's SDP arrives, the
                    // answer goes back, and the peer's connected socket becomes the file link. The
                    // peer is registered so end closes it.
                    SyncWire(relaySocket, QuickTapProtocol.key(offer, "signal"), false, 120_000).use { signal ->
                        val peer = SyncP2P.NfcPeer(c)
                        job.resources += peer
                        val sdp = JSONObject(String(signal.receive())).getString("sdp")
                        signal.send(JSONObject().put("sdp", peer.answer(sdp)).toString().toByteArray())
                        socket = peer.connected()
                    }
                }
                val link = checkNotNull(socket)
                job.resources += link
                // 30-second read timeout for the data phase; Nagle is disabled because every step
                // is a small request followed by a reply.
                link.soTimeout = 30_000
                link.tcpNoDelay = true
                SyncWire(link, QuickTapProtocol.key(offer, "file"), false, 15_000).use { wire ->
                    val deviceId = SyncPush.deviceId(c)
                    // With a saved key for the sender, this phone sends a "receiver" proof and
                    // expects the reply to carry the "sender" proof. Without a key, proof is sent
                    // as an empty string.
                    val key = QuickTapProtocol.pairedKey(DeviceSync.config(c), offer.getString("sender"))
                    val hello = JSONObject().put("offer", offer.getString("id")).put("deviceId", deviceId).put("name", DeviceSync.deviceName(c))
                    val proof = key?.let { QuickTapProtocol.proof(offer, deviceId, it, "receiver") }
                    wire.send(hello.put("proof", proof ?: "").toString().toByteArray())
                    val reply = JSONObject(String(wire.receive()))
                    val paired = key != null && reply.optBoolean("paired") && QuickTapProtocol.matches(reply.optString("proof"), QuickTapProtocol.proof(offer, deviceId, key, "sender"))
                    // A saved key whose pairing fails to verify aborts the transfer instead of
                    // falling back to asking the user.
                    check(key == null || paired) { "The saved pairing could not be verified. Pair again." }
                    // A verified pairing accepts automatically; otherwise the user decides.
                    val accepted = AtomicBoolean(paired)
                    if (!paired) {
                        val latch = CountDownLatch(1)
                        // Lets end release the wait with accepted set to false, instead of
                        // blocking for the full 90 seconds.
                        job.resources += Closeable { accepted.set(false); latch.countDown() }
                        main.post { approve(offer.getString("device"), offer.getString("name")) { accepted.set(it); latch.countDown() } }
                        check(latch.await(90, TimeUnit.SECONDS)) { "The file offer expired" }
                    }
                    // The decision is sent even when it is false, so the sender stops waiting
                    // before this side throws.
                    wire.send(JSONObject().put("accept", accepted.get()).toString().toByteArray())
                    check(accepted.get()) { "File declined · nothing was received" }
                    job.guard()
                    var message = JSONObject(String(wire.receive()))
                    // The sender sends "preparing" messages while it stages or hashes the file;
                    // each one refreshes the status until the metadata arrives.
                    while (message.optBoolean("preparing")) {
                        job.state("The sending phone is preparing ${offer.getString("name")}")
                        message = JSONObject(String(wire.receive()))
                    }
                    val meta = message.getJSONObject("file")
                    val name = meta.getString("name")
                    val size = meta.getLong("size")
                    val hash = meta.getString("hash")
                    // The name must be unchanged by safeName, a valid path and free of '/'; the
                    // size must be non-negative and the hash 64 lowercase hex characters. This
                    // require has no message, so the failure text shown is Kotlin's default
                    // "Failed requirement.".
                    require(name == QuickSend.safeName(name) && SyncPlan.validPath(name) && !name.contains('/') && size >= 0 && Regex("[a-f0-9]{64}").matches(hash))
                    val destination = QuickSend.destination(c, offer.getString("id"))
                    // Assigned at once so that the finally block deletes the working destination
                    // on success and failure alike.
                    file = destination
                    val target = SyncFolder(c, destination.path, job::guard)
                    folder = target
                    var offset = 0L
                    // The receiver pulls data by offset. Each reply must hold 1 to 524,288 bytes
                    // and must not pass size. Example: size 1,000,000 with 524,288-byte replies
                    // gives offsets 0, 524,288 and finally 1,000,000.
                    while (offset < size) {
                        job.guard()
                        wire.send(JSONObject().put("op", "read").put("offset", offset).toString().toByteArray())
                        val chunk = SyncStore.decode(JSONObject(String(wire.receive())).getString("bytes"))
                        require(chunk.isNotEmpty() && chunk.size <= 524_288 && chunk.size + offset <= size)
                        target.append(name, hash, offset, chunk, size)
                        offset += chunk.size
                        job.state("Receiving $name", 0, 1, offset, size, name, ObvoToStorage.shareFolder().path, "receive")
                    }
                    // A zero-byte file never enters the loop, so touchEmpty is needed before
                    // commit.
                    if (size == 0L) target.touchEmpty(name, hash)
                    target.commit(name, hash, size, null)
                    var savedName = name
                    // The callback reports the saved name, which may differ from the sender's;
                    // that saved name is used for the published entry and the notification.
                    val published = QuickSend.publishReceived(c, destination) { files -> savedName = files.single().name }
                    // "verified" is sent only after commit and publishing succeed; the sender
                    // waits for it before it reports success.
                    wire.send(JSONObject().put("verified", true).toString().toByteArray())
                    // Re-registers the entry with the sender's name and size before recording the
                    // published file and finishing it.
                    QuickShareTransfers.begin(c, job.id, true, offer.getString("device"), listOf(name to size), "Tap to Share")
                    QuickShareTransfers.published(c, job.id, name, File(published, savedName))
                    QuickShareTransfers.finish(c, job.id, "Completed")
                    SyncActivity.complete("Quick Share complete · 1 file verified")
                    QuickSend.received(c, published, offer.getString("device"), 1, savedName)
                }
                end(job)
            } catch (e: Throwable) {
                end(job, e)
            } finally {
                // Runs after publishing, so only the working destination is removed here.
                folder?.close()
                file?.deleteRecursively()
            }
        }
    }

    /**
     * Owns a server socket on an ephemeral port and writes that port into the offer when
     * constructed. A connection is served only after selected() has run and before one connection
     * has claimed the offer; every other connection is closed on accept.
     */
    class Publisher(
        private val c: Application,
        val uri: Uri,
        val offer: JSONObject
    ) : Closeable {
        /**
         * The 1-second accept timeout lets the loop notice closed being set.
         */
        private val server = ServerSocket(0).apply { soTimeout = 1_000 }
        @Volatile private var job: Job? = null
        private val closed = AtomicBoolean(false)
        private val selected = AtomicBoolean(false)
        private val connected = AtomicBoolean(false)
        init {
            offer.put("port", server.localPort)
            io.execute {
                while (!closed.get()) {
                    try {
                        val socket = server.accept().apply { soTimeout = 10_000 }
                        if (selected.get() && !connected.get()) io.execute { runCatching { serve(socket) }.onFailure { runCatching { socket.close() }; SyncDiagnostics.event("quick_tap.connection_rejected", error = it) } }
                        else socket.close()
                    } catch (e: SocketTimeoutException) {
                    } catch (e: IOException) {
                        // Any other IOException, such as the one caused by close() on the server
                        // socket, ends the accept loop.
                        break
                    }
                }
            }
        }
        /**
         * Computed from the offer each time, so it always includes the port added in init.
         */
        val code: String get() = QuickTapProtocol.encode(offer)
        val wasSelected get() = selected.get()
        /**
         * Only the first call counts. It begins an outgoing job with a placeholder name and adds
         * this Publisher to the job's resources, so end closes the server. On failure it closes
         * itself and reports the message.
         */
        fun selected() {
            if (!selected.compareAndSet(false, true)) return
            runCatching {
                val id = offer.getString("id")
                job = begin(c, id, "Nearby device", incoming = false).also { it.resources += this }
                if (offer.optBoolean("relay")) io.execute {
                    var socket: Socket? = null
                    try {
                        socket = SyncPairRelay.quickTapListen(c, offer)
                        job!!.resources += socket
                        // The sending role creates the SDP offer, applies the receiver's answer,
                        // and then serves the peer socket through the same path as direct
                        // connections.
                        SyncWire(socket, QuickTapProtocol.key(offer, "signal"), true, 120_000).use { wire ->
                            job!!.guard()
                            check(DeviceSync.accessAllowed) { "Internet Quick Share requires Pro" }
                            val peer = SyncP2P.NfcPeer(c)
                            job!!.resources += peer
                            wire.send(JSONObject().put("sdp", peer.offer()).toString().toByteArray())
                            peer.accept(JSONObject(String(wire.receive())).getString("sdp"))
                            serve(peer.connected())
                        }
                    } catch (e: Throwable) {
                        // Signaling failures are only logged; direct connections can still arrive,
                        // and the timer below bounds the wait.
                        SyncDiagnostics.event("quick_tap.signal_unavailable", error = e)
                    } finally {
                        runCatching { socket?.close() }
                        runCatching { SyncPairRelay.quickTapRemove(c, offer) }
                    }
                }
                // 120,000 ms matches the offer's expiry window; the job ends unless some
                // connection has claimed the offer by then.
                main.postDelayed({ if (!connected.get()) job?.let { end(it, IllegalStateException("The NFC handoff expired. Tap again.")) } }, 120_000)
            }.onFailure { close(); DuplicateScanCompletion.success(it.message ?: "Tap again", "NFC Quick Share") }
        }
        /**
         * Idempotent; later calls do nothing.
         */
        override fun close() { if (closed.compareAndSet(false, true)) runCatching { server.close() } }
        private fun serve(socket: Socket) {
            socket.tcpNoDelay = true
            // A connection can arrive after selected is set but before begin returns a job; it is
            // closed.
            val job = this.job ?: run { socket.close(); return }
            job.resources += socket
            var staged: File? = null
            var folder: SyncFolder? = null
            var claimed = false
            val wire = SyncWire(socket, QuickTapProtocol.key(offer, "file"), true, 15_000)
            try {
                wire.use {
                    job.guard()
                    val hello = JSONObject(String(wire.receive()))
                    // The hello must name this offer's id and give a device id in UUID form.
                    require(hello.getString("offer") == offer.getString("id"))
                    val deviceId = hello.getString("deviceId")
                    require(runCatching { UUID.fromString(deviceId) }.isSuccess)
                    val key = QuickTapProtocol.pairedKey(DeviceSync.config(c), deviceId)
                    val paired = key != null && QuickTapProtocol.matches(hello.optString("proof"), QuickTapProtocol.proof(offer, deviceId, key, "receiver"))
                    // A blank proof means the user will be asked; a non-blank proof that does not
                    // match aborts the transfer.
                    check(hello.optString("proof").isBlank() || paired) { "The saved pairing changed. Pair again before automatic sharing." }
                    val senderProof = if (key != null && paired) QuickTapProtocol.proof(offer, deviceId, key, "sender") else ""
                    wire.send(JSONObject().put("paired", paired).put("proof", senderProof).put("name", offer.getString("name")).toString().toByteArray())
                    // Allows up to 120 seconds for the receiver's decision, longer than the
                    // receiver's own 90-second approval wait.
                    socket.soTimeout = 120_000
                    check(JSONObject(String(wire.receive())).optBoolean("accept")) { "The receiver declined this file" }
                    // Only one connection claims the offer; a later one fails here with claimed
                    // still false.
                    check(connected.compareAndSet(false, true)) { "This NFC offer was already used" }
                    claimed = true
                    socket.soTimeout = 30_000
                    val remote = SyncFolderReplyState.safeName(hello.optString("name"), "Nearby device")
                    job.remote = remote
                    job.state("Preparing ${offer.getString("name")}")
                    // Starts at 0, so the first prepare call sends at once. Later calls send at
                    // most once every 500 ms.
                    var lastPrepare = 0L
                    // Keeps the receiver waiting while the file is staged or hashed.
                    fun prepare() {
                        job.guard()
                        val now = SystemClock.elapsedRealtime()
                        if (now - lastPrepare > 500) {
                            lastPrepare = now
                            wire.send(JSONObject().put("preparing", true).toString().toByteArray())
                            job.state("Preparing ${offer.getString("name")}")
                        }
                    }
                    // The file is read in place only when it is a readable regular file whose name
                    // safeName leaves unchanged. Otherwise a staged copy is made, and that staging
                    // directory must hold exactly one file or single throws.
                    val path = if (uri.scheme == "file") uri.path else runCatching {
                        c.contentResolver.query(uri, arrayOf("_data"), null, null, null)?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                    }.getOrNull()
                    var source = path?.let { File(it) }?.takeIf { it.isFile && it.canRead() && it.name == QuickSend.safeName(it.name) }
                    if (source == null) {
                        val stagedDir = QuickSend.stage(c, QuickSend.Payload(listOf(uri), null, true), ::prepare)
                        staged = stagedDir
                        source = (stagedDir.listFiles() ?: emptyArray()).single { it.isFile }
                    }
                    // While hashing, the reader's callback keeps sending "preparing". After that
                    // it only calls guard, so no "preparing" message can slip between read
                    // replies.
                    var preparing = true
                    val reader = SyncFolder(c, source.parentFile!!.path, { if (preparing) prepare() else job.guard() })
                    folder = reader
                    val entry = SyncPlan.Entry(source.name, source.length(), reader.hash(source))
                    preparing = false
                    wire.send(JSONObject().put("file", JSONObject().put("name", entry.path).put("size", entry.size).put("hash", entry.hash)).toString().toByteArray())
                    QuickShareTransfers.begin(c, job.id, false, remote, listOf(entry.path to entry.size), "Tap to Share")
                    QuickShareTransfers.thumbnail(c, job.id, entry.path, source)
                    var offset = 0L
                    while (offset < entry.size) {
                        job.guard()
                        val request = JSONObject(String(wire.receive()))
                        // The request offset must equal the sender's own offset, so the receiver
                        // cannot skip or repeat ranges.
                        require(request.getString("op") == "read" && request.getLong("offset") == offset)
                        val chunk = reader.read(entry.path, offset, BackgroundWorkPriority.chunkBytes())
                        check(chunk.isNotEmpty())
                        wire.send(JSONObject().put("bytes", SyncStore.encode(chunk)).toString().toByteArray())
                        offset += chunk.size
                        job.state("Sending ${entry.path}", 0, 1, offset, entry.size, entry.path, direction = "send")
                    }
                    // Success is reported only after the receiver confirms that it committed the
                    // file.
                    check(JSONObject(String(wire.receive())).optBoolean("verified")) { "The receiver could not verify the file" }
                    QuickShareTransfers.begin(c, job.id, false, remote, listOf(entry.path to entry.size), "Tap to Share")
                    QuickShareTransfers.finish(c, job.id, "Completed")
                    SyncActivity.complete("Quick Share complete · 1 file verified")
                    QuickSend.sent(c, job.peer, remote, 1)
                }
                end(job)
            } catch (e: Throwable) {
                // A connection that lost the race for an already claimed offer leaves the running job alone.
                if (claimed || !connected.get()) end(job, e)
                // Rethrown so the accept loop's handler closes the socket and logs the rejection.
                throw e
            } finally {
                folder?.close()
                staged?.deleteRecursively()
            }
        }
    }
}
