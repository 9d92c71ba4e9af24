/*
 * Runs a time-limited discoverable session that accepts end-to-end encrypted file transfers from
 * nearby devices, and sends files to a peer found over LAN or Bluetooth. enable starts the
 * foreground service, and startDiscovery opens a session code, an ephemeral key pair and a server
 * socket, advertises them, and hands each accepted connection to receive on the io pool. send
 * connects to a peer and writes a plaintext header of target id, request id and public key. Both
 * sides then use a derived secret to agree on a comparison code and a file plan, and the receiver
 * pulls each file chunk by chunk. The session, keys, server, pendingSockets and the single
 * activeJob are shared state, and idle stops the service once nothing is discoverable, working or
 * starting.
 */
package app.iso.gk.sync

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.MutableLiveData
import app.iso.gk.utils.AppLock
import app.iso.gk.utils.BackgroundWorkPriority
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.ObvoToStorage
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyPair
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

// Serverless Quick Share for unpaired devices through authenticated-encryption.
object NearbyShare {
    /**
     * Four-byte marker that send writes first and header requires first, so a connection that does
     * not start with it fails before any key work.
     */
    private const val MAGIC = 0x4A474E31

    /**
     * 4 GiB, which is 4,294,967,296 bytes; receive rejects any offered file above it and any plan
     * whose running total would pass it.
     */
    private const val MAX_BYTES = 1024L * 1024L * 1024L * 4

    // Runtime handles...
    private lateinit var applicationContext: Context
    /**
     * Bluetooth callbacks and the expire polling post here, so bluetoothPeers changes and the
     * stopService check in idle run on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Exactly three worker threads with a queue of three, so a seventh concurrent task is rejected
     * with RejectedExecutionException; each caller catches it and closes the socket or finishes
     * the job.
     */
    private val io = ThreadPoolExecutor(
        3, 3, 30, TimeUnit.SECONDS, ArrayBlockingQueue(3)
    )
    /**
     * True from enable until startDiscovery runs or the service start fails, so that idle does not
     * stop the service in that gap.
     */
    @Volatile private var starting = false
    /**
     * Key pair of the current discoverable session, and null whenever no session is open; the
     * Bluetooth accept callback refuses sockets while it is null.
     */
    @Volatile private var keys: KeyPair? = null
    /**
     * Closing it in stopDiscovery makes accept throw an IOException, which ends the listener
     * thread's loop.
     */
    private var server: ServerSocket? = null
    private lateinit var lan: NearbyShareLan
    private lateinit var bluetooth: NearbyShareBluetooth

    // Discoverable session, observed cross-device presence, and transfers...
    private val session = NearbyShareSession(SystemClock::elapsedRealtime)
    /**
     * Replaced as a whole by the LAN callback, while Bluetooth sightings are keyed by peer id so a
     * newer sighting of the same id replaces the older one.
     */
    private var lanPeers: List<NearbyShareLan.Peer> = listOf()
    private val bluetoothPeers = linkedMapOf<String, NearbyShareLan.Peer>()
    /**
     * Connections accepted but not yet promoted to a job, so stopDiscovery can close them; it is a
     * concurrent set because listener, Bluetooth and io threads all add or remove entries.
     */
    private val pendingSockets = ConcurrentHashMap.newKeySet<Socket>()
    /**
     * Only one job is current; begin overwrites it and finish clears it only when it still holds
     * that same job.
     */
    @Volatile private var activeJob: Job? = null

    /**
     * Merged LAN and Bluetooth peers, recomputed by publishPeers and never containing this
     * device's own session id.
     */
    @Volatile var peers: List<NearbyShareLan.Peer> = listOf()
        private set

    /**
     * Last discovery or transport error message for the UI; enable clears it.
     */
    @Volatile var error: String? = null
        private set

    /**
     * The value is only an elapsedRealtime stamp that tells observers to re-read state; postValue
     * lets any thread signal, and posts in quick succession may reach observers as one.
     */
    val changes = MutableLiveData(0L)
    private fun changed() = changes.postValue(SystemClock.elapsedRealtime())

    // One current operation retains communication, cryptographic, and storage references.
    private class Job(
        val id: String,
        val remote: String,
        val incoming: Boolean,
        @Volatile var socket: Socket
    ) {
        // Set before any resource is closed, so guard on the worker thread sees the cancellation
        // even if a close call fails.
        val canceled = AtomicBoolean(false)
        // Starts with the first socket; upgrade and Bluetooth send add more, and copy-on-write
        // iteration lets cancel close them while another thread is still adding.
        val resources = CopyOnWriteArrayList<Closeable>(listOf(socket))

        // Comparison code displayed while the remote endpoint is pending.
        @Volatile var comparison: String? = null

        // Closing the sockets unblocks any read waiting on them; that read throws, and the
        // worker's catch then routes the job to finish.
        fun cancel() {
            canceled.set(true)
            resources.forEach { runCatching { it.close() } }
        }

        // Checked before each chunk, before the upgrade and every 200 ms while risk consent is
        // pending; any failed check throws and aborts the transfer through the caller's catch.
        fun guard() {
            if (canceled.get() || socket.isClosed) throw IllegalStateException("Quick Share stopped")
            if (!DeviceSync.enabled(applicationContext)) throw IllegalStateException("Device sync is off")
            BackupReadOnly.requireWritable()
            BackgroundWorkPriority.checkpoint(0)
        }

        // Publishes progress with peerId "nearby:<id>", the same form remoteName matches; only
        // incoming jobs report the share folder as destination.
        fun state(
            detail: String,
            done: Int,
            total: Int,
            bytes: Long,
            totalBytes: Long,
            path: String = ""
        ) {
            SyncActivity.update(
                SyncActivity.State(
                    true, incoming, detail, done, total, id, bytes, totalBytes,
                    peerId = "nearby:$id",
                    quickShare = true,
                    destinationPath = if (incoming) ObvoToStorage.shareFolder().path else "",
                    filePath = path,
                    transferDirection = if (incoming) "receive" else "send"
                ),
                true
            )
        }
    }

    /**
     * Idempotent, so only the first context is kept, and only as its application context; every
     * public entry point calls it before touching lan or bluetooth.
     */
    fun init(c: Context) {
        if (::applicationContext.isInitialized) return
        applicationContext = c.applicationContext
        // The LAN callbacks replace lanPeers and the error directly on the calling thread, with no
        // main-thread post.
        lan = NearbyShareLan(applicationContext, {
            lanPeers = it
            publishPeers()
        }) {
            error = it
            changed()
        }
        bluetooth = NearbyShareBluetooth(
            applicationContext,
            { peer ->
                main.post {
                    bluetoothPeers[peer.id] = peer
                    publishPeers()
                }
            },
            { message ->
            main.post {
                error = message
                changed()
            }
            }
        ) { socket ->
            val receiverKeys = keys
            val code = session.id
            if (receiverKeys == null || !session.active()) {
                socket.close()
            } else {
                // Bluetooth links get 15 s per read, against 5 s for LAN connections accepted by
                // the listener thread.
                socket.soTimeout = 15_000
                // Registered before queuing so stopDiscovery can close it even while it waits in
                // the io queue.
                pendingSockets.add(socket)
                try {
                    io.execute {
                        receive(socket, code, receiverKeys, true)
                    }
                } catch (_: RejectedExecutionException) {
                    // A full pool means the connection is dropped at once instead of waiting.
                    pendingSockets.remove(socket)
                    socket.close()
                }
            }
        }
    }

    // Recheck cached observations as their short-lived expiration deadlines elapse.
    private fun publishPeers() {
        // Wall-clock milliseconds, because the peers' until deadlines are compared with
        // System.currentTimeMillis in send as well.
        val now = System.currentTimeMillis()
        // A Bluetooth peer with until equal to now is dropped; a LAN peer leaves only through the
        // filter below.
        bluetoothPeers.entries.removeAll { it.value.until <= now }
        // distinctBy keeps the first match, and lanPeers come first, so a device seen on both
        // transports appears with its LAN entry.
        peers = (lanPeers + bluetoothPeers.values)
            .filter { it.id != session.id && it.until > now }
            .distinctBy { it.id }
        changed()
    }

    /**
     * Discoverable duration in minutes, defaulting to 10 and clamped to 1..1440, so a stored 0
     * reads as 1 and 5000 reads as 1440.
     */
    fun minutes(c: Context) = c.getSharedPreferences("Settings", Context.MODE_PRIVATE)
        .getInt("quickNearbyMinutes", 10)
        .coerceIn(1, 1440)

    // User preference for replacing the advertised expiration with a future session.
    fun minutes(c: Context, value: Int) {
        // Values outside 1..1440 throw IllegalArgumentException before anything is saved.
        require(value in 1..1440)
        c.getSharedPreferences("Settings", Context.MODE_PRIVATE)
            .edit().putInt("quickNearbyMinutes", value).apply()
        // Restarts an open session so the new duration applies. stopDiscovery clears starting and
        // posts an idle check, and if enable sets starting again before that post runs, the check
        // skips stopping the service.
        if (discoverable()) {
            stopDiscovery()
            enable(c)
        }
        changed()
    }

    fun discoverable() = session.active()
    fun remaining() = session.remaining()
    /**
     * True from begin until finish clears the job, including while consent is pending.
     */
    fun working() = activeJob != null

    // Comparison code of the current transfer, if one is awaiting confirmation.
    fun comparisonCode() = activeJob?.comparison

    /**
     * Returns the remote device name only for the current job's peer id; any other id, or no job,
     * gives null.
     */
    fun remoteName(peer: String): String? {
        val job = activeJob ?: return null
        return if (peer == "nearby:${job.id}") job.remote else null
    }

    /**
     * init must run first because lan and bluetooth are only created there.
     */
    fun watch(c: Context) {
        init(c)
        lan.watch()
        bluetooth.watch()
    }

    /**
     * The isInitialized check lets this run before init. It forgets Bluetooth sightings but keeps
     * lanPeers, and publishPeers then republishes the reduced list.
     */
    fun unwatch() {
        if (::lan.isInitialized) {
            lan.stopWatching()
            bluetooth.stopWatching()
            bluetoothPeers.clear()
            publishPeers()
        }
    }

    /**
     * Throws if device sync is off, before any state changes. starting is raised before the
     * service start so idle cannot stop the service in between; if the start throws, the flag is
     * reset and the exception rethrown.
     */
    fun enable(c: Context) {
        init(c)
        if (!DeviceSync.enabled(c)) throw IllegalArgumentException("Turn on device sync first")
        error = null
        starting = true
        try {
            androidx.core.content.ContextCompat.startForegroundService(
                c,
                Intent(c, NearbyShareService::class.java)
                    .setAction("discover")
            )
        } catch (e: RuntimeException) {
            starting = false
            throw e
        }
    }

    /**
     * Clears starting first and returns if a session is already open, so repeated discover
     * requests do not open a second listener.
     */
    internal fun startDiscovery() {
        starting = false
        if (discoverable()) return
        try {
            // Session length comes from the minutes preference; a new code and a new key pair are
            // created on each start.
            val code = session.start(minutes(applicationContext))
            val exchange = NearbyShareKeys.create()
            keys = exchange
            // Port 0 picks a free port, and the 1 s accept timeout lets the listener loop re-check
            // the session at least once a second.
            val socket = ServerSocket(0).apply { soTimeout = 1_000 }
            server = socket
            // Absolute wall-clock deadline for the LAN advertisement, taken as now plus the
            // session's remaining time.
            val deadline = System.currentTimeMillis() + session.remaining()
            lan.advertise(
                code,
                DeviceSync.deviceName(applicationContext),
                socket.localPort,
                exchange.public.encoded,
                deadline
            )
            // The lambda is evaluated on each advertisement, returns null once the session code
            // changes or the session ends, and sends the name cut to 40 characters with the
            // current remaining time as ttl.
            bluetooth.advertise {
                if (session.id != code || !session.active()) null
                else JSONObject()
                    .put("v", 1).put("id", code)
                    .put("name", DeviceSync.deviceName(applicationContext).take(40))
                    .put(
                        "key",
                        Base64.getEncoder().encodeToString(exchange.public.encoded)
                    )
                    .put("ttl", session.remaining())
            }
            val listener = Thread({
                // Each accept timeout lands in the empty SocketTimeoutException catch and loops;
                // any other IOException, such as stopDiscovery closing the server, ends the
                // thread.
                while (session.active() && session.id == code && !socket.isClosed) {
                    try {
                        val accepted = socket.accept()
                        // Each accepted LAN connection gets a 5 s read timeout until receive
                        // raises it after approval.
                        accepted.soTimeout = 5_000
                        pendingSockets.add(accepted)
                        try {
                            io.execute {
                                receive(accepted, code, exchange)
                            }
                        } catch (_: RejectedExecutionException) {
                            pendingSockets.remove(accepted)
                            accepted.close()
                        }
                    } catch (_: java.net.SocketTimeoutException) {
                    } catch (_: IOException) {
                        break
                    }
                }
            }, "nearby-share-listener")
            // Daemon, so this thread never keeps the process alive by itself.
            listener.isDaemon = true
            listener.start()
            // Starts the once-a-second check that tears the session down when it ends.
            expire(code)
            changed()
        } catch (e: Exception) {
            // On any failure the message is kept for the UI, and stopDiscovery undoes whatever was
            // already opened.
            error = e.message ?: "Nearby discovery could not start"
            stopDiscovery()
        }
    }

    // Checks the session every second and stops it once it has ended, sync is off or the app is locked.
    private fun expire(code: String) {
        // Comparing the code ends a polling chain left over from an earlier session: once
        // session.id differs, neither branch runs and nothing is re-posted.
        if (session.id == code &&
            (!session.active() || !DeviceSync.enabled(applicationContext) ||
                !AppLock.canAccess(applicationContext))
        ) stopDiscovery()
        else if (session.id == code) main.postDelayed({ expire(code) }, 1_000)
    }

    // Ends the session and tears down the listener, pending connections and advertisements.
    fun stopDiscovery() {
        // The session stops first so the listener loop, the Bluetooth advertisement lambda and
        // receive's session checks all see it inactive. Clearing keys makes the Bluetooth callback
        // refuse new sockets. The active job is not canceled here.
        starting = false
        session.stop()
        keys = null
        server?.let { runCatching { it.close() } }
        server = null
        // Iterates over a copy because io threads may remove entries concurrently.
        pendingSockets.toList().forEach { socket -> runCatching { socket.close() } }
        pendingSockets.clear()
        if (::lan.isInitialized) {
            lan.stopAdvertising()
            bluetooth.stopAdvertising()
        }
        changed()
        idle()
    }

    /**
     * Checks once now and again on the main thread, because a session or job may start between the
     * post and its run.
     */
    private fun idle() {
        if (!::applicationContext.isInitialized ||
            discoverable() || working() || starting
        ) return
        main.post {
            if (!discoverable() && !working() && !starting) {
                applicationContext.stopService(
                    Intent(applicationContext, NearbyShareService::class.java)
                )
            }
        }
    }

    /**
     * Stops discovery, then cancels the running job; that job then ends through finish with status
     * "Stopped".
     */
    internal fun serviceStopped() {
        stopDiscovery()
        activeJob?.cancel()
    }

    /**
     * Claims the id with DeviceSync.claimQuickTap, passing a cancel callback, then makes the job
     * current and shows the preparing state; finish releases the claim.
     */
    private fun begin(id: String, remote: String, incoming: Boolean, socket: Socket) = Job(
        id,
        remote,
        incoming,
        socket
    ).also {
        DeviceSync.claimQuickTap(id) { it.cancel() }
        activeJob = it
        it.state("Preparing Quick Share", 0, 0, 0, 0)
    }

    // Completed, failed, and canceled outcomes have one terminal path.
    private fun finish(job: Job, error: Throwable?) {
        // Any error on a canceled job reports "Stopped", any other error "Failed", and no error
        // "Completed".
        val status = when {
            error == null -> "Completed"
            job.canceled.get() -> "Stopped"
            else -> "Failed"
        }
        QuickShareTransfers.finish(applicationContext, job.id, status)
        // Failures also feed the diagnostics event, the activity end line and a
        // DuplicateScanCompletion notice naming the remote device.
        if (error != null) {
            SyncDiagnostics.event("nearby.transfer_failed", error = error)
            SyncActivity.end("Quick Share failed · ${error.message ?: "Connection lost"}")
            DuplicateScanCompletion.success(
                error.message ?: "Connection lost",
                "Quick Share failed",
                job.remote
            )
        }
        // Cancel also runs on success, so every socket, wire and peer the job registered is
        // closed.
        job.cancel()
        // A job that begin has already replaced leaves the newer job and its quick-tap claim
        // untouched.
        if (activeJob == job) {
            activeJob = null
            DeviceSync.releaseQuickTap()
        }
        changed()
        idle()
    }

    /**
     * Reads what send writes: the marker, the target session id, the source request id, a key
     * length, then the key bytes. readUTF expects a two-byte length prefix, and the 80..128 bound
     * limits the key allocation.
     */
    private fun DataInputStream.header(): Triple<String, String, ByteArray> {
        require(readInt() == MAGIC)
        val target = readUTF()
        val source = readUTF()
        val size = readInt()
        require(
            SyncPairIdentity.validId(target) && SyncPairIdentity.validId(source) &&
                size in 80..128
        )
        return Triple(
            target,
            source,
            ByteArray(size).also { readFully(it) }
        )
    }

    /**
     * Receiver side of one transfer. It checks the header, derives the secret, gets user and risk
     * consent, returns the accepted file list and pulls each file in chunks into a staging folder.
     * It then publishes the result and always cleans up in finally.
     */
    private fun receive(
        socket: Socket,
        expectedSession: String,
        exchange: KeyPair,
        bluetoothSignal: Boolean = false
    ) {
        // Declared outside the try so the finally block can release whatever the request got as
        // far as creating.
        var job: Job? = null
        var staging: File? = null
        var openFolder: SyncFolder? = null
        var riskRequest: SyncRiskConsent.Request? = null
        var pendingUserConsent: NearbyShareConsent.Request? = null
        try {
            val header = DataInputStream(socket.getInputStream()).header()
            val (target, source, senderPublic) = header
            // The request code must match the short-lived discoverable session.
            require(
                target == expectedSession && target == session.id &&
                    session.active()
            )
            // The true flag marks the receiver's role; send derives with false and the same target
            // and source ids.
            val secret = NearbyShareKeys.derive(
                exchange,
                senderPublic,
                target,
                source,
                true
            )
            // Same per-read timeout as the socket: 15 s for Bluetooth and 5 s for LAN.
            SyncWire(
                socket,
                secret,
                true,
                if (bluetoothSignal) 15_000 else 5_000
            ).use { channel ->
                val proposal = JSONObject(String(channel.receive()))
                // The encrypted request id must equal the plaintext header's source, which binds
                // the proposal to that header.
                require(proposal.getInt("v") == 2 && proposal.getString("request") == source)
                val claimedName = proposal.getString("name")
                val count = proposal.getInt("count")
                // The count limit of 1..501 matches the one send enforces on its own total.
                require(
                    claimedName.isNotBlank() && claimedName.length <= 80 &&
                        count in 1..501
                )
                // Refuses while another transfer runs or when session.request does not take this
                // source.
                check(
                    !DeviceSync.isTransferring() &&
                        session.request(target, source)
                ) { "Not available" }
                val name = NearbyShareKeys.claimedName(claimedName)
                // Computed from the same inputs the sender uses (secret, connectionRef, ids, name
                // and count), so any difference yields a different code, and the sender's
                // requireAcceptance fails on the code this side returns.
                val code = NearbyShareKeys.comparisonCode(
                    secret,
                    channel.connectionRef,
                    target,
                    source,
                    claimedName,
                    count
                )
                // The lambda keeps the prompt valid only while the session is still waiting on
                // this source and sync stays on.
                val approval = NearbyShareConsent.Request(
                    source,
                    name,
                    count,
                    code
                ) { session.waiting(source) && DeviceSync.enabled(applicationContext) }
                pendingUserConsent = approval
                NearbyShareConsent.request(approval)
                // Waits at most 121 s, less than the sender's 125 s read timeout. If no answer
                // arrives, get throws, and since no job exists yet the catch only records a closed
                // request.
                val accepted = approval.answer.get(
                    121L,
                    TimeUnit.SECONDS
                )
                // A refusal is sent back encrypted, and returning lets finally close the socket.
                if (!session.decide(source, accepted)) {
                    channel.send(
                        JSONObject().put("accepted", false)
                            .toString().toByteArray()
                    )
                    return
                }
                // The job exists only after approval. Leaving pendingSockets means stopDiscovery
                // no longer closes this connection; after that only the job can stop it.
                job = begin(source, approval.name, true, socket)
                pendingSockets.remove(socket)
                socket.soTimeout = 30_000
                channel.enableKeepAlive()
                channel.send(
                    JSONObject().put("accepted", true)
                        .put("comparison", approval.comparison)
                        .toString().toByteArray()
                )
                job.guard()
                val wire = if (bluetoothSignal) {
                    upgrade(job, channel, secret, true)
                } else channel
                // The secret is zeroed only after upgrade has used it for the direct-link wire.
                secret.fill(0)
                val plan = JSONObject(String(wire.receive()))
                    .getJSONArray("files")
                // The plan must list exactly the number of files the user approved.
                require(plan.length() == count)
                val names = mutableSetOf<String>()
                var total = 0L
                val offered = (0 until count).map {
                    val item = plan.getJSONObject(it)
                    val entryPath = item.getString("name")
                    val size = item.getLong("size")
                    val hash = item.getString("hash")
                    // Each path must be valid, at most 1024 characters, free of segments starting
                    // with ".obvoto-", and unique ignoring case, so "A.txt" next to "a.txt" fails.
                    // The hash must be 64 lowercase hex digits. The size check avoids overflow: 3
                    // GiB already counted plus a 2 GiB file fails, since 3 GiB > 4 GiB − 2 GiB.
                    require(
                        SyncPlan.validPath(entryPath) &&
                            entryPath.length <= 1024 &&
                            entryPath.split('/').none {
                                it.startsWith(".obvoto-")
                            } &&
                            names.add(entryPath.lowercase(Locale.ROOT)) &&
                            size in 0..MAX_BYTES &&
                            total <= MAX_BYTES - size &&
                            hash.matches(Regex("[a-f0-9]{64}"))
                    )
                    total += size
                    SyncPlan.Entry(entryPath, size, hash)
                }
                // No offered path may lie inside another offered path.
                require(
                    offered.all { entry ->
                        offered.none { it !== entry && it.path.startsWith(entry.path + "/") }
                    }
                )
                // Risky paths need a second consent. Its status is polled every 200 ms with guard,
                // so cancellation still aborts; on anything but "accepted" only the risky files
                // are dropped.
                val riskyFiles = offered.filter { SyncRiskPolicy.risky(it.path) }
                val approvedRisk = if (riskyFiles.isEmpty()) true else {
                    val risk = SyncRiskConsent.create(
                        "nearby:$source",
                        approval.name,
                        riskyFiles.map {
                            SyncRiskBatch.File(it.path, it.hash, it.size)
                        }
                    ).also { riskRequest = it }
                    while (SyncRiskConsent.status(risk) == "pending") {
                        job.guard()
                        Thread.sleep(200)
                    }
                    SyncRiskConsent.status(risk) == "accepted"
                }
                val acceptedFiles = offered.filter {
                    approvedRisk || it !in riskyFiles
                }
                // The sender checks this list for duplicates and unknown paths and then serves
                // files in its own plan order, which this filtered list keeps.
                wire.send(
                    JSONObject()
                        .put("files", JSONArray(acceptedFiles.map { it.path }))
                        .toString().toByteArray()
                )
                // An empty selection ends quietly; the sender sees it as "The receiver skipped all
                // files", while this side's finally finishes the job as completed.
                if (acceptedFiles.isEmpty()) {
                    SyncActivity.end("Quick Share declined · no files received")
                    return
                }
                // Files land in a per-source staging folder that finally deletes whatever the
                // outcome.
                val staged = checkNotNull(QuickSend.destination(applicationContext, source))
                staging = staged
                val folder = SyncFolder(
                    applicationContext,
                    staged.path,
                    job::guard
                )
                openFolder = folder
                QuickShareTransfers.begin(
                    applicationContext,
                    source,
                    true,
                    approval.name,
                    acceptedFiles.map { it.path to it.size },
                    "Nearby Quick Share"
                )
                val totalBytes = acceptedFiles.sumOf(SyncPlan.Entry::size)
                var completedBytes = 0L
                // The receiver drives the copy. Each read request names the path and the current
                // offset, and the sender serves bytes only when both match what it expects.
                acceptedFiles.forEachIndexed { index, entry ->
                    var offset = 0L
                    while (offset < entry.size) {
                        job.guard()
                        wire.send(
                            JSONObject()
                                .put("op", "read").put("path", entry.path)
                                .put("offset", offset).toString().toByteArray()
                        )
                        val bytes = SyncStore.decode(
                            JSONObject(String(wire.receive()))
                                .getString("bytes")
                        )
                        // A chunk must be non-empty, at most 512 KiB and within the file; at
                        // offset 600,000 of a 1,000,000-byte file it may hold at most 400,000
                        // bytes.
                        if (bytes.isEmpty() ||
                            bytes.size > 512 * 1024 ||
                            bytes.size.toLong() > entry.size - offset
                        ) throw IllegalArgumentException("Failed requirement.")
                        folder.append(entry.path, entry.hash, offset, bytes, entry.size)
                        offset += bytes.size
                        QuickShareTransfers.progress(
                            applicationContext,
                            source,
                            entry.path,
                            entry.size,
                            offset
                        )
                        job.state(
                            "Receiving ${entry.path}",
                            index,
                            acceptedFiles.size,
                            completedBytes + offset,
                            totalBytes,
                            entry.path
                        )
                    }
                    // A zero-byte file never enters the read loop, so it is created here before
                    // commit.
                    if (entry.size == 0L) folder.touchEmpty(entry.path, entry.hash)
                    folder.commit(entry.path, entry.hash, entry.size, null)
                    completedBytes += entry.size
                    // The sender waits for this per-file confirmation before it serves the next
                    // file.
                    wire.send(JSONObject().put("verified", entry.path).toString().toByteArray())
                }
                // Publishing runs only after every file is committed, and "complete" goes out only
                // after publishing.
                job.guard()
                var receivedFile = ""
                val received = QuickSend.publishReceived(applicationContext, staged) { old, file ->
                    QuickShareTransfers.published(applicationContext, source, old, file)
                    receivedFile = file.path
                }
                wire.send(JSONObject().put("complete", true).toString().toByteArray())
                SyncActivity.complete("Quick Share complete · ${acceptedFiles.size} files verified")
                QuickSend.received(
                    applicationContext,
                    received,
                    approval.name,
                    acceptedFiles.size,
                    if (acceptedFiles.size == 1) {
                        // For a single file, its path relative to the received folder is passed
                        // on; with several files this stays empty.
                        File(receivedFile).relativeTo(received).path
                    } else ""
                )
            }
        } catch (e: Exception) {
            // Failures after approval end the job through finish; earlier ones, such as a bad
            // header, refused consent or timeouts, only record the exception class name.
            job?.let { finish(it, e) } ?: SyncDiagnostics.event(
                "nearby.request_closed",
                mapOf("reason" to e.javaClass.simpleName)
            )
        } finally {
            // Runs on every outcome: it closes any open prompt and folder, deletes the staging
            // data and drops the socket.
            pendingUserConsent?.let(NearbyShareConsent::close)
            SyncRiskConsent.close(riskRequest)
            openFolder?.close()
            staging?.deleteRecursively()
            pendingSockets.remove(socket)
            runCatching { socket.close() }
            // If the catch already finished the job, activeJob no longer holds it, so this stops a
            // second finish from marking it Completed.
            if (job != null && activeJob != job) job = null
            job?.let { finish(it, null) }
        }
    }

    // Moves the transfer from the Bluetooth signalling channel to a direct peer connection;
    // the sender offers and the receiver answers.
    private fun upgrade(
        job: Job,
        current: SyncWire,
        key: ByteArray,
        receiver: Boolean
    ): SyncWire {
        // Cellular Quick Share requires Pro.
        val connectivity = applicationContext.getSystemService(
            android.net.ConnectivityManager::class.java
        )
        // A cellular active network is refused unless DeviceSync.accessAllowed is set.
        val network = connectivity.activeNetwork
        if (connectivity.getNetworkCapabilities(network)
                ?.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) == true &&
            !DeviceSync.accessAllowed
        ) throw IllegalStateException("Cellular Quick Share requires Pro")

        // Uses an SDP exchange on the current encrypted channel: the receiver waits for an offer
        // and answers, the sender offers and accepts the answer. Each SDP is capped at 128,000
        // characters.
        job.state("Connecting nearby Quick Share", 0, 0, 0, 0)
        val p2p = SyncP2P.NfcPeer(applicationContext)
        // Registered with the job so cancel or finish closes the peer along with its socket.
        job.resources.add(p2p)
        if (receiver) {
            val offer = JSONObject(String(current.receive())).getString("sdp")
            require(offer.length <= 128_000)
            current.send(
                JSONObject().put("sdp", p2p.answer(offer)).toString().toByteArray()
            )
        } else {
            current.send(
                JSONObject().put("sdp", p2p.offer()).toString().toByteArray()
            )
            val answer = JSONObject(String(current.receive())).getString("sdp")
            require(answer.length <= 128_000)
            p2p.accept(answer)
        }
        val nextSocket = p2p.connected()
        job.resources.add(nextSocket)
        // Swapping job.socket makes guard's closed check and the sender's later timeout changes
        // apply to the direct link; the Bluetooth channel stays open until its use block ends.
        job.socket = nextSocket
        // Keeps the same key and role on the new link, with a 30 s timeout and keep-alive on.
        return SyncWire(nextSocket, key, receiver, 30_000).also {
            it.enableKeepAlive()
            job.resources.add(it)
        }
    }

    /**
     * Sender side. It checks its preconditions on the calling thread, then connects, proposes,
     * waits for the receiver's consent, sends the plan and serves read requests on an io thread.
     * The callback gets null on success or an error message, always on the main thread.
     */
    fun send(c: Context, peer: NearbyShareLan.Peer, payload: QuickSend.Payload, done: (String?) -> Unit) {
        init(c)
        if (!DeviceSync.enabled(c)) throw IllegalStateException("Device sync is off")
        if (DeviceSync.isTransferring()) throw IllegalStateException("Wait for the current transfer to finish")
        // A text payload counts as one item alongside the URIs, and the total must fall within the
        // receiver's 1..501 limit.
        val total = payload.uris.size + if (payload.text == null) 0 else 1
        require(total in 1..501)
        // Stop scanning before connecting to a Bluetooth peer.
        if (peer.bluetooth != null) unwatch()
        // Random request id, sent as the header's source and used as this job's id.
        val code = UUID.randomUUID().toString()
        // Unconnected placeholder so the job has a socket from the start; Bluetooth sending
        // replaces it.
        var socket = Socket()
        val job = begin(code, peer.name, false, socket)
        try {
            androidx.core.content.ContextCompat.startForegroundService(
                c,
                Intent(c, NearbyShareService::class.java)
                    .setAction("transfer")
            )
        } catch (e: RuntimeException) {
            // If the foreground service cannot start, the job is finished as failed before the
            // exception is rethrown.
            finish(job, e)
            throw e
        }
        try {
            io.execute {
                var staging: File? = null
                var folder: SyncFolder? = null
                try {
                    job.guard()
                    // Peers older than their advertised deadline are refused, so a stale host,
                    // port or key is never used.
                    if (peer.until <= System.currentTimeMillis()) {
                        throw IllegalStateException("Discovery expired. Refresh nearby devices.")
                    }
                    if (peer.bluetooth == null) {
                        socket.connect(
                            InetSocketAddress(peer.host, peer.port),
                            5_000
                        )
                    } else {
                        // Closes the placeholder, then registers the Bluetooth socket with the job
                        // so cancel reaches it.
                        socket.close()
                        socket = bluetooth.connect(peer)
                        job.socket = socket
                        job.resources.add(socket)
                    }
                    socket.soTimeout = if (peer.bluetooth != null) 15_000 else 5_000
                    socket.tcpNoDelay = true
                    // A fresh key pair per send; the secret also depends on the peer's advertised
                    // public key, the target session id and this request id.
                    val exchange = NearbyShareKeys.create()
                    val secret = NearbyShareKeys.derive(
                        exchange,
                        peer.publicKey,
                        peer.id,
                        code,
                        false
                    )
                    val output = DataOutputStream(
                        socket.getOutputStream()
                    )
                    // Mirrors header(): marker, target id, request id, key length, key bytes.
                    output.writeInt(MAGIC)
                    output.writeUTF(peer.id)
                    output.writeUTF(code)
                    output.writeInt(exchange.public.encoded.size)
                    output.write(exchange.public.encoded)
                    output.flush()
                    SyncWire(
                        socket,
                        secret,
                        false,
                        if (peer.bluetooth != null) 15_000 else 5_000
                    ).use { channel ->
                        val name = DeviceSync.deviceName(applicationContext).take(80)
                        val comparison = NearbyShareKeys.comparisonCode(
                            secret,
                            channel.connectionRef,
                            peer.id,
                            code,
                            name,
                            total
                        )
                        // Exposed through comparisonCode() so the UI can show it while the
                        // receiver decides.
                        job.comparison = comparison
                        changed()
                        channel.send(
                            JSONObject()
                                .put("v", 2)
                                .put("request", code)
                                .put("name", name)
                                .put("count", total)
                                .toString().toByteArray()
                        )
                        // 125 s outlasts the receiver's 121 s consent wait, so a timeout there
                        // reaches this side as a reply, not a read timeout.
                        socket.soTimeout = 125_000
                        job.state(
                            "Compare code $comparison on both devices",
                            0,
                            total,
                            0,
                            0
                        )
                        val consent = JSONObject(String(channel.receive()))
                        // Checks the accepted flag and the returned code against this side's
                        // comparison before any file data moves.
                        NearbyShareKeys.requireAcceptance(
                            consent.optBoolean("accepted"),
                            consent.optString("comparison"),
                            comparison
                        )
                        job.comparison = null
                        changed()
                        job.guard()
                        socket.soTimeout = 30_000
                        channel.enableKeepAlive()
                        val wire = if (peer.bluetooth != null) {
                            upgrade(job, channel, secret, false)
                        } else channel
                        secret.fill(0)
                        job.state("Preparing Quick Share", 0, total, 0, 0)
                        // Stages the payload into a temporary folder; its manifest must hold
                        // exactly the announced number of files.
                        val stagedPayload = checkNotNull(
                            QuickSend.stage(applicationContext, payload, job::guard)
                        )
                        staging = stagedPayload
                        folder = SyncFolder(
                            applicationContext,
                            stagedPayload.path,
                            job::guard
                        )
                        val files = folder.manifest().values.toList()
                        require(files.size == total)
                        val plan = JSONArray()
                        files.forEach {
                            plan.put(
                                JSONObject()
                                    .put("name", it.path)
                                    .put("size", it.size)
                                    .put("hash", it.hash)
                            )
                        }
                        wire.send(JSONObject().put("files", plan).toString().toByteArray())
                        // Allow a long wait while the receiver decides which files to accept.
                        job.socket.soTimeout = 660_000
                        val requestedPaths = JSONObject(
                            String(wire.receive())
                        ).getJSONArray("files")
                        val selectedPaths = (0 until requestedPaths.length()).map {
                            requestedPaths.getString(it)
                        }
                        // The reply may not repeat a path or name one that was never offered.
                        require(selectedPaths.distinct().size == selectedPaths.size)
                        require(selectedPaths.all { path -> files.any { it.path == path } })
                        // Filtering keeps manifest order, which is also the order the receiver
                        // requests files in.
                        val selectedFiles = files.filter { it.path in selectedPaths }
                        if (selectedFiles.isEmpty()) {
                            throw IllegalStateException("The receiver skipped all files")
                        }
                        job.socket.soTimeout = 30_000
                        QuickShareTransfers.begin(
                            applicationContext,
                            code,
                            false,
                            peer.name,
                            selectedFiles.map { it.path to it.size },
                            "Nearby Quick Share"
                        )
                        val totalBytes = selectedFiles.sumOf(SyncPlan.Entry::size)
                        var completedBytes = 0L
                        // Progress bytes add the finished files' sizes to the current file's
                        // offset.
                        selectedFiles.forEachIndexed { index, entry ->
                            // Generate the preview only after this file is selected and before its bytes.
                            QuickShareTransfers.thumbnail(
                                applicationContext,
                                code,
                                entry.path,
                                File(stagedPayload, entry.path)
                            )
                            var offset = 0L
                            while (offset < entry.size) {
                                job.guard()
                                // Every read request must name this file and the exact next
                                // offset, so the two sides can never drift out of step.
                                val request = JSONObject(String(wire.receive()))
                                require(
                                    request.getString("op") == "read" &&
                                        request.getString("path") == entry.path &&
                                        request.getLong("offset") == offset
                                )
                                // Chunks come from BackgroundWorkPriority.chunkBytes(), and the
                                // receiver rejects any chunk above 512 KiB; an empty read, such as
                                // from a file shorter than its manifest size, fails the check
                                // below.
                                val bytes = folder.read(
                                    entry.path,
                                    offset,
                                    BackgroundWorkPriority.chunkBytes()
                                )
                                check(bytes.isNotEmpty())
                                wire.send(
                                    JSONObject()
                                        .put("bytes", SyncStore.encode(bytes))
                                        .toString().toByteArray()
                                )
                                offset += bytes.size
                                QuickShareTransfers.progress(
                                    applicationContext,
                                    code,
                                    entry.path,
                                    entry.size,
                                    offset
                                )
                                job.state(
                                    "Sending ${entry.path}",
                                    index,
                                    selectedFiles.size,
                                    completedBytes + offset,
                                    totalBytes,
                                    entry.path
                                )
                            }
                            // The receiver commits each file before confirming it, and the
                            // confirmation must name this file.
                            val verified = JSONObject(String(wire.receive()))
                                .getString("verified")
                            require(verified == entry.path)
                            completedBytes += entry.size
                            QuickShareTransfers.progress(
                                applicationContext,
                                code,
                                entry.path,
                                entry.size,
                                entry.size,
                                true
                            )
                        }
                        // The final message must carry complete=true before success is reported.
                        check(JSONObject(String(wire.receive())).optBoolean("complete"))
                        SyncActivity.complete(
                            "Quick Share complete · ${selectedFiles.size} files verified"
                        )
                        QuickSend.sent(
                            applicationContext,
                            "nearby:$code",
                            peer.name,
                            selectedFiles.size
                        )
                    }
                    // The job finishes before the main-thread callback, so working() is already
                    // false when done runs.
                    finish(job, null)
                    main.post { done(null) }
                } catch (e: Exception) {
                    finish(job, e)
                    main.post { done(e.message ?: "Quick Share failed") }
                } finally {
                    // Closes the folder, deletes staged copies and closes the last socket; the
                    // job's other resources were already closed by finish.
                    folder?.close()
                    staging?.deleteRecursively()
                    runCatching { socket.close() }
                }
            }
        } catch (e: RejectedExecutionException) {
            // A full pool ends the job at once and reports busy to the caller.
            finish(job, e)
            throw IllegalStateException(
                "Nearby sharing is busy. Try again shortly.",
                e
            )
        }
    }
}
