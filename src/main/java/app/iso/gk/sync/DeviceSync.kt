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
import java.io.IOException
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * The device sync hub: the config document and its store, the service switch, guards and access
 * flags, and the entry points the screens and the engine call.
 */
object DeviceSync {
    /** Data port of this Android user; the pairing listener uses the next one. */
    val PORT: Int = SyncProfilePorts.data(Process.myUserHandle().hashCode(), false)

    lateinit var store: SyncStore
        private set
    @Volatile private var app: Context? = null
    @Volatile private var loaded = false
    private val waiting = mutableListOf<() -> Unit>()
    private val loader = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    private val changes = MutableLiveData(0L)
    /** Posts the store revision after each saved change and at each run state change. */
    val status: LiveData<Long> get() = changes

    /** Pro access: billing's grant. */
    val accessAllowed: Boolean get() = ProAccess.active

    /** Folder sync is allowed with Pro, or while the setup fits the free limits. */
    val folderAccessAllowed: Boolean
        get() = accessAllowed || app?.let { SyncLimits.canRun(config(it), false) } ?: true

    @Volatile private var serving: SyncTransport.Listener? = null
    @Volatile private var stopped = false
    @Volatile private var quickTap: Pair<String, () -> Unit>? = null
    @Volatile private var activeRun: Triple<Long, String, SyncRunEligibility.Key>? = null

    @get:JvmName("transferring")
    val isTransferring: Boolean get() = quickTap != null || activeRun != null || SyncActivity.current.active

    fun isTransferring(): Boolean = isTransferring

    @get:JvmName("serving")
    val isRunning: Boolean get() = serving?.isClosed() == false

    fun isRunning(): Boolean = isRunning

    @Synchronized
    fun init(c: Context) {
        if (app != null) return
        val context = c.applicationContext ?: c
        app = context
        store = SyncStore(context)
        loader.execute {
            runCatching { store.read() }
            val ready = synchronized(this) { loaded = true; waiting.toList().also { waiting.clear() } }
            main.post { ready.forEach { it() } }
        }
    }

    fun appContext(): Context = checkNotNull(app) { "Device sync is not initialised" }

    fun uiReady(c: Context): Boolean {
        init(c)
        return loaded
    }

    /** Runs [block] on the main thread once the stored config has been read. */
    fun whenReady(c: Context, block: () -> Unit) {
        init(c)
        synchronized(this) { if (!loaded) { waiting += block; return } }
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }

    fun config(c: Context): JSONObject {
        init(c)
        return store.read()
    }

    fun settings(c: Context): JSONObject = config(c)

    /** A missing switch counts as on. */
    fun enabled(c: Context): Boolean = config(c).optBoolean("syncEnabled", true)

    fun setEnabled(c: Context, on: Boolean, done: (String?) -> Unit) {
        init(c)
        val context = c.applicationContext
        SyncControlEdits.submit(c, done, refresh = on) {
            store.update { it.put("syncEnabled", on) }
            if (!on) {
                stop()
                context.stopService(Intent(context, SyncService::class.java))
            }
            changed()
        }
    }

    fun isPaired(config: JSONObject): Boolean = SyncPeers.ids(config).isNotEmpty()

    fun deviceName(c: Context): String =
        SyncDeviceNames.name(c) ?: cleanSyncDeviceName(android.os.Build.MODEL.orEmpty()).ifBlank { "Android device" }

    fun address(): String? = app?.let { SyncTransport.address(it) }

    /** Starts the sync service, which keeps the listeners alive, unless sync is switched off. */
    fun start(c: Context) {
        init(c)
        if (!enabled(c)) return
        stopped = false
        ContextCompat.startForegroundService(c, Intent(c.applicationContext, SyncService::class.java))
    }

    @Volatile private var connections: SyncConnections? = null

    /** Runs the local server on [PORT]: each accepted peer connection is served by [handle]. */
    @Synchronized
    fun serve() {
        val c = appContext()
        if (!enabled(c) || serving?.isClosed() == false) return
        stopped = false
        val listener = SyncTransport.listenAll(c, PORT)
        val pool = SyncConnections()
        serving = listener
        connections = pool
        Thread({
            try {
                while (!listener.isClosed()) {
                    val socket = try { listener.accept() } catch (e: SocketTimeoutException) { continue }
                    pool.accept(socket, ::handle)
                }
            } catch (e: IOException) {
                SyncDiagnostics.event("server.listener_closed", error = e)
            } finally {
                pool.close()
            }
        }, "sync-server").apply { isDaemon = true }.start()
        changed()
    }

    /**
     * Serves one connection: the wire authenticates it with a paired key (then a hello names the
     * pair, and control or run requests follow) or with an unpair credential (one unpair message).
     */
    fun handle(socket: Socket) {
        val c = appContext()
        val cfg = store.read()
        val paired = SyncPeers.views(cfg).filter { it.has("pairedHost") && !SyncUnpair.blocked(it) }
        val unpair = SyncUnpair.candidates(cfg)
        val keys = paired.map { SyncStore.decode(it.getJSONObject("peer").getString("key")) } + unpair.map { it.auth }
        if (keys.isEmpty()) return socket.close()
        SyncWire(socket, keys.take(SyncWireFormat.MAX_CANDIDATES), true).use { wire ->
            // With more than one candidate key, the first frame tells which one the peer holds.
            val first = wire.receive()
            val index = wire.authenticatedIndex
            if (index >= paired.size) {
                val request = JSONObject(String(first))
                var reply = JSONObject()
                store.update { reply = SyncUnpair.receive(it, unpair[index - paired.size], request, System.currentTimeMillis(), isTransferring) }
                wire.send(reply.toString().toByteArray())
                changed()
                SyncPairing.notifyChanged()
                return
            }
            val view = paired[index]
            val peer = view.getJSONObject("peer")
            val peerId = peer.getString("id")
            val key = peer.getString("key")
            wire.bindPeer(peerId)
            val message = JSONObject(String(first))
            val hello = SyncTransferHello.read(message::optString, message::optBoolean)
            hello.requireIdentity(peerId, peer.optString("deviceId"))
            SyncFolderCloud.learn(peerId, key, message.optInt("folderCloudVersion"), hello.deviceId)
            SyncTransport.learn(peerId, key, message.optJSONObject("endpoints"), SyncTransport.remoteBluetooth(socket),
                message.optString("platform").takeIf { message.has("platform") }, null,
                message.optBoolean("workProfile").takeIf { message.has("workProfile") }, message.optBoolean("devApp").takeIf { message.has("devApp") })
            val welcome = JSONObject(mapOf(
                "ok" to true, "deviceId" to SyncPush.deviceId(c), "platform" to "android", "devApp" to false,
                "folderCloudVersion" to 1, "secureFolder" to SyncProfileIdentity.secureFolder(),
                "workProfile" to SyncProfileIdentity.workProfile(c), "toolSync" to 1,
                "keepAlive" to hello.keepAlive, "persistentControl" to hello.controlOnly,
            )).put("endpoints", SyncTransport.endpoints(c)).put("folders", SyncFolders.exported(store.readPeerUi(peerId)))
            wire.send(welcome.toString().toByteArray())
            if (hello.keepAlive) wire.enableKeepAlive()
            SyncPairing.observedPeer(peerId)
            SyncReceiverSession.run(
                persistentControl = hello.controlOnly,
                active = { !stopped },
                receive = { JSONObject(String(wire.receive())) },
                operation = { it.optString("op") },
                respond = { control(c, peerId, it) },
                rejected = { _, error -> mapOf("ok" to false, "error" to (error.message ?: error.javaClass.simpleName)) },
                send = { wire.send(JSONObject(it).toString().toByteArray()) },
            )
        }
    }

    /** Answers a peer's control message: folder offers, replies and Cloud changes, or a run request. */
    private fun control(c: Context, peerId: String, request: JSONObject): Map<String, Any?> {
        // A view-only session ("jg:view:1") reads the folders granted to this peer.
        if (request.optString("op") in RemoteFolderView.run { setOf(roots, list, read, download, thumbnail) }) {
            return AndroidFolderViewing.reply(store.readPeer(peerId), request).put("ok", true).let { r -> r.keys().asSequence().associateWith(r::get) }
        }
        require(request.optString("op") == "ping") { "Unsupported Sync command" }
        request.optJSONArray(SyncFolderControl.runFoldersKey)?.let { rows ->
            val ids = SyncFolderControl.runIds((0 until rows.length()).map(rows::get))
            SyncRunQueue.start(c, peerId, ids)
            return mapOf("ok" to true)
        }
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
        stopped = true
        serving?.let { runCatching { it.close() } }
        serving = null
        connections?.let { runCatching { it.close() } }
        connections = null
        if (clear) {
            quickTap?.second?.let { runCatching(it) }
            SyncRunQueue.cancelPeer(null)
            if (SyncActivity.current.active && !SyncActivity.current.quickShare) SyncActivity.end("Sync stopped")
        }
        changed()
    }

    /** Throws once sync has been stopped, so long operations end at their next step. */
    fun guard() {
        if (stopped) throw IllegalStateException("Sync stopped")
    }

    fun onPeerWait() {
        guard()
        SyncActivity.current.takeIf { it.active && !it.quickShare }
            ?.let { SyncActivity.update(it.copy(detail = "Waiting for paired device"), throttle = true) }
    }

    fun folderRunning(peerId: String, folderId: String): Boolean {
        val key = SyncRunEligibility.Key(peerId, folderId)
        return activeRun?.third == key || key in SyncRunQueue.inFlight()
    }

    /** Run id and folder path of the folder being synced now. */
    fun activeTransferContext(): Pair<Long, String>? = activeRun?.let { it.first to it.second }

    /** The running folder when its path is one of [folders]. */
    fun activeEditTarget(folders: Set<String>): SyncRunEligibility.Key? =
        activeRun?.takeIf { it.second in folders }?.third

    internal fun running(id: Long, path: String, key: SyncRunEligibility.Key?) {
        activeRun = key?.let { Triple(id, path, it) }
        changed()
    }

    /** Marks a Quick Share or tap transfer as running; stopping sync cancels it through [cancel]. */
    fun claimQuickTap(id: String, cancel: () -> Unit) {
        quickTap = id to cancel
    }

    fun releaseQuickTap() {
        quickTap = null
    }

    private fun changed() {
        changes.postValue(if (app != null) store.revision() else 0L)
    }

    fun configure(c: Context, change: (JSONObject) -> Unit) {
        init(c)
        store.update(change)
        changed()
    }

    fun configurePeer(c: Context, peerId: String, change: (JSONObject) -> Unit) {
        init(c)
        store.updatePeer(peerId, change)
        changed()
    }

    fun configureFolder(c: Context, peerId: String, folderId: String, change: (JSONObject) -> Unit) {
        check(!folderRunning(peerId, folderId)) { "Stop this folder's sync before changing it" }
        configurePeer(c, peerId, change)
    }

    fun acceptFolderMapping(c: Context, peerId: String, change: (JSONObject) -> Unit) = configurePeer(c, peerId, change)

    /** Saves a new folder pair and offers it to the paired device. */
    fun saveNewFolder(c: Context, peerId: String, draft: SyncFolders.Folder) {
        configurePeer(c, peerId) { SyncFolderDrafts.save(it, draft) }
        SyncPairing.deliverFolderOffer(c, peerId, draft.id)
    }

    fun setFolderEnabled(c: Context, peerId: String, folderId: String, enabled: Boolean) =
        configurePeer(c, peerId) { cfg ->
            SyncFolders.write(cfg, SyncFolders.list(cfg).map { if (it.id == folderId) it.copy(enabled = enabled) else it })
        }

    fun setFolderTrust(c: Context, peerId: String?, folderId: String, trusted: Boolean) =
        configureFolder(c, requireNotNull(peerId) { "Device is no longer paired" }, folderId) { cfg ->
            SyncFolders.write(cfg, SyncFolders.list(cfg).map { if (it.id == folderId) it.copy(trustedCloud = trusted) else it })
        }

    fun setPeerEnabled(c: Context, peerId: String, enabled: Boolean, done: (String?) -> Unit) {
        init(c)
        SyncControlEdits.submit(c, done) {
            store.updatePeer(peerId) { SyncPeerControl.set(it, enabled) }
            if (!enabled) SyncRunQueue.cancelPeer(peerId)
            changed()
        }
    }

    fun selectPeer(c: Context, peerId: String) = configure(c) { SyncPeers.select(it, peerId) }

    fun reorderDevices(c: Context, ids: List<String>) = configure(c) { SyncPeers.reorder(it, ids) }

    fun reorderFolders(c: Context, peerId: String, ids: List<String>) = configurePeer(c, peerId) { cfg ->
        val rows = SyncFolders.list(cfg).associateBy { it.id }
        SyncSavedOrder.requireSameEntries(rows.keys.toList(), ids, "Folder")
        SyncFolders.reorder(cfg, ids.map(rows::getValue))
        cfg.put("folderOrderRevision", cfg.optLong("folderOrderRevision") + 1)
    }

    private val requests = Executors.newSingleThreadExecutor()

    /**
     * Asks the device that owns these received folders to run them now: directly over a control
     * session on a local route, else queued through the sync server. [done] gets the error, if any.
     */
    fun requestRemoteRun(c: Context, peerId: String, targets: List<SyncRunRequest.Folder>, done: (String?) -> Unit) {
        init(c)
        val context = c.applicationContext
        requests.execute {
            val error = runCatching {
                guard()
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
                            JSONObject(String(session.wire.receive())).optBoolean("ok")
                        }
                    },
                    enqueue = { view, batch -> SyncPush.enqueueRunRequests(context, view, listOf(batch)) },
                )
            }.exceptionOrNull()
            main.post { done(error?.let { it.message ?: "The run request failed" }) }
        }
    }

    @Volatile private var previewed: SyncRunEligibility.Key? = null

    /**
     * Reads the folder pair [mappingId] of [peerId] for a run: [done] gets, on the main thread, the
     * local files the run starts from, or the error. The next [run] runs this folder.
     */
    fun preview(c: Context, mappingId: String, peerId: String, done: (Map<String, SyncPlan.Entry>?, String?) -> Unit) {
        init(c)
        val context = c.applicationContext
        requests.execute {
            val result = runCatching {
                guard()
                val view = store.readPeer(peerId)
                check(SyncPeerControl.enabled(view)) { "Sync with this device is off" }
                check(mappingId in SyncRunnableFolders.ids(view, listOf(mappingId), SyncRunQueue.inFlight())) { "This folder can't run now" }
                val folder = SyncFolders.list(view).first { it.id == mappingId }
                SyncFolder(context, folder.path, ::guard, SyncOptionsJson.effective(view, folder)).use { it.manifest() }
            }
            result.onSuccess { previewed = SyncRunEligibility.Key(peerId, mappingId) }
            main.post { done(result.getOrNull(), result.exceptionOrNull()?.let { it.message ?: "Sync could not start" }) }
        }
    }

    /** Runs the folder of the last [preview]; [done] follows the run's end. */
    fun run(c: Context, done: () -> Unit) {
        val key = checkNotNull(previewed) { "Nothing to sync" }
        previewed = null
        SyncRunQueue.start(c, key.peerId, listOf(key.mappingId)) { done() }
    }

    /**
     * One folder of a queued run: reads its local files and connects to the paired device. The
     * folder transfer itself (the prepare/batch/offset/append/commit exchange that SyncDirectoryRun
     * and SyncBatchManifest are driven by) is not in this build, so the run then fails with that.
     */
    internal fun runFolder(c: Context, peerId: String, id: String) {
        val view = store.readPeer(peerId)
        check(SyncPeerControl.enabled(view)) { "Sync with this device is off" }
        val folder = checkNotNull(SyncFolders.list(view).firstOrNull { it.id == id }) { "This folder is no longer synced" }
        val runId = System.currentTimeMillis()
        running(runId, folder.path, SyncRunEligibility.Key(peerId, id))
        try {
            SyncActivity.update(SyncActivity.State(active = true, detail = "Preparing ${folder.name}", folderId = id, peerId = peerId))
            val local = SyncFolder(c, folder.path, ::guard, SyncOptionsJson.effective(view, folder)).use { it.manifest() }
            SyncTransport.openPeer(c, view.getJSONObject("peer")).use { guard() }
            throw IllegalStateException("${local.size} files of ${folder.name} wait: folder transfer is not in this build yet")
        } finally {
            running(runId, folder.path, null)
        }
    }

    /**
     * Quick Send to the paired device [peerId]: stages [payload] in a private folder and connects.
     * Sending the staged files needs the same missing folder transfer as [runFolder], so [done]
     * then gets that error on the main thread.
     */
    fun quickSend(c: Context, peerId: String, payload: QuickSend.Payload, done: (String?) -> Unit) {
        init(c)
        val context = c.applicationContext
        requests.execute {
            val error = runCatching {
                guard()
                val staged = QuickSend.stage(context, payload, ::guard)
                try {
                    SyncTransport.openPeer(context, store.readPeer(peerId).getJSONObject("peer")).use { guard() }
                    throw IllegalStateException("${staged.walk().count { it.isFile }} files wait: folder transfer is not in this build yet")
                } finally {
                    staged.deleteRecursively()
                }
            }.exceptionOrNull()
            main.post { done(error?.let { it.message ?: "Could not send" }) }
        }
    }

    /**
     * Takes the Cloud role here for the folder of the peer's incoming Cloud change [request]: the
     * peer's change is declined when [delete], and this device proposes itself as Cloud with the
     * reviewed [draft]. True once the proposal is saved; the next control session delivers it.
     */
    fun acceptCloudFolder(c: Context, request: JSONObject, peer: String, draft: SyncFolders.Folder, delete: Boolean): Boolean {
        init(c)
        val folderId = request.getString("folder")
        check(!folderRunning(peer, folderId)) { "Stop this folder's sync before changing Cloud" }
        store.updatePeer(peer) { cfg ->
            if (delete) SyncFolderCloud.decide(cfg, request.getString("id"), false, System.currentTimeMillis())
            SyncFolderCloud.propose(cfg, folderId, true, System.currentTimeMillis(), draft)
        }
        changed()
        SyncPairing.notifyChanged()
        return true
    }

    fun invitation(c: Context, scannerCloud: Boolean = false): String {
        init(c)
        return SyncPairing.create(c, scannerCloud)
    }

    fun importInvitation(c: Context, text: String, bluetoothHost: String? = null, confirmOnConnect: Boolean = false) {
        init(c)
        SyncPairing.request(c, text, bluetoothHost, confirmOnConnect)
    }
}
