/*
 * Ties a stored JSON config to a local sync server and to outgoing folder runs. init creates the
 * SyncStore once, reads it on a background thread and then runs any queued whenReady blocks on the
 * main thread; most entry points call init first. serve starts a listener thread that hands each
 * accepted socket to handle. handle authenticates the socket against paired and unpair keys, then
 * either answers one unpair message or opens a Receiving session and sends every later message
 * through control. Outgoing runs go through preview and run, runFolder or quickSend into transfer.
 * The volatile fields stopped, serving, activeRun and quickTap are shared with guard,
 * isTransferring and status, so stop ends running work at its next step and screens see the change
 * through the LiveData.
 */
package app.iso.gk.sync

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Process
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.iso.gk.billing.ProAccess
import app.iso.gk.notes.ToolSyncUi
import app.obvoto.shared.screens.SyncFolderProgressSample
import java.io.File
import java.io.IOException
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * The device sync hub: the config document and its store, the service switch, guards and access
 * flags, and the entry points the screens and the engine call.
 */
object DeviceSync {
    /** Data port of this Android user; the pairing listener uses the next one. */
    val PORT: Int = SyncProfilePorts.data(Process.myUserHandle().hashCode(), false)

    /**
     * Set only by init; reading it earlier throws, so every public path that touches it calls init
     * or appContext first.
     */
    lateinit var store: SyncStore
        private set
    /**
     * Doubles as the initialised flag: init returns early once this is non-null.
     */
    @Volatile private var app: Context? = null
    /**
     * Becomes true on the loader thread once the first read has been attempted; it is volatile so
     * uiReady can read it without taking the lock.
     */
    @Volatile private var loaded = false
    /**
     * Blocks queued by whenReady before the first read finishes; guarded by this object's monitor
     * and drained once by the loader.
     */
    private val waiting = mutableListOf<() -> Unit>()
    /**
     * Used only for the first store read in init, so the main thread never waits on it.
     */
    private val loader = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /**
     * Starts at 0 and, after init, holds a store revision posted by changed.
     */
    private val changes = MutableLiveData(0L)
    /** Posts the store revision after each saved change and at each run state change. */
    val status: LiveData<Long> get() = changes

    /** Pro access: billing's grant. */
    val accessAllowed: Boolean get() = ProAccess.active

    /** Folder sync is allowed with Pro, or while the setup fits the free limits. */
    val folderAccessAllowed: Boolean
        get() = accessAllowed || app?.let { SyncLimits.canRun(config(it), false) } ?: true

    /**
     * The open server listener; it is null before serve and after stop.
     */
    @Volatile private var serving: SyncTransport.Listener? = null
    /**
     * Set by stop and cleared by start and serve; guard and the receiver loop read it to end work.
     */
    @Volatile private var stopped = false
    /**
     * The running Quick Share or tap transfer id with the callback that cancels it.
     */
    @Volatile private var quickTap: Pair<String, () -> Unit>? = null
    /**
     * Run id (the start time in ms), folder path and peer/folder key of the folder being synced
     * now.
     */
    @Volatile private var activeRun: Triple<Long, String, SyncRunEligibility.Key>? = null

    /**
     * The JVM name keeps this getter from clashing with the isTransferring() function below, which
     * has the same JVM signature.
     */
    @get:JvmName("transferring")
    val isTransferring: Boolean get() = quickTap != null || activeRun != null || SyncActivity.current.active

    /**
     * Method form of the property, for callers that call it as a function.
     */
    fun isTransferring(): Boolean = isTransferring

    /**
     * Renamed for the same clash as isTransferring; true only while a listener exists and is not
     * closed.
     */
    @get:JvmName("serving")
    val isRunning: Boolean get() = serving?.isClosed() == false

    /**
     * Method form of isRunning.
     */
    fun isRunning(): Boolean = isRunning

    /**
     * Synchronized, so of concurrent first calls only one creates the store and starts the read.
     */
    @Synchronized
    fun init(c: Context) {
        // Later calls return at once; the context and store are never replaced.
        if (app != null) return
        // Keeps the application context; c itself is used only when that is null.
        val context = c.applicationContext ?: c
        app = context
        store = SyncStore(context)
        // The first read runs off the main thread. runCatching lets a failing read still mark the
        // store loaded and release the waiters, which would otherwise never run.
        loader.execute {
            runCatching { store.read() }
            // The list is copied and cleared under the same lock whenReady takes. A block is
            // therefore either queued before this snapshot or sees loaded as true and runs
            // directly, so none is lost or run twice.
            val ready = synchronized(this) { loaded = true; waiting.toList().also { waiting.clear() } }
            // Queued blocks always run on the main thread, in the order they were queued.
            main.post { ready.forEach { it() } }
        }
    }

    /**
     * Throws IllegalStateException until init has run once.
     */
    fun appContext(): Context = checkNotNull(app) { "Device sync is not initialised" }

    /**
     * The first call starts loading; it returns false until the background read has finished.
     */
    fun uiReady(c: Context): Boolean {
        init(c)
        return loaded
    }

    /** Runs [block] on the main thread once the stored config has been read. */
    fun whenReady(c: Context, block: () -> Unit) {
        init(c)
        // The check and the enqueue share the loader's lock; the return inside the lock leaves the
        // block queued for the loader.
        synchronized(this) { if (!loaded) { waiting += block; return } }
        // On the main thread the block runs inline; from any other thread it is posted to the main
        // looper.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }

    /**
     * Each call goes through store.read; callers get whatever object the store returns.
     */
    fun config(c: Context): JSONObject {
        init(c)
        return store.read()
    }

    /**
     * Same result as config.
     */
    fun settings(c: Context): JSONObject = config(c)

    /** A missing switch counts as on. */
    fun enabled(c: Context): Boolean = config(c).optBoolean("syncEnabled", true)

    /**
     * The edit and its side effects run inside SyncControlEdits.submit, which receives done and
     * asks for a refresh only when switching on.
     */
    fun setEnabled(c: Context, on: Boolean, done: (String?) -> Unit) {
        init(c)
        val context = c.applicationContext
        SyncControlEdits.submit(c, done, refresh = on) {
            store.update { it.put("syncEnabled", on) }
            // Switching off stops the server and clears queued runs before the service is told to
            // stop.
            if (!on) {
                stop()
                context.stopService(Intent(context, SyncService::class.java))
            }
            // Posts the new revision so status observers see the switch.
            changed()
        }
    }

    /**
     * Paired means the config lists at least one peer id.
     */
    fun isPaired(config: JSONObject): Boolean = SyncPeers.ids(config).isNotEmpty()

    /**
     * Uses the saved name first, then the cleaned model name, and falls back to "Android device"
     * when the cleaned model is blank.
     */
    fun deviceName(c: Context): String =
        SyncDeviceNames.name(c) ?: cleanSyncDeviceName(android.os.Build.MODEL.orEmpty()).ifBlank { "Android device" }

    /**
     * Null before init.
     */
    fun address(): String? = app?.let { SyncTransport.address(it) }

    /** Starts the sync service, which keeps the listeners alive, unless sync is switched off. */
    fun start(c: Context) {
        // The config must be read before the switch can be checked.
        init(c)
        if (!enabled(c)) return
        // Clears an earlier stop so guard lets work run again.
        stopped = false
        // Started as a foreground service with the application context in the intent.
        ContextCompat.startForegroundService(c, Intent(c.applicationContext, SyncService::class.java))
    }

    /**
     * Connection pool of the current server; serve replaces it and stop closes it.
     */
    @Volatile private var connections: SyncConnections? = null

    /** Runs the local server on [PORT]: each accepted peer connection is served by [handle]. */
    @Synchronized
    fun serve() {
        // Throws if init never ran.
        val c = appContext()
        // Does nothing when sync is off or a listener is already open; @Synchronized keeps two
        // calls from opening two listeners.
        if (!enabled(c) || serving?.isClosed() == false) return
        // A new server clears an earlier stop so its sessions can run.
        stopped = false
        // Listens on PORT through SyncTransport.listenAll.
        val listener = SyncTransport.listenAll(c, PORT)
        // Each server gets a fresh pool, and the accept thread closes it when the thread ends.
        val pool = SyncConnections()
        // Published before the thread starts, so isRunning is already true when changed posts.
        serving = listener
        connections = pool
        // Accept loop on a daemon thread, so it never keeps the process alive.
        Thread({
            try {
                while (!listener.isClosed()) {
                    // An accept timeout only loops back to re-check isClosed; any other
                    // IOException leaves the loop.
                    val socket = try { listener.accept() } catch (e: SocketTimeoutException) { continue }
                    pool.accept(socket, ::handle)
                }
            } catch (e: IOException) {
                // The end of the loop is recorded as a diagnostics event rather than thrown.
                SyncDiagnostics.event("server.listener_closed", error = e)
            } finally {
                // Closing the pool on every exit path ends the connections it still holds.
                pool.close()
            }
        }, "sync-server").apply { isDaemon = true }.start()
        // Posts the revision so screens observing status pick up that the server is running.
        changed()
    }

    /**
     * Serves one connection: the wire authenticates it with a paired key (then a hello names the
     * pair, and control or run requests follow) or with an unpair credential (one unpair message).
     */
    fun handle(socket: Socket) {
        // Each connection reads the config afresh, so pairing changes apply to the next socket.
        val c = appContext()
        val cfg = store.read()
        // Only peers with a paired host that unpair has not blocked are offered as keys.
        val paired = SyncPeers.views(cfg).filter { it.has("pairedHost") && !SyncUnpair.blocked(it) }
        // Unpair credentials follow the paired keys in the combined list.
        val unpair = SyncUnpair.candidates(cfg)
        // The order matters: authenticatedIndex indexes this combined list. Peer keys are stored
        // encoded and decoded here.
        val keys = paired.map { SyncStore.decode(it.getJSONObject("peer").getString("key")) } + unpair.map { it.auth }
        // With no candidate key the socket is closed unread.
        if (keys.isEmpty()) return socket.close()
        // Only the first MAX_CANDIDATES keys are offered, so a peer holding a later key cannot
        // authenticate on this connection.
        SyncWire(socket, keys.take(SyncWireFormat.MAX_CANDIDATES), true).use { wire ->
            // With more than one candidate key, the first frame tells which one the peer holds.
            val first = wire.receive()
            // Indexes below paired.size are peers and the rest are unpair credentials. For
            // example, with 2 paired keys and 1 unpair credential, index 2 means unpair[0].
            val index = wire.authenticatedIndex
            // Unpair branch: exactly one request and one reply, then the session ends.
            if (index >= paired.size) {
                val request = JSONObject(String(first))
                // Replaced inside the update lambda, so the reply is the one computed with the
                // same config that was saved.
                var reply = JSONObject()
                // The unpair decision is made and saved in one store update; isTransferring lets
                // the receiver know whether a transfer is running.
                store.update { reply = SyncUnpair.receive(it, unpair[index - paired.size], request, System.currentTimeMillis(), isTransferring) }
                // The reply goes out only after the update has returned.
                wire.send(reply.toString().toByteArray())
                // Both the status LiveData and pairing listeners are told, since the peer list may
                // have changed.
                changed()
                SyncPairing.notifyChanged()
                return
            }
            // The peer whose key the wire authenticated.
            val view = paired[index]
            // Holds the peer's id, key and optional device id.
            val peer = view.getJSONObject("peer")
            // Used to bind the wire and in every later lookup.
            val peerId = peer.getString("id")
            // Kept encoded; SyncFolderCloud and SyncTransport learn it with the hello's details.
            val key = peer.getString("key")
            // Ties the wire to this peer before anything from the hello is trusted.
            wire.bindPeer(peerId)
            // The first frame, already received for authentication, is the hello.
            val message = JSONObject(String(first))
            // Reads the hello's fields through the JSON object's optString and optBoolean.
            val hello = SyncTransferHello.read(message::optString, message::optBoolean)
            // The hello's identity must match the stored peer id and device id, or the session
            // throws before anything is learned.
            hello.requireIdentity(peerId, peer.optString("deviceId"))
            // Records the folder Cloud version the peer reports (0 when absent).
            SyncFolderCloud.learn(peerId, key, message.optInt("folderCloudVersion"), hello.deviceId)
            // Optional hello fields become null when absent, so a missing field is not read as
            // false.
            SyncTransport.learn(peerId, key, message.optJSONObject("endpoints"), SyncTransport.remoteBluetooth(socket),
                message.optString("platform").takeIf { message.has("platform") }, null,
                message.optBoolean("workProfile").takeIf { message.has("workProfile") }, message.optBoolean("devApp").takeIf { message.has("devApp") })
            // The welcome advertises this device's identity and capabilities, echoes keepAlive and
            // persistentControl from the hello, and lists this peer's exported folders.
            val welcome = JSONObject(mapOf(
                "ok" to true, "deviceId" to SyncPush.deviceId(c), "platform" to "android", "devApp" to false,
                "folderCloudVersion" to 1, "secureFolder" to SyncProfileIdentity.secureFolder(),
                "workProfile" to SyncProfileIdentity.workProfile(c), "toolSync" to 1,
                "keepAlive" to hello.keepAlive, "persistentControl" to hello.controlOnly,
            )).put("endpoints", SyncTransport.endpoints(c)).put("folders", SyncFolders.exported(store.readPeerUi(peerId)))
            // Shared by the Receiving session and the receiver loop; each reply map goes out as
            // one JSON frame.
            val send = { reply: Map<String, Any?> -> wire.send(JSONObject(reply).toString().toByteArray()) }
            // A hello naming a share opens a run into that accepted folder (or a Quick Send's staging); a view-only session ("jg:view:1") opens none.
            val receiving = hello.share.takeIf { it.isNotBlank() && it != RemoteFolderView.session }?.let {
                // If the Receiving session cannot be built (for example, the folder is not
                // accepted), the error is recorded, the welcome gets the DESTINATION rejection
                // fields and is sent, and handle returns without a receiver loop. On success the
                // welcome advertises the root path and a 524288-byte chunk.
                runCatching { Receiving(c, peerId, hello, send) }.onFailure { SyncDiagnostics.event("receiver.destination_failed", error = it) }.getOrNull()
                    .also { (it?.let { r -> SyncTransferWelcome.advertised(r.storage.root.path, 524_288) } ?: SyncTransferWelcome.rejected(SyncTransferWelcome.Rejection.DESTINATION)).forEach { (k, v) -> welcome.put(k, v) } }
                    ?: return wire.send(welcome.toString().toByteArray())
            }
            // The welcome is sent before keep-alive is switched on.
            wire.send(welcome.toString().toByteArray())
            if (hello.keepAlive) wire.enableKeepAlive()
            // Only reached for peers whose hello was accepted.
            SyncPairing.observedPeer(peerId)
            // The finally block closes the receiving session whether the loop ends normally or
            // throws.
            try {
                // active reads stopped, so stop ends the loop. A rejected operation becomes an ok
                // false reply carrying the error message or class name. An acknowledged finish
                // sets finished, which close reads.
                SyncReceiverSession.run(
                    persistentControl = hello.controlOnly,
                    active = { !stopped },
                    receive = { JSONObject(String(wire.receive())) },
                    operation = { it.optString("op") },
                    respond = { control(c, peerId, it, receiving) },
                    rejected = { _, error -> mapOf("ok" to false, "error" to (error.message ?: error.javaClass.simpleName)) },
                    send = send,
                    finishAcknowledged = { receiving?.finished = true },
                )
            } finally {
                // Null for control-only and view sessions, which hold no storage.
                receiving?.close()
            }
        }
    }

    /**
     * The receiving side of one run session: the accepted folder (or a Quick Send's private staging),
     * the one open folder batch, the peer's progress and the pending file approval.
     */
    private class Receiving(val c: Context, val peerId: String, val hello: SyncTransferHello, val send: (Map<String, Any?>) -> Unit) {
        /**
         * quickSend builds its folder ids as QUICK plus a UUID; this prefix check selects the
         * Quick Send path.
         */
        val quick = hello.share.startsWith(QUICK)
        /**
         * The peer's name, or "Paired device", shown in progress, history and approvals.
         */
        val device: String = store.readPeer(peerId).getJSONObject("peer").optString("name", "Paired device")
        /**
         * For a normal run the share must be a received folder this device consented to; otherwise
         * the constructor throws and handle sends the rejection.
         */
        val folder: SyncFolders.Folder? = if (quick) null else store.readPeer(peerId).let { view ->
            checkNotNull(SyncFolders.list(view).firstOrNull { it.id == hello.share && it.received && SyncFolderRequests.receivingConsent(view, it, peerId) }) { "This folder is not accepted here" }
        }
        /**
         * The receiving binding's options decide which paths are included; with no binding,
         * SyncOptions() is used.
         */
        val binding = folder?.let { SyncFolderRequests.receivingBinding(store.readPeer(peerId), it, peerId) }
        /**
         * Quick Send writes into a private staging folder from QuickSend.destination, not into a
         * saved folder.
         */
        val root: File = folder?.let { File(it.path) } ?: QuickSend.destination(c, hello.share)
        /**
         * The storage stops on guard, so stop ends its work. A saved folder is reconciled with its
         * tool before anything is received.
         */
        val storage = SyncFolder(c, root.path, DeviceSync::guard, binding?.options ?: SyncOptions()).also { if (!quick) ToolSyncUi.reconcile(c, root.path) }
        // The sender sends no "expected" hash for a new file as an empty one.
        private val publishing = object : SyncActionStorage by storage {
            // Only publish is changed; every other storage call goes straight to storage. An empty
            // expected hash becomes null, which marks a new file.
            override fun publish(action: SyncPlan.Action) = storage.publish(action.copy(expected = action.expected?.ifEmpty { null }))
        }
        /**
         * One folder batch at a time; batchEnd completes it.
         */
        val batch = SyncReceivingBatch()
        /**
         * The sender's reported progress, used in the shown state and in the run's finish report.
         */
        val progress = SyncPeerProgress()
        /**
         * The pending file approval, if any; riskOffer replaces it and batchEnd clears it.
         */
        var risk: SyncRiskConsent.Request? = null
        /**
         * Set through finishAcknowledged; close uses it to tell a finished run from an interrupted
         * one.
         */
        var finished = false

        /**
         * With no binding every path is included.
         */
        private fun includes(path: String) = binding?.options?.includes(path) ?: true

        /**
         * Missing sample values show as zero; throttle limits how often the shown state is
         * replaced.
         */
        private fun show(detail: String, sample: SyncFolderProgressSample?) = SyncActivity.update(SyncActivity.State(active = true, incoming = true,
            detail = detail, completed = sample?.completed ?: 0, total = sample?.total ?: 0, folderId = folder?.id.orEmpty(), bytes = sample?.bytes ?: 0L,
            totalBytes = sample?.totalBytes ?: 0L, peerId = peerId, quickShare = quick, destinationPath = root.path, folderBatch = progress.folderBatch), throttle = true)

        /**
         * guard runs before every operation, so each request fails once sync stops. number returns
         * null for an absent key, so 0 and missing stay apart. The reply starts from ok true; an
         * operation's own map is added after it, so its keys win on a clash.
         */
        fun answer(op: String, request: JSONObject): Map<String, Any?> {
            DeviceSync.guard()
            val number = { key: String -> if (request.has(key)) request.optLong(key) else null }
            return mapOf<String, Any?>("ok" to true) + when (op) {
                "begin" -> emptyMap<String, Any?>().also { progress.update(number); show("Receiving from $device", progress.sample()) }
                "prepare" -> {
                    // NONE adds no requirement; any other value requires publication, atomic only
                    // for ATOMIC.
                    SyncPublicationRequirement.read(request::optBoolean).takeIf { it != SyncPublicationRequirement.NONE }
                        ?.let { storage.requirePublication(it == SyncPublicationRequirement.ATOMIC) }
                    // An empty createDirectory is skipped.
                    request.optString("createDirectory").takeIf { it.isNotEmpty() }?.let(storage::ensureDirectory)
                    // Preparation progress is shown with the request's detail, or "Preparing".
                    show(request.optString("detail", "Preparing"), progress.preparation(number))
                    // Inventory is returned only when the request names a directory.
                    if (!request.has("directory")) emptyMap()
                    else storage.inventory(request.getString("directory"), true).let { mapOf("children" to it.children, "files" to it.files) }
                }
                "batchList" -> request.getString("directory").let { directory ->
                    SyncBatchManifest.serveDirectory(directory, batch, { storage.batchManifest(directory) { _, _, _, _ -> }.filterKeys(::includes).values },
                        send, blockedCategories = { JSONArray() })
                }
                "batchEnd" -> emptyMap<String, Any?>().also {
                    // Completing a batch also closes and clears its approval, so the next batch
                    // needs its own; then progress is finished and empty folders and indexing are
                    // flushed.
                    batch.complete(request.optString("directory"), { SyncRiskConsent.close(risk); risk = null }, progress::finishBatch,
                        storage::cleanupEmptyBatch, storage::flushIndexing)
                }
                "riskOffer" -> request.getJSONArray("files").let { files ->
                    val offered = batch.approval(SyncRiskBatch.read(files.length()) { i ->
                        files.getJSONObject(i).let { SyncRiskBatch.File(it.getString("path"), it.getString("hash"), it.getLong("size")) }
                    }, ::includes)
                    // A new offer closes any earlier pending approval before the new one is
                    // created.
                    SyncRiskConsent.close(risk)
                    // The sender gets the new approval's id to ask about later.
                    SyncRiskBatch.offered(SyncRiskConsent.create(peerId, device, offered.files).also { risk = it }.id)
                }
                "riskStatus" -> checkNotNull(risk) { "No Sync file approval is pending" }.let { r ->
                    SyncRiskBatch.statusReply(request.optString("request"), r.id) { SyncRiskConsent.status(r) }
                }
                "riskWait" -> emptyMap()
                "finish" -> {
                    // completedFolders is optional and empty when absent.
                    val names = request.optJSONArray("completedFolders")?.let { a -> List(a.length(), a::get) }.orEmpty()
                    // The finish report comes from the progress and the batch; indexing is flushed
                    // through the storage.
                    val report = progress.finishRun(batch, number, names.asSequence(), {}, { false }, storage::flushIndexing)
                    // The run is written to this peer's folder history, named "Quick Send" when
                    // there is no saved folder.
                    store.updatePeer(peerId) { SyncFolders.history(it, report.historyStatus, folder?.name ?: "Quick Send", device, report.changes, report.verifiedDetail) }
                    // Only saved folders tell auto-run about the finish and reconcile with their
                    // tool again.
                    folder?.let { SyncAutoRun.receivedFinish(peerId, it.id); ToolSyncUi.reconcile(c, root.path) }
                    emptyMap()
                }
                else -> {
                    // Any other op must be a file operation, or it is rejected as an unsupported
                    // command.
                    require(SyncFileReceipt.isFileOperation(op)) { "Unsupported Sync command" }
                    // The batch authorizes the file against the hello's trace and source root, the
                    // included paths and the pending approval.
                    val receipt = batch.authorizeFile(op, hello.fileTrace, hello.sourceRoot, { storage.root.path }, request::optString, request::optLong,
                        ::includes) { path, hash, size -> SyncRiskConsent.permits(risk, path, hash, size) }
                    // When progress does not accept the operation, it is answered with plain ok
                    // and nothing is received.
                    if (!progress.observe(op, receipt)) return mapOf("ok" to true)
                    // Chunks are at most 524288 bytes, matching the welcome. Deletion needs a
                    // saved folder with recycle allowed, so a Quick Send never deletes.
                    SyncFileActions.receive(op, receipt, publishing, batch, request::optLong, { request.optLong("chunkBytes") }, 524_288,
                        { SyncStore.decode(request.getString("bytes")) }, SyncStore::encode, { request.optString("expected") },
                        beforeRecycle = {
                            check(folder != null && SyncFolderRequests.receivingRecycleAllowed(store.readPeer(peerId), folder, peerId)) {
                                "This device does not allow deletions in this folder"
                            }
                        },
                        cleanDirectory = { storage.cleanupEmptyBatch(it) },
                    ).also { progress.acknowledge(op, receipt)?.let { show("Receiving from $device", it.sample) } }
                }
            }
        }

        /**
         * Runs each cleanup step through SyncReceiverShutdown. If a step fails, the error comes
         * back and is recorded, not thrown.
         */
        fun close() {
            SyncReceiverShutdown.close(
                closeApproval = { SyncRiskConsent.close(risk) },
                finishReceipt = { if (!finished && folder != null) SyncAutoRun.receivedInterruption(peerId, folder.id) },
                settleQuickShare = {
                    if (quick && finished) {
                        // Filled by the publish callback with the files that were moved.
                        var moved = emptyList<File>()
                        // Quick Send files are published only after an acknowledged finish.
                        val shared = QuickSend.publishReceived(c, root) { files: List<File> -> moved = files }
                        // A single received file is named by its path relative to the shared
                        // folder; with several files the name is empty.
                        QuickSend.received(c, shared, device, moved.size, moved.singleOrNull()?.relativeTo(shared)?.invariantSeparatorsPath.orEmpty())
                    }
                },
                closeStorage = storage::close,
                discardQuickStaging = { if (quick) root.deleteRecursively() },
                releaseReceiver = { SyncActivity.end(if (finished) "Received from $device" else "Transfer stopped") },
            )?.let { SyncDiagnostics.event("receiver.cleanup_failed", error = it) }
        }
    }

    /** Answers a peer's control message: folder offers, replies and Cloud changes, or a run request; a run's operations go to its [receiving] session. */
    private fun control(c: Context, peerId: String, request: JSONObject, receiving: Receiving? = null): Map<String, Any?> {
        // A view-only session ("jg:view:1") reads the folders granted to this peer.
        if (request.optString("op") in RemoteFolderView.run { setOf(roots, list, read, download, thumbnail) }) {
            // View-only requests are answered from this peer's granted folders, and the JSON reply
            // is turned into a map with ok true.
            return AndroidFolderViewing.reply(store.readPeer(peerId), request).put("ok", true).let { r -> r.keys().asSequence().associateWith(r::get) }
        }
        // Only ping falls through to the control handling below; any other op needs a receiving
        // session, otherwise it is rejected as unsupported.
        when (val op = request.optString("op")) {
            "ping" -> {}
            else -> return requireNotNull(receiving) { "Unsupported Sync command" }.answer(op, request)
        }
        // A ping carrying the run folders key asks this device to queue those folders now.
        request.optJSONArray(SyncFolderControl.runFoldersKey)?.let { rows ->
            val ids = SyncFolderControl.runIds((0 until rows.length()).map(rows::get))
            // Queued for this peer; the reply does not wait for the run.
            SyncRunQueue.start(c, peerId, ids)
            return mapOf("ok" to true)
        }
        // The control reply exchanges folder offers, replies, Cloud handoffs and control settings;
        // ok is added last, so it always wins.
        return SyncFolderControl.respond<JSONArray, JSONObject>(
            rows = { request.optJSONArray(it) ?: JSONArray() },
            learnControl = {
                if (request.has("cloudLocal") && SyncPairing.learnCloud(peerId, request.getBoolean("cloudLocal"))) SyncPairing.notifyChanged()
                SyncDeviceNames.receive(c, peerId, request)
                SyncTransport.receiveControlSettings(peerId, request)
            },
            receiveHandoffs = { SyncFolderCloud.receive(c, peerId, it) },
            receiveOffers = { SyncFolderRequests.receive(c, it, peerId = peerId) },
            currentPeer = { store.readPeerUi(peerId) },
            destinations = { SyncFolders.exported(it) },
            outgoingHandoffs = { SyncFolderCloud.outgoing(it) },
            controlFields = { peer ->
                val fields = JSONObject()
                SyncPeers.localCloud(peer)?.let { fields.put("cloudLocal", it) }
                SyncTransport.controlSettings(peer, fields)
                SyncDeviceNames.outgoing(peer, fields)
                fields.keys().asSequence().associateWith(fields::get)
            },
            receiveAcceptance = { replies, destinations ->
                if (replies.length() > 0) SyncFolderRequests.replies(c, replies, destinations, peerId)
            },
        ) + ("ok" to true)
    }

    /** Closes the local server; [clear] also drops queued runs and ends the shown activity. */
    fun stop(clear: Boolean = true) {
        // Set before any socket closes, so running work fails its next guard.
        stopped = true
        // Close errors are ignored, so stop always goes on to clear its state.
        serving?.let { runCatching { it.close() } }
        serving = null
        // Closes the sessions the server accepted.
        connections?.let { runCatching { it.close() } }
        connections = null
        // With clear set, a running quick tap is cancelled, queued runs are dropped for every peer
        // (null), and the shown activity ends unless a Quick Share is showing.
        if (clear) {
            quickTap?.second?.let { runCatching(it) }
            SyncRunQueue.cancelPeer(null)
            if (SyncActivity.current.active && !SyncActivity.current.quickShare) SyncActivity.end("Sync stopped")
        }
        // Posts the revision so isRunning observers update.
        changed()
    }

    /** Throws once sync has been stopped, so long operations end at their next step. */
    fun guard() {
        // Throws IllegalStateException once stop has run and until start or serve resets the flag.
        if (stopped) throw IllegalStateException("Sync stopped")
    }

    /**
     * Also ends the wait when sync has stopped.
     */
    fun onPeerWait() {
        guard()
        // Only a shown folder run gets the waiting text; Quick Share progress is left as it is.
        SyncActivity.current.takeIf { it.active && !it.quickShare }
            ?.let { SyncActivity.update(it.copy(detail = "Waiting for paired device"), throttle = true) }
    }

    /**
     * A folder counts as running while it is the active run or is in flight in the queue.
     */
    fun folderRunning(peerId: String, folderId: String): Boolean {
        val key = SyncRunEligibility.Key(peerId, folderId)
        // Compares the whole peer/folder key, so the same folder id under another peer does not
        // match.
        return activeRun?.third == key || key in SyncRunQueue.inFlight()
    }

    /** Run id and folder path of the folder being synced now. */
    fun activeTransferContext(): Pair<Long, String>? = activeRun?.let { it.first to it.second }

    /** The running folder when its path is one of [folders]. */
    fun activeEditTarget(folders: Set<String>): SyncRunEligibility.Key? =
        activeRun?.takeIf { it.second in folders }?.third

    /**
     * A null key clears the active run; runFolder sets and clears it around each run.
     */
    internal fun running(id: Long, path: String, key: SyncRunEligibility.Key?) {
        activeRun = key?.let { Triple(id, path, it) }
        // Posts the revision so running state shows on screens.
        changed()
    }

    /** Marks a Quick Share or tap transfer as running; stopping sync cancels it through [cancel]. */
    fun claimQuickTap(id: String, cancel: () -> Unit) {
        // Replaces any earlier claim; only the latest cancel is called by stop.
        quickTap = id to cancel
    }

    fun releaseQuickTap() {
        // Clears the claim, so stop no longer cancels anything.
        quickTap = null
    }

    /**
     * postValue makes this callable from any thread. Before init it posts 0, since store is not
     * set yet.
     */
    private fun changed() {
        // Observers get the store revision, not the config itself.
        changes.postValue(if (app != null) store.revision() else 0L)
    }

    /**
     * Runs the change inside a store update, then posts the revision.
     */
    fun configure(c: Context, change: (JSONObject) -> Unit) {
        init(c)
        // The change runs inside the store's update.
        store.update(change)
        changed()
    }

    /**
     * Same as configure, but the edit is for one peer's view.
     */
    fun configurePeer(c: Context, peerId: String, change: (JSONObject) -> Unit) {
        init(c)
        // The edit runs on that peer's view in the store.
        store.updatePeer(peerId, change)
        changed()
    }

    /**
     * Refuses the edit while the folder is running or queued.
     */
    fun configureFolder(c: Context, peerId: String, folderId: String, change: (JSONObject) -> Unit) {
        // Throws IllegalStateException with the message shown to the user.
        check(!folderRunning(peerId, folderId)) { "Stop this folder's sync before changing it" }
        configurePeer(c, peerId, change)
    }

    /**
     * Applied as a plain peer edit, without the running check.
     */
    fun acceptFolderMapping(c: Context, peerId: String, change: (JSONObject) -> Unit) = configurePeer(c, peerId, change)

    /** Saves a new folder pair and offers it to the paired device. */
    fun saveNewFolder(c: Context, peerId: String, draft: SyncFolders.Folder) {
        // The folder is saved before it is offered, so the offer names a stored folder.
        configurePeer(c, peerId) { SyncFolderDrafts.save(it, draft) }
        // Offers the saved folder to the paired device by its id.
        SyncPairing.deliverFolderOffer(c, peerId, draft.id)
    }

    /**
     * Rewrites the folder list with only the matching folder's enabled flag changed.
     */
    fun setFolderEnabled(c: Context, peerId: String, folderId: String, enabled: Boolean) =
        configurePeer(c, peerId) { cfg ->
            SyncFolders.write(cfg, SyncFolders.list(cfg).map { if (it.id == folderId) it.copy(enabled = enabled) else it })
        }

    /**
     * Throws if the peer is gone, and goes through configureFolder, so a running folder can't
     * change its Cloud trust.
     */
    fun setFolderTrust(c: Context, peerId: String?, folderId: String, trusted: Boolean) =
        configureFolder(c, requireNotNull(peerId) { "Device is no longer paired" }, folderId) { cfg ->
            SyncFolders.write(cfg, SyncFolders.list(cfg).map { if (it.id == folderId) it.copy(trustedCloud = trusted) else it })
        }

    /**
     * Runs the edit through SyncControlEdits.submit, which receives done.
     */
    fun setPeerEnabled(c: Context, peerId: String, enabled: Boolean, done: (String?) -> Unit) {
        // The store must exist before the edit is submitted.
        init(c)
        // The done callback goes to SyncControlEdits.submit.
        SyncControlEdits.submit(c, done) {
            // Saves the peer's enabled switch.
            store.updatePeer(peerId) { SyncPeerControl.set(it, enabled) }
            // Disabling a peer also cancels its queued runs.
            if (!enabled) SyncRunQueue.cancelPeer(peerId)
            // Posts the revision after the edit.
            changed()
        }
    }

    /**
     * Stores which peer is selected.
     */
    fun selectPeer(c: Context, peerId: String) = configure(c) { SyncPeers.select(it, peerId) }

    /**
     * Stores the order of the paired devices.
     */
    fun reorderDevices(c: Context, ids: List<String>) = configure(c) { SyncPeers.reorder(it, ids) }

    /**
     * The new order must list exactly the current folder ids; getValue then finds every row. For
     * example, folders a and b with ids [b, a] are stored as b, a and folderOrderRevision goes
     * from 0 to 1.
     */
    fun reorderFolders(c: Context, peerId: String, ids: List<String>) = configurePeer(c, peerId) { cfg ->
        val rows = SyncFolders.list(cfg).associateBy { it.id }
        // Throws when the ids differ from the saved folders.
        SyncSavedOrder.requireSameEntries(rows.keys.toList(), ids, "Folder")
        // Writes the folders in the order of ids.
        SyncFolders.reorder(cfg, ids.map(rows::getValue))
        // Counts each reorder; the count is 0 when the key is missing.
        cfg.put("folderOrderRevision", cfg.optLong("folderOrderRevision") + 1)
    }

    /**
     * One background thread, so remote run requests, previews and Quick Sends run one at a time in
     * the order they were asked.
     */
    private val requests = Executors.newSingleThreadExecutor()

    /**
     * Asks the device that owns these received folders to run them now: directly over a control
     * session on a local route, else queued through the sync server. [done] gets the error, if any.
     */
    fun requestRemoteRun(c: Context, peerId: String, targets: List<SyncRunRequest.Folder>, done: (String?) -> Unit) {
        // Runs on the requests thread; done is called on the main thread with null on success or
        // the error text.
        init(c)
        // The application context is captured for the background work.
        val context = c.applicationContext
        // The request runs on the requests thread.
        requests.execute {
            // Any failure inside becomes the error text passed to done.
            val error = runCatching {
                // A stopped sync fails the request before anything is sent.
                guard()
                // current re-reads the peer each time it is called, so a peer switched off
                // meanwhile fails, and only folders still received and runnable are sent. direct
                // succeeds only when the peer's reply has ok true.
                SyncRemoteRunDelivery.request(
                    admitted = targets,
                    current = {
                        val view = store.readPeer(peerId)
                        check(SyncPeerControl.enabled(view)) { "Sync with this device is off" }
                        val runnable = SyncRunnableFolders.ids(view, targets.map { it.id }).toSet()
                        val received = SyncFolders.list(view).filter { it.received && it.id in runnable }
                        val peer = view.getJSONObject("peer")
                        SyncRemoteRunDelivery.Snapshot(view, peer.getString("key"),
                            received.map { it.runRequestTarget() }, received.map { SyncTransport.folderRoute(context, peer, it) })
                    },
                    canQueue = { SyncPush.authorized(context) },
                    direct = { view, _, payload ->
                        SyncTransport.openControl(context, view.getJSONObject("peer")).use { session ->
                            session.wire.send(JSONObject(payload()).toString().toByteArray())
                            // A reply without ok counts as false.
                            JSONObject(String(session.wire.receive())).optBoolean("ok")
                        }
                    },
                    enqueue = { view, batch -> SyncPush.enqueueRunRequests(context, view, listOf(batch)) },
                )
            }.exceptionOrNull()
            // A failure without a message becomes "The run request failed".
            main.post { done(error?.let { it.message ?: "The run request failed" }) }
        }
    }

    /**
     * Set by a successful preview and taken by the next run.
     */
    @Volatile private var previewed: SyncRunEligibility.Key? = null

    /**
     * Reads the folder pair [mappingId] of [peerId] for a run: [done] gets, on the main thread, the
     * local files the run starts from, or the error. The next [run] runs this folder.
     */
    fun preview(c: Context, mappingId: String, peerId: String, done: (Map<String, SyncPlan.Entry>?, String?) -> Unit) {
        // Runs on the requests thread; done gets the local manifest or the error text on the main
        // thread.
        init(c)
        // The application context is captured for the background work.
        val context = c.applicationContext
        // The preview runs on the requests thread.
        requests.execute {
            // Any failure becomes the error text passed to done.
            val result = runCatching {
                // A stopped sync fails the preview at once.
                guard()
                // Reads this peer's current view.
                val view = store.readPeer(peerId)
                // A peer switched off can't be previewed.
                check(SyncPeerControl.enabled(view)) { "Sync with this device is off" }
                // The folder must be runnable now and not already in flight.
                check(mappingId in SyncRunnableFolders.ids(view, listOf(mappingId), SyncRunQueue.inFlight())) { "This folder can't run now" }
                // Gets the saved folder by its id.
                val folder = SyncFolders.list(view).first { it.id == mappingId }
                // The storage is closed after the manifest is read.
                SyncFolder(context, folder.path, ::guard, SyncOptionsJson.effective(view, folder)).use { it.manifest() }
            }
            // Set before done is posted, so a run started from done finds this folder.
            result.onSuccess { previewed = SyncRunEligibility.Key(peerId, mappingId) }
            // A failure without a message becomes "Sync could not start".
            main.post { done(result.getOrNull(), result.exceptionOrNull()?.let { it.message ?: "Sync could not start" }) }
        }
    }

    /** Runs the folder of the last [preview]; [done] follows the run's end. */
    fun run(c: Context, done: () -> Unit) {
        // Throws "Nothing to sync" when there was no successful preview.
        val key = checkNotNull(previewed) { "Nothing to sync" }
        // Cleared first, so one preview starts at most one run.
        previewed = null
        // The folder is queued; done runs when the queued run ends.
        SyncRunQueue.start(c, key.peerId, listOf(key.mappingId)) { done() }
    }

    /** One folder of a queued run: connects to the paired device and runs the folder transfer. */
    internal fun runFolder(c: Context, peerId: String, id: String) {
        // Reads this peer's current view.
        val view = store.readPeer(peerId)
        // A peer switched off can't run.
        check(SyncPeerControl.enabled(view)) { "Sync with this device is off" }
        // Throws when the folder is no longer in this peer's list.
        val folder = checkNotNull(SyncFolders.list(view).firstOrNull { it.id == id }) { "This folder is no longer synced" }
        // The start time in ms is the run id.
        val runId = System.currentTimeMillis()
        // Marks this folder as the active run before any work starts.
        running(runId, folder.path, SyncRunEligibility.Key(peerId, id))
        // The peer's name for banners, or "Paired device".
        val device = view.getJSONObject("peer").optString("name", "Paired device")
        // The finally block clears the active run and tells auto-run the folder is done, even when
        // the run throws.
        try {
            // Shows the folder as being prepared.
            SyncActivity.update(SyncActivity.State(active = true, detail = "Preparing ${folder.name}", folderId = id, peerId = peerId))
            // Shows that the run started.
            SyncRunBanners.started(folder.name, device)
            // A tool's folder takes the tool's changes before the run and gives the tool what arrived after it.
            ToolSyncUi.reconcile(c, folder.path)
            // The storage stops on guard and is closed when the transfer returns or throws. The
            // policy captured here is checked during the run.
            val report = SyncFolder(c, folder.path, ::guard, SyncOptionsJson.effective(view, folder)).use { storage ->
                transfer(c, peerId, Prepared(folder, storage, SyncPlan.Mode.valueOf(folder.mode), policy(view, folder)), folder.remoteId)
            }
            // Reconciles the tool's folder again after the run.
            ToolSyncUi.reconcile(c, folder.path)
            // Shows the result banner from the run's report.
            SyncRunBanners.completed(folder.name, device, report, SyncCategoryNotice(), peerId, folder.path)
        } finally {
            // A null key clears the active run.
            running(runId, folder.path, null)
            // Tells auto-run this folder has finished.
            SyncAutoRun.queueFinished(peerId, listOf(id))
        }
    }

    /** Quick Send to the paired device [peerId]: stages [payload] in a private folder and sends it as a folder run. */
    fun quickSend(c: Context, peerId: String, payload: QuickSend.Payload, done: (String?) -> Unit) {
        // Runs on the requests thread; done gets the error text, or null, on the main thread.
        init(c)
        // The application context is captured for the background work.
        val context = c.applicationContext
        // The send runs on the requests thread.
        requests.execute {
            // Any failure becomes the error text passed to done.
            val error = runCatching {
                // A stopped sync fails the send before staging.
                guard()
                // Staging also stops on guard.
                val staged = QuickSend.stage(context, payload, ::guard)
                // The finally block deletes the staged copy whether the send succeeds or fails.
                try {
                    // The QUICK prefix makes the receiver pick its Quick Send path. BACKUP mode
                    // only sends, and a fresh UUID gives each send its own share.
                    val folder = SyncFolders.Folder(QUICK + java.util.UUID.randomUUID(), staged.path, mode = SyncPlan.Mode.BACKUP.name, displayName = "Quick Send")
                    // With no policy the run skips settings checks, and runStep shows it as a
                    // Quick Share.
                    val report = SyncFolder(context, staged.path, ::guard).use { storage ->
                        transfer(context, peerId, Prepared(folder, storage, SyncPlan.Mode.BACKUP, null), folder.id)
                    }
                    // Reports the sent changes with the peer's name.
                    QuickSend.sent(context, peerId, store.readPeer(peerId).getJSONObject("peer").optString("name"), report.changes)
                } finally {
                    // Deletes the staged copy.
                    staged.deleteRecursively()
                }
            }.exceptionOrNull()
            // A failure without a message becomes "Could not send".
            main.post { done(error?.let { it.message ?: "Could not send" }) }
        }
    }

    /**
     * Prefix of Quick Send share ids, tested with startsWith in Receiving.
     */
    private const val QUICK = "quick:"

    /** One folder prepared for a run: its saved pair, opened storage, mode, and the settings it started with. */
    internal class Prepared(val folder: SyncFolders.Folder, val storage: SyncFolder, val mode: SyncPlan.Mode, val policy: SyncQueuedRun.Policy?)

    /**
     * Snapshot of the settings a run depends on: path, remote id, mode, effective options,
     * connection, this folder's Cloud epoch, the transfer signature of the tool's categories, and
     * the tool.
     */
    private fun policy(view: JSONObject, folder: SyncFolders.Folder) = SyncQueuedRun.Policy(folder.path, "", folder.remoteId, folder.mode,
        SyncOptionsJson.effective(view, folder), folder.connection, "", view.optJSONObject("folderCloudEpochs")?.optString(folder.id).orEmpty(),
        SyncCategories.transferSignature(view, folder.tool), folder.tool)

    /**
     * Null when the folder was removed, which the policy check then compares against the expected
     * one.
     */
    private fun currentPolicy(peerId: String, id: String): SyncQueuedRun.Policy? =
        store.readPeer(peerId).let { view -> SyncFolders.list(view).firstOrNull { it.id == id }?.let { policy(view, it) } }

    /**
     * One progress step of a run (files hashed or bytes sent): checks once per store revision that the
     * folder's settings still hold, then shows the step here and reports it to the receiving device.
     */
    internal fun runStep(
        ref: Ref.ObjectRef<Any?>, peerId: String, progress: SyncFolderBatchProgress, prepared: Prepared, key: String,
        sync: DeviceSync, wire: SyncWire, gate: SyncRevisionGate, action: (() -> Any)?, context: Context,
        done: Int?, total: Int?, sentBytes: Long?, totalBytes: Long?, path: String?,
    ): Any? {
        // Each step fails as soon as sync stops.
        sync.guard()
        // The settings check runs through the gate at most once per store revision, so unchanged
        // config is not re-read on every step.
        prepared.policy?.let { expected -> gate.check(sync.store.revision()) { SyncQueuedRun.requireCurrentPolicy(expected, currentPolicy(peerId, prepared.folder.id)) } }
        // A step may run an extra action first.
        action?.invoke()
        // The throttle state lives in ref, created on the first step and shared by every step of
        // the run.
        val updates = ref.element as? SyncBatchManifest.PreparationUpdates ?: SyncBatchManifest.PreparationUpdates().also { ref.element = it }
        // Missing counts show as zero.
        val sample = SyncBatchManifest.Preparation(done ?: 0, total ?: 0, sentBytes ?: 0L, totalBytes ?: 0L)
        // Steps that are not due return without showing or sending anything.
        if (!updates.due(System.currentTimeMillis(), sample.count, sample.total)) return Unit
        // A due step updates the shown state and does one send and receive on the wire with the
        // peer.
        SyncBatchManifest.reportPreparation(key, sample, false, path, sentBytes != null, progress,
            publish = { detail, s ->
                SyncActivity.update(SyncActivity.current.copy(active = true, detail = detail, completed = s.count, total = s.total,
                    bytes = s.bytes, totalBytes = s.totalBytes, folderBatch = progress, peerId = peerId, quickShare = prepared.policy == null), throttle = true)
            },
            exchange = { wire.send(JSONObject(it).toString().toByteArray()); JSONObject(String(wire.receive())) })
        // Every step returns Unit.
        return Unit
    }

    /**
     * The sender's side of a folder run over one session to [share] on the paired device: directory
     * by directory, both manifests, the reviewed plan and each file action, then the run's finish.
     */
    private fun transfer(c: Context, peerId: String, p: Prepared, share: String): SyncPeerRunReport {
        // JSONObject(toString) builds a separate object, so the two local-only keys are added to
        // it and not to the stored peer.
        val peer = JSONObject(store.readPeer(peerId).getJSONObject("peer").toString()).put("_localRoot", p.storage.root.path)
            .put("_folderTransport", p.folder.connection)
        // Run totals, used for the finish text and the report.
        val totals = SyncRunTotals()
        // The folder's name, used in directory labels.
        val label = p.folder.name
        // The session is closed when the run returns or throws.
        return SyncTransport.openPeer(c, peer, share).use { session ->
            val wire = session.wire
            // Reads the receiver's welcome for the checks below.
            val welcome = SyncTransferWelcome.read(session.welcome::optString, session.welcome::optBoolean, session.welcome::optLong)
            // Quick Send has no policy and uses default options.
            val options = p.policy?.options ?: SyncOptions()
            // The receiver's welcome must support a folder run with this delete-empty setting.
            welcome.requireFolder(options.deleteEmpty)
            // The receiver's chunk limit, used for each file action.
            val chunk = welcome.chunkLimit()
            // A reply with ok false throws with its error, or a generic message when blank; a
            // reply without ok counts as success.
            fun receive(): JSONObject = JSONObject(String(wire.receive())).also {
                check(it.optBoolean("ok", true)) { it.optString("error").ifBlank { "The paired device stopped the transfer" } }
            }
            // Every request first checks guard, so a stopped sync ends the run before its next
            // send.
            fun exchange(message: Map<String, Any?>): JSONObject {
                guard()
                wire.send(JSONObject(message).toString().toByteArray())
                return receive()
            }
            // One gate per run, so runStep checks the settings once for each store revision.
            val gate = SyncRevisionGate()
            // Holds the progress throttle state that runStep creates on its first call.
            val paced = Ref.ObjectRef<Any?>()
            // Filled from the remote manifest's finish message and handed to the run as its
            // blocked categories.
            var blocked: Any = JSONArray()
            // The callbacks run after the run: failures are recorded, indexing is flushed, the
            // shown activity ends with the count of synced files, and the wire closes.
            runSyncSender(
                onFailure = { error, _ -> SyncDiagnostics.event("run.sender_failed", error = error) },
                updateStorage = { p.storage.flushIndexing() },
                finishProgress = { SyncActivity.end(if (totals.completed > 0) "Synced ${totals.completed} files" else "Sync finished") },
                releaseSender = { wire.close() },
                reportCleanupFailure = { SyncDiagnostics.event("run.cleanup_failed", error = it) },
            ) {
                // Works directory by directory. discover pairs the local inventory with the remote
                // one. runDirectory builds one batch from both manifests and the stored baseline,
                // reviews risky actions (waiting 1 s between polls), then performs each action and
                // reports progress through runStep. persistVerified saves each verified
                // directory's baseline, but only for saved folders.
                SyncDirectoryRun.run(p.mode, options, totals, ::guard, { exchange(it) },
                    checkLocal = { p.storage.requirePublication(it == SyncPublicationRequirement.ATOMIC) },
                    discover = { directory ->
                        val remote = exchange(mapOf("op" to "prepare", "directory" to directory, "detail" to "Finding folders"))
                        p.storage.inventory(directory, true) to SyncDirectoryInventory.read(
                            remote.optJSONArray("children")?.let { a -> List(a.length(), a::get) }.orEmpty(), remote.optLong("files"))
                    },
                    runDirectory = { directory, count ->
                        val batch = SyncFolderBatchProgress(directory.number, count)
                        val step = DeviceSyncInvokeLambda(paced, peerId, batch, p, directory.label(label), this, wire, gate, null, c)
                        val run = SyncDirectoryRun.prepare(directory.path, p.mode, options, { exchange(it) },
                            readLocal = { SyncStableBatch.prepare { p.storage.batchManifest(directory.path) { a, b, x, y -> step(a, b, x, y, null) } } },
                            readRemote = {
                                SyncBatchManifest.receiveEntries(directory.path, label, { wire.send(JSONObject(it).toString().toByteArray()) }, ::receive,
                                    flag = { r, k -> r.optBoolean(k) }, number = { r, k -> r.optLong(k) },
                                    readEntries = { r, add ->
                                        val entries = r.optJSONArray("entries") ?: JSONArray()
                                        for (i in 0 until entries.length()) entries.getJSONObject(i).let { add(SyncPlan.Entry(it.getString("path"), it.getLong("size"), it.getString("hash"))) }
                                    },
                                    onProgress = { _, s -> step(s.count, s.total, s.bytes, s.totalBytes, null) },
                                    onFinished = { blocked = it.opt("blockedCategories") ?: JSONArray() })
                            },
                            loadBaseline = {
                                val seen = store.readPeer(peerId).optJSONObject(BASELINE + p.folder.id) ?: JSONObject()
                                seen.keys().asSequence().associateWith { path -> seen.getJSONObject(path).let { SyncPlan.Seen(it.optString("l").ifEmpty { null }, it.optString("r").ifEmpty { null }) } }
                            },
                            includesRemote = options::includes, includesBaseline = options::includes,
                            review = { actions ->
                                SyncRiskPolicy.reviewOverWire(actions, welcome::requireRiskApproval, { exchange(it) }, { r, k -> r.optString(k) },
                                    openLocal = { SyncRiskConsent.create(peerId, peer.optString("name", "Paired device"), it.files) },
                                    localStatus = SyncRiskConsent::status, closeLocal = SyncRiskConsent::close, nowMillis = System::currentTimeMillis,
                                    guard = ::guard, showWaiting = { remote ->
                                        SyncActivity.update(SyncActivity.current.copy(active = true, detail = if (remote) "Waiting for approval on the paired device" else "Waiting for your approval"))
                                    }, pause = { Thread.sleep(1000) })
                            },
                            checkLocal = { p.storage.requirePublication(it == SyncPublicationRequirement.ATOMIC) })
                        run.execute(totals, directory.label(label), directory.path,
                            perform = { _, action, counters ->
                                SyncFileActions.executeOverWire(action, SyncFileReceipt.from(java.util.UUID.randomUUID().toString(), action), counters,
                                    p.storage, chunk, ::guard, { exchange(it) }, { it.getLong("offset") }, { SyncStore.decode(it.getString("bytes")) }, SyncStore::encode,
                                    progress = { sent -> step(counters.completed, counters.total, counters.completedBytes + sent, counters.totalBytes, action.target) })
                            },
                            onVerified = { _, action, _, counters ->
                                step(counters.completed, counters.total, counters.completedBytes, counters.totalBytes, action.target)
                            })
                        run
                    },
                    cleanLocal = { p.storage.cleanupEmptyBatch(it) },
                    persistVerified = { directory, run ->
                        if (p.policy != null) store.updatePeer(peerId) { cfg ->
                            val seen = cfg.optJSONObject(BASELINE + p.folder.id) ?: JSONObject().also { cfg.put(BASELINE + p.folder.id, it) }
                            // The current settings come from the config being updated, so the
                            // checkpoint compares the run's policy against the values it is saved
                            // with.
                            val current = SyncFolders.list(cfg).firstOrNull { it.id == p.folder.id }?.let { policy(cfg, it) }
                            // Each baseline key is a path under BASELINE plus the folder id;
                            // entries no longer included are removed and new ones stored as JSON.
                            run.persistCheckpoint(directory, p.policy, current, seen.keys().asSequence().toList().asSequence(), options::includes,
                                { seen.remove(it) }, { path, sides -> seen.put(path, JSONObject(sides)) })
                        }
                    },
                    blockedCategories = { blocked },
                    createLocalDirectory = p.storage::ensureDirectory,
                    createRemoteDirectory = { exchange(mapOf("op" to "prepare", "createDirectory" to it, "detail" to "Creating folders")) },
                )
            }
            // The report of the totals is the value returned from use.
            totals.report(false)
        }
    }

    /**
     * Baselines are stored per folder in the peer's view, with sides l and r per path; an empty
     * side is read as null.
     */
    private const val BASELINE = "folderBaseline:"

    /**
     * Takes the Cloud role here for the folder of the peer's incoming Cloud change [request]: the
     * peer's change is declined when [delete], and this device proposes itself as Cloud with the
     * reviewed [draft]. True once the proposal is saved; the next control session delivers it.
     */
    fun acceptCloudFolder(c: Context, request: JSONObject, peer: String, draft: SyncFolders.Folder, delete: Boolean): Boolean {
        // The store must exist before the edit.
        init(c)
        // The folder the Cloud change is about.
        val folderId = request.getString("folder")
        // Refuses while the folder is running or queued.
        check(!folderRunning(peer, folderId)) { "Stop this folder's sync before changing Cloud" }
        // The decline and the proposal are saved in one peer update.
        store.updatePeer(peer) { cfg ->
            if (delete) SyncFolderCloud.decide(cfg, request.getString("id"), false, System.currentTimeMillis())
            // Proposes this device as Cloud with the reviewed draft.
            SyncFolderCloud.propose(cfg, folderId, true, System.currentTimeMillis(), draft)
        }
        // Posts the revision after the update.
        changed()
        // Tells pairing the peer's state changed.
        SyncPairing.notifyChanged()
        // Reached only after the update returned.
        return true
    }

    /**
     * SyncPairing.create makes the invitation.
     */
    fun invitation(c: Context, scannerCloud: Boolean = false): String {
        // The store must exist first.
        init(c)
        // scannerCloud is passed on as given.
        return SyncPairing.create(c, scannerCloud)
    }

    /**
     * SyncPairing.request handles the imported text.
     */
    fun importInvitation(c: Context, text: String, bluetoothHost: String? = null, confirmOnConnect: Boolean = false) {
        // The store must exist first.
        init(c)
        // The optional host and confirm flag are passed on unchanged.
        SyncPairing.request(c, text, bluetoothHost, confirmOnConnect)
    }
}
