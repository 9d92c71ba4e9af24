/*
 * Runs the device's Internet Sync client against a sync server. It authorizes the device,
 * registers each paired peer under a pair ID derived from the shared pair key, and holds open a
 * long-lived event stream whose messages trigger draining of the server's request inbox. Outgoing
 * work (manual run requests, folder offers and acceptances) is sealed with AES-GCM under a
 * pair-derived key and posted to /requests. Incoming rows are decrypted, checked, and then either
 * applied as folder control or admitted as an Internet run under a lease that is renewed and
 * finally settled on the server. The listening flag and the generation counter are shared by every
 * worker: start and stop each bump generation, and each loop or callback compares the value it
 * captured so stale work exits. Blocking network calls run on the io pool, while callbacks and
 * timers go through the main-looper handler.
 */
package app.iso.gk.sync

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.iso.gk.R
import app.iso.gk.ui.MainActivity
import app.iso.gk.utils.AppNotifications
import app.iso.gk.utils.DuplicateScanCompletion
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds process-wide state, so every caller shares one listener loop, one registration cache and
 * one active run lease.
 */
object SyncPush {
    /**
     * Computed once when the object is first used, and used only when no server override property
     * is set.
     */
    internal val serviceHost = SyncServiceEndpoint.host(false)
    // The setting obvoto.sync.server (a system property) points the requests at another origin,
    // such as the stand-in server on this machine; without it the host stays as written.
    private val BASE get() = (System.getProperty("obvoto.sync.server")?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: "https://$serviceHost") + "/sync"
    /**
     * A cached pool starts threads on demand. The listener loop keeps one thread busy for as long
     * as it runs, while drains, flushes and hints take others.
     */
    private val io = Executors.newCachedThreadPool()
    /**
     * Posts user callbacks, debounced hints and delayed refresh or renewal timers onto the main
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * True from start until stop or an access pause. A second start is ignored while it is set.
     */
    @Volatile private var listening = false
    /**
     * Bumped by each start and each stop. Workers capture the value and quit once it differs, so a
     * loop from an earlier start cannot keep running after a restart.
     */
    @Volatile private var generation = 0
    /**
     * Kept so that stop, running on another thread, can disconnect the stream and unblock a read
     * waiting for the next event line.
     */
    @Volatile private var stream: HttpURLConnection? = null
    /**
     * True only while the /events response returned 200 and its lines are being read.
     */
    @Volatile var connected: Boolean = false
        private set

    /**
     * Maps a request row id to the elapsedRealtime before which drain will not admit that row
     * again. Expired entries are purged at the start of each drain.
     */
    private val retryAfter = ConcurrentHashMap<String, Long>()
    /**
     * Lets only one drain run at a time. Overlapping calls return at once instead of waiting.
     */
    private val draining = AtomicBoolean(false)
    /**
     * Row ids that already got a first look for a notification. A repeat add returns false, so
     * later drains do not re-notify.
     */
    private val notified = Collections.synchronizedSet(mutableSetOf<String>())
    /**
     * Uses the monotonic clock for its retry timing. Every allow, denied and recovered call in api
     * is made under its monitor.
     */
    private val accessRetry = SyncPairAccessRetry { SystemClock.elapsedRealtime() }
    private const val FOLDER_CONTROL = "folder-control-v1"
    /**
     * Five minutes, or 300,000 ms, measured from the sender's created timestamp, is the oldest a
     * folder-control payload may be and still be accepted.
     */
    private const val FOLDER_CONTROL_MAX_AGE = 5L * 60L * 1000L
    /**
     * An elapsedRealtime deadline. Until it passes, a non-forced start does nothing. It is set
     * five minutes ahead on AccessRequired and reset to zero by authorize.
     */
    @Volatile private var accessRetryAt = 0L
    private val registrations = linkedMapOf<Pair<String, String>, Long>()
    /**
     * Holds the per-pair backoff for server DELETE cleanup in flushRevocations.
     */
    private val revocationRetry = SyncRevocationRetry()
    /**
     * Keeps flushRevocations single-flight. A call made while a flush runs returns, and the
     * pending pairs stay in the store for the next flush.
     */
    private val flushingRevocations = AtomicBoolean(false)
    /**
     * Set by start so that controlHint, a plain Runnable, has a context. Until start has run once,
     * the hint does nothing.
     */
    private var pushContext: Application? = null
    /**
     * Re-registers pairs and then posts /pairs/{id}/changed for every peer view. The generation is
     * read when the hint runs, and both the io task and each per-peer post skip once stop or a
     * restart changes it. A failure for one peer is swallowed and does not stop the others.
     */
    private val controlHint = Runnable {
        val context = pushContext ?: return@Runnable
        if (!listening) return@Runnable
        val active = generation
        io.execute {
            if (!listening || generation != active || !authorized(context)) {
                return@execute
            }
            registerPairs(context)
            SyncPeers.views(DeviceSync.config(context)).forEach { peer ->
                if (listening && generation == active) runCatching {
                    api(context, "/pairs/${pairId(peer)}/changed", JSONObject())
                }
            }
        }
    }

    /**
     * Debounces the hint. Removing the pending runnable before posting again means a burst of
     * changes within 1.5 s yields one run, 1.5 s after the last change.
     */
    internal fun controlChanged() {
        main.removeCallbacks(controlHint)
        main.postDelayed(controlHint, 1500)
    }

    /**
     * A distinct type, so the listener loop can tell missing authorization apart from network
     * errors and pause for five minutes instead of reconnecting.
     */
    private class AccessRequired(message: String) : IllegalStateException(message)
    /**
     * Thrown by request only for a 403 on a path that accessRetry maps to a pair route, so that
     * api can try re-registration.
     */
    private class PairAccessDenied : IllegalStateException("Verified pair access is required for Internet Sync")

    /**
     * Fast path: a non-blank pushDeviceId in the UI snapshot is returned. Otherwise the ID is read
     * again inside store.update, so an ID stored between the two reads is kept. A blank one is
     * replaced by a random UUID, which is persisted and returned on later calls.
     */
    fun deviceId(c: Context): String {
        DeviceSync.init(c)
        DeviceSync.store.readUi().optString("pushDeviceId").takeIf { it.isNotBlank() }?.let {
            return diagnosticIdentity(c, it)
        }
        var value = ""
        DeviceSync.store.update {
            value = it.optString("pushDeviceId").ifBlank {
                val file = File(c.noBackupFilesDir, "sync-push-test.json")
                if (hasInstrumentationGrant() && file.isFile) {
                    JSONObject(file.readText()).getString("deviceId")
                } else {
                    UUID.randomUUID().toString()
                }
            }
            it.put("pushDeviceId", value)
        }
        return diagnosticIdentity(c, value)
    }

    private fun diagnosticIdentity(c: Context, id: String): String = id

    private fun hasInstrumentationGrant() = false

    /**
     * Calls on pair routes (found by accessRetry from the path and body pairId) go through a gate
     * keyed by the current token. If allow refuses, the call fails before any network I/O. On
     * PairAccessDenied, when denied agrees, the matching paired peer is force-registered and the
     * request is sent once more. A success is reported through recovered. Any other path goes
     * straight to request.
     */
    internal fun api(
        c: Context,
        path: String,
        body: JSONObject? = null,
        authenticate: Boolean = true,
        method: String? = null
    ): JSONObject {
        // Unauthenticated calls, such as /devices, skip the gate even when a route matches.
        accessRetry.route(path, body?.optString("pairId"))?.takeIf { authenticate }?.let { route ->
            val token = DeviceSync.config(c).optString("pushToken")
            val allowed = synchronized(accessRetry) { accessRetry.allow(route, token) }
            if (!allowed) throw IllegalStateException("Pair authorization retry pending")
            return try {
                request(c, path, body, authenticate, method)
            } catch (e: PairAccessDenied) {
                val denied = synchronized(accessRetry) { accessRetry.denied(route, token) }
                if (!denied) throw e
                // Re-register the pair once and retry when the server no longer knows it.
                val peer = SyncPeers.views(DeviceSync.config(c)).firstOrNull {
                    it.has("pairedHost") && !SyncUnpair.blocked(it) && pairId(it) == route.pair
                } ?: throw e
                registerPair(c, peer, force = true)
                request(c, path, body, authenticate, method).also {
                    synchronized(accessRetry) { accessRetry.recovered(route, token) }
                }
            }
        }
        return request(c, path, body, authenticate, method)
    }

    private fun request(
        c: Context,
        path: String,
        body: JSONObject?,
        authorization: Boolean,
        method: String?
    ): JSONObject {
        // BASE is evaluated on each call, so a change to the override property applies to the next
        // request.
        val conn = URL("$BASE$path").openConnection() as HttpURLConnection
        try {
            // Redirects are not followed, so any 3xx lands in the non-2xx error handling below.
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 10_000
            conn.readTimeout = 30_000
            // Sets the explicit method first. A non-null body then forces POST, so the method only
            // takes effect for calls without a body, such as DELETE.
            method?.let { conn.requestMethod = it }
            if (authorization) {
                conn.setRequestProperty(
                    "Authorization",
                    "Bearer ${DeviceSync.config(c).optString("pushToken")}"
                )
            }
            // Only requests with a body send Content-Type and write output. Calls without a body
            // and without a method stay GET.
            if (body != null) {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                conn.outputStream.use {
                    it.write(body.toString().toByteArray())
                }
            }
            // Reading the status sends the request and blocks until the headers arrive or the
            // timeouts fire.
            val code = conn.responseCode
            // Every non-2xx status is logged before any of the throws below, including the
            // device-limit case.
            if (code !in 200..299) SyncDiagnostics.event(
                "push.http_rejected",
                SyncHttpDiagnostics.fields(path, code, conn.requestMethod)
            )
            // Checked before the generic mapping, so a 409 on /devices gets the plan-limit message
            // rather than the paired-devices one.
            if (code == 409 && path == "/devices") {
                throw IllegalStateException("Your Sync plan has reached its device limit.")
            }
            if (code !in 200..299) {
                val request = conn.requestMethod
                // Error details are only parsed from bodies of at most 4096 bytes.
                val detail = runCatching {
                    // Reads into a 4097-byte buffer so that an oversize body can be detected. A
                    // 5000-byte body fills all 4097 bytes, so offset ends at 4097 and detail is
                    // null, while a 300-byte body is parsed. A missing error stream or invalid
                    // JSON also gives null.
                    conn.errorStream?.use { input ->
                        val buffer = ByteArray(4097)
                        var offset = 0
                        // Loops because a single read may return fewer bytes than asked for before
                        // the stream ends.
                        while (offset < buffer.size) {
                            val read = input.read(buffer, offset, buffer.size - offset)
                            if (read <= 0) break
                            offset += read
                        }
                        if (offset > 4096) null
                        else JSONObject(String(buffer, 0, offset)).optString("detail")
                    }
                }.getOrNull()
                // SyncCleanupDenied decides from the path, method, status and server detail. Its
                // own exception type lets flushRevocations record the denial instead of backing
                // off.
                if (SyncCleanupDenied.matches(path, request, code, detail)) {
                    throw SyncCleanupDenied()
                }
                // Only a 403 on a pair route becomes PairAccessDenied. A 403 elsewhere falls
                // through to the sign-in message.
                if (code == 403 && accessRetry.route(path, body?.optString("pairId")) != null) {
                    throw PairAccessDenied()
                }
            }
            if (code !in 200..299) {
                // Maps statuses to user-facing text. For example, a 502 gives "Sync request
                // service unavailable (502)".
                val detail = when (code) {
                    401, 403 -> "Sign in to a verified obvoTo account to use Internet Sync"
                    409 -> "Open obvoTo on both paired devices first"
                    else -> "Sync request service unavailable ($code)"
                }
                throw IllegalStateException(detail)
            }
            // String(bytes) uses the platform default charset, which is UTF-8 on Android.
            val bytes = conn.inputStream.use(SyncResponseReader::read)
            return JSONObject(String(bytes))
        } finally {
            // Runs on success and on every throw above, so no connection stays open.
            conn.disconnect()
        }
    }

    fun authorizePurchase(c: Context, purchaseToken: String) = authorize(c, purchaseToken, "", "")

    fun authorizeLinkedAccount(c: Context, token: String) = authorize(c, "", "", token)

    /**
     * Creates a 32-byte random device secret once and reuses it after that. It then posts /devices
     * without a bearer token and stores the returned access token, its expiry in epoch seconds and
     * whether a linked-account token was used. Clearing the access pause lets the following start
     * run even after an AccessRequired.
     */
    private fun authorize(c: Context, purchaseToken: String, testGrant: String, linked: String) {
        var secret = ""
        DeviceSync.store.update {
            secret = it.optString("pushDeviceSecret").ifBlank {
                val bytes = ByteArray(32)
                java.security.SecureRandom().nextBytes(bytes)
                SyncStore.encode(bytes)
            }
            it.put("pushDeviceSecret", secret)
        }
        // authenticate = false both skips the pair gate in api and leaves out the Authorization
        // header in request.
        val result = api(
            c, "/devices", JSONObject()
                .put("deviceId", deviceId(c))
                .put("deviceSecret", secret)
                .put("name", "obvoTo device")
                .put("purchaseToken", purchaseToken)
                .put("testGrant", testGrant)
                .put("linkedAccountToken", linked),
            authenticate = false
        )
        DeviceSync.store.update {
            it.put("pushToken", result.getString("accessToken"))
            it.put("pushExpires", result.getLong("expiresAt"))
            it.put("pushLinkedAccount", linked.isNotBlank())
        }
        accessRetryAt = 0L
        start(c)
    }

    /**
     * optBoolean defaults to true, so a token stored without the pushLinkedAccount flag is treated
     * as linked and cleared. Tokens flagged false are kept. Stopping first keeps the listener from
     * using the token while it is being removed.
     */
    internal fun clearLinkedAuthorization(c: Context) {
        val config = DeviceSync.config(c)
        if (!config.optBoolean("pushLinkedAccount", true) || !config.has("pushToken")) return
        stop()
        DeviceSync.store.update {
            it.remove("pushToken")
            it.remove("pushExpires")
            it.remove("pushLinkedAccount")
        }
    }

    /**
     * Throws AccessRequired when the device is not authorized, before any registration traffic is
     * sent.
     */
    internal fun prepare(c: Context) {
        ensureAccess(c)
        registerPairs(c)
    }

    internal fun accessToken(c: Context): String {
        ensureAccess(c)
        return DeviceSync.config(c).getString("pushToken")
    }

    /**
     * pushExpires is in epoch seconds, and a 30 s margin is kept. With expiry 1000 and now 970.4
     * s, the integer seconds are 970, and 970 + 30 = 1000 is not less than 1000, so the result is
     * false. A missing value reads as 0, which also gives false.
     */
    fun authorized(c: Context): Boolean {
        val s = DeviceSync.settings(c)
        return s.optLong("pushExpires") > (System.currentTimeMillis() / 1000) + 30
    }

    /**
     * When not authorized, it authorizes from a testGrant file if hasInstrumentationGrant allows
     * it. Otherwise it throws AccessRequired, which start turns into a five-minute pause.
     */
    private fun ensureAccess(c: Context) {
        if (authorized(c)) return
        if (hasInstrumentationGrant()) {
            val file = File(c.noBackupFilesDir, "sync-push-test.json")
            if (file.isFile) {
                val grant = JSONObject(file.readText()).getString("testGrant")
                authorize(c, "", grant, "")
                return
            }
        }
        throw AccessRequired("Sign in to your obvoTo account to use Internet Sync.")
    }

    /**
     * HMAC-SHA256 keyed by the pair's shared key over a label-specific context, always giving 32
     * bytes. Different labels give unrelated values: "pair" for the pair ID, "server-proof",
     * "payload" for the AES-256 key, and "folder-control:…" for dedup.
     */
    private fun derive(cfg: JSONObject, label: String): ByteArray {
        val secret = SyncStore.decode(cfg.getJSONObject("peer").getString("key"))
        return Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(secret, "HmacSHA256"))
            doFinal(SyncPushWire.derivationContext(label))
        }
    }

    /**
     * Hex-encodes the 32 bytes as 64 lowercase characters. Formatting a negative Byte with %02x
     * yields its unsigned form, for example -1 becomes "ff".
     */
    internal fun pairId(cfg: JSONObject) = derive(cfg, "pair").joinToString("") {
        "%02x".format(it)
    }

    /**
     * The peer's known local role wins. When it is unknown, the device counts as cloud if any of
     * its folders was not received from the peer.
     */
    private fun cloud(cfg: JSONObject) =
        SyncPeers.localCloud(cfg) ?: SyncFolders.list(cfg).any { !it.received }

    /**
     * Registers every paired, unblocked peer. One peer's failure is logged and the loop moves on,
     * while cancellation is rethrown. It shares the object monitor with registerPair, so the
     * registrations map is never touched concurrently.
     */
    @Synchronized
    private fun registerPairs(c: Context) {
        SyncPeers.views(DeviceSync.config(c))
            .filter { it.has("pairedHost") && !SyncUnpair.blocked(it) }
            .forEach { cfg ->
                try {
                    registerPair(c, cfg, force = false)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SyncDiagnostics.event(
                        "push.pair_registration_failed",
                        mapOf("peer" to SyncDiagnostics.ref(SyncPeers.selected(cfg))), e
                    )
                }
            }
    }

    /**
     * The role is part of the key, so a role change registers again. Expired entries are pruned
     * first. For example, a pair registered at 100,000 expires at 160,000: a call at 150,000 is
     * skipped, and one at 160,000 posts again. The cache entry is written only after api returns,
     * so a failed post is retried on the next call.
     */
    @Synchronized
    private fun registerPair(c: Context, cfg: JSONObject, force: Boolean) {
        val key = pairId(cfg) to if (cloud(cfg)) "cloud" else "receiver"
        val now = SystemClock.elapsedRealtime()
        registrations.entries.removeAll { it.value <= now }
        if (!force && key in registrations) return
        api(c, "/pairs", JSONObject()
            .put("pairId", key.first)
            .put("role", key.second)
            .put("proof", SyncStore.encode(derive(cfg, "server-proof"))))
        registrations[key] = now + 60_000L
    }

    /**
     * Initializing without an IV lets the provider pick a fresh one, which is prepended to the
     * ciphertext and tag. The AAD binds the request id and pair ID, so a payload moved to another
     * id or pair fails authentication on decrypt.
     */
    fun encrypt(cfg: JSONObject, id: String, data: JSONObject): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(derive(cfg, "payload"), "AES")
        )
        cipher.updateAAD(SyncPushWire.associatedData(id, pairId(cfg)))
        return SyncStore.encode(
            cipher.iv + cipher.doFinal(data.toString().toByteArray())
        )
    }

    /**
     * readSealed splits the nonce from the ciphertext, and the tag length is 128 bits. A wrong
     * key, id, pair ID or altered data makes doFinal throw, which drain catches to skip the row.
     */
    fun decrypt(cfg: JSONObject, id: String, value: String): JSONObject {
        val sealed = SyncPushWire.readSealed(SyncStore.decode(value))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(derive(cfg, "payload"), "AES"),
            javax.crypto.spec.GCMParameterSpec(128, sealed.nonce)
        )
        cipher.updateAAD(SyncPushWire.associatedData(id, pairId(cfg)))
        return JSONObject(String(cipher.doFinal(sealed.ciphertext)))
    }

    /**
     * The pair ID is persisted under unpairServerCleanup before any network call. That way a
     * DELETE that fails or never runs is retried by a later flush.
     */
    internal fun removeCanonicalPair(c: Context, id: String) {
        DeviceSync.store.update {
            (it.optJSONObject("unpairServerCleanup")
                ?: JSONObject().also { value -> it.put("unpairServerCleanup", value) })
                .put(id, true)
        }
        flushRevocations(c)
    }

    /**
     * On one io thread, it recovers any cleanup receipts and then works through every pending pair
     * ID. A pair is skipped if this device's denial is already recorded or if its backoff is not
     * yet due. A successful DELETE clears the pair from both store maps. A SyncCleanupDenied is
     * recorded with the wall time and stops retries for that pair. Any other error schedules a
     * backoff.
     */
    internal fun flushRevocations(c: Context) {
        if (!flushingRevocations.compareAndSet(false, true)) return
        io.execute {
            try {
                if (SyncUnpair.cleanupReceipts(DeviceSync.config(c)).isNotEmpty()) {
                    DeviceSync.store.update(SyncUnpair::recoverServerCleanup)
                }
                // Read again after the possible receipt recovery, so the pending set reflects that
                // update.
                val config = DeviceSync.config(c)
                val device = deviceId(c)
                val pairs = config.optJSONObject("unpairServerCleanup")?.keys()?.asSequence()
                    ?.toSet() ?: emptySet()
                // Drops backoff state for pairs that are no longer pending, so the retry tracker
                // follows the stored set.
                revocationRetry.retain(pairs)
                pairs.forEach { pair ->
                    if (
                        SyncCleanupDenied.blocked(config, pair, device) ||
                        !revocationRetry.due(pair, SystemClock.elapsedRealtime())
                    ) return@forEach
                    runCatching {
                        api(c, "/pairs/$pair", method = "DELETE")
                        DeviceSync.store.update { stored ->
                            stored.optJSONObject("unpairServerCleanup")?.remove(pair)
                            stored.optJSONObject("unpairServerCleanupDenied")?.remove(pair)
                        }
                    }.onSuccess { revocationRetry.complete(pair) }
                        .onFailure { error ->
                            if (error is SyncCleanupDenied) {
                                DeviceSync.store.update { stored ->
                                    SyncCleanupDenied.record(
                                        stored,
                                        pair,
                                        device,
                                        System.currentTimeMillis()
                                    )
                                }
                                revocationRetry.complete(pair)
                                SyncDiagnostics.event(
                                    "push.cleanup_not_authorized",
                                    mapOf("pair" to SyncDiagnostics.ref(pair), "reason" to "not_member")
                                )
                            } else {
                                revocationRetry.failed(pair, SystemClock.elapsedRealtime())
                                SyncDiagnostics.event(
                                    "push.cleanup_deferred",
                                    mapOf("pair" to SyncDiagnostics.ref(pair)), error
                                )
                            }
                        }
                }
            } finally {
                // Reset in finally, so an exception such as a failing deviceId cannot block every
                // later flush.
                flushingRevocations.set(false)
            }
        }
    }

    /**
     * A one-shot DELETE on the io pool. Any error is discarded and nothing is recorded for a
     * retry, unlike removeCanonicalPair.
     */
    internal fun removePair(c: Context, cfg: JSONObject) {
        io.execute {
            runCatching {
                api(c, "/pairs/${pairId(cfg)}", method = "DELETE")
            }
        }
    }

    /**
     * Carries the (peer, folder) keys whose manual request is still being sent. postValue allows
     * updates from any thread.
     */
    val pendingRequests = MutableLiveData<Set<SyncRunEligibility.Key>>(emptySet())
    /**
     * Guarded by its own monitor. publishPending posts a snapshot copy so observers never see it
     * change.
     */
    private val requestsInProgress = linkedSetOf<SyncRunEligibility.Key>()

    private fun publishPending() {
        pendingRequests.postValue(synchronized(requestsInProgress) { requestsInProgress.toSet() })
    }

    /**
     * Reserves every key up front and refuses the whole call if any key is already reserved.
     * Exactly one path then calls finish: requestRemoteRun receives it, a direct local start posts
     * success, or the queue path or any failure posts through the runCatching result. A null error
     * message becomes "Sync request could not be sent".
     */
    fun request(
        c: Context,
        peer: String,
        folderIds: List<String>,
        done: (String?) -> Unit
    ) {
        val keys = folderIds.map { SyncRunEligibility.Key(peer, it) }
        synchronized(requestsInProgress) {
            // Checking and adding under one lock keeps two overlapping requests for the same
            // folder from both passing. The refusal is still posted to the main thread, like every
            // other result.
            if (keys.any { it in requestsInProgress }) {
                main.post { done("Sync request is already connecting") }
                return
            }
            requestsInProgress += keys
        }
        publishPending()
        val finish: (String?) -> Unit = { error ->
            synchronized(requestsInProgress) { requestsInProgress -= keys.toSet() }
            publishPending()
            done(error)
        }
        SyncDiagnostics.event(
            "manual.request_started",
            mapOf("peer" to SyncDiagnostics.ref(peer), "folders" to keys.size)
        )
        io.execute {
            runCatching {
                DeviceSync.init(c.applicationContext)
                val config = DeviceSync.store.readPeerUi(peer)
                val folders = SyncFolders.list(config).associateBy { it.id }
                // Active runs are the queue's in-flight keys plus the folder of the current
                // SyncActivity, if it has one. For example, queue {A:f1} and current run A:f2 give
                // {A:f1, A:f2}.
                val active = SyncRunQueue.inFlight().toMutableSet().apply {
                    val current = SyncActivity.current
                    if (current.active && current.folderId.isNotBlank()) {
                        add(SyncRunEligibility.Key(current.peerId, current.folderId))
                    }
                }
                if (SyncRunEligibility.alreadyRunning(peer, folderIds, active)) {
                    error("This folder sync is already running. Its progress is shown below.")
                }
                val eligibleIds = SyncRunnableFolders.ids(config, folderIds, active, true)
                SyncDiagnostics.event(
                    "manual.mapping_eligibility",
                    mapOf(
                        "peer" to SyncDiagnostics.ref(peer),
                        "requested" to folderIds.size,
                        "eligible" to eligibleIds.size,
                        "roleKnown" to (SyncPeers.localCloud(config) != null),
                        "received" to folders.values.count { it.received },
                        "enabled" to folders.values.count { it.enabled }
                    )
                )
                // When no requested folder can run, the message from SyncRunnableFolders becomes
                // the reported error.
                if (eligibleIds.isEmpty()) {
                    error(SyncRunnableFolders.unavailableMessage(config, folderIds))
                }
                val transferPeer = config.getJSONObject("peer")
                // Routes are looked up for the eligible folders only. getValue throws for an id
                // missing from the peer's folder list, and that throw ends the request with an
                // error.
                val routes = eligibleIds.map {
                    SyncTransport.folderRoute(c.applicationContext, transferPeer, folders.getValue(it))
                }
                val batches = SyncRunRequest.batches(
                    folders.values.map(SyncFolders.Folder::runRequestTarget),
                    eligibleIds
                )
                // A single batch with a local route runs directly instead of through the request queue.
                batches.singleOrNull()?.takeIf { SyncConnectionRoute.localRequestRoute(routes) != null }?.let { batch ->
                    if (batch.remoteCloud) {
                        val targets = batch.localIds.map { folders.getValue(it).runRequestTarget() }
                        DeviceSync.requestRemoteRun(
                            c.applicationContext,
                            peer,
                            targets,
                            finish
                        )
                    } else {
                        SyncRunQueue.start(c.applicationContext, peer, batch.localIds)
                        main.post { finish(null) }
                    }
                    return@execute
                }
                // Every other case, including several batches or no local route, goes through the
                // server request queue.
                enqueueRunRequests(c.applicationContext, config, batches)
            }.exceptionOrNull().let { error ->
                main.post { finish(error?.let { it.message ?: "Sync request could not be sent" }) }
            }
        }
    }

    /**
     * Needs authorization, and registers pairs before posting so the server knows the pair. Each
     * batch gets a fresh UUID, which is both the request id and the encryption AAD. The ids are
     * returned in batch order. A throw on a later batch leaves earlier batches posted and skips
     * the restart below.
     */
    internal fun enqueueRunRequests(
        c: Context,
        cfg: JSONObject,
        batches: List<SyncRunRequest.Batch>
    ): List<String> {
        ensureAccess(c)
        registerPairs(c)
        val requestIds = batches.map { batch ->
            val id = UUID.randomUUID().toString()
            val request = SyncPushWire.queuedRun(
                batch,
                id,
                System.currentTimeMillis(),
                { deviceId(c) },
                { cfg.getJSONObject("peer").getString("deviceId") },
                { pairId(cfg) },
                { payload -> encrypt(cfg, id, JSONObject(payload)) },
                { label ->
                    derive(cfg, label).joinToString("") { "%02x".format(it) }
                }
            )
            api(c, "/requests", JSONObject(request)).getString("id")
        }
        // On success it restarts sync, refreshes pairing and drains on the main thread when sync
        // is enabled, and ignores any error there.
        main.post {
            if (DeviceSync.enabled(c)) runCatching {
                DeviceSync.start(c)
                SyncPairing.refresh(c, true)
                refresh(c)
            }
        }
        return requestIds
    }

    /**
     * Returns false without network I/O when unauthorized, disabled, or when the peer has push
     * turned off. An offer sends the matching pending offer without its sourcePath. An acceptance
     * sends the first reply plus only the id and name of its destination. Any failure is logged
     * and gives false.
     */
    internal fun queueFolderControl(
        c: Context,
        peerId: String,
        folderId: String,
        acceptance: Boolean
    ): Boolean {
        if (!authorized(c) || !DeviceSync.enabled(c)) return false
        return runCatching {
            val cfg = DeviceSync.store.readPeerUi(peerId)
            SyncUnpair.requireActive(cfg, peerId)
            // runCatching is inline, so this return leaves queueFolderControl with false rather
            // than only the lambda.
            if (!cfg.optBoolean("pushEnabled", true)) return false
            val to = cfg.getJSONObject("peer").getString("deviceId")
            val payload = JSONObject()
                .put("kind", FOLDER_CONTROL)
                .put("to", to)
                .put("from", deviceId(c))
            if (!acceptance) {
                val offers = SyncFolderRequests.offers(cfg, false)
                val offer = (0 until offers.length())
                    .map { offers.getJSONObject(it) }
                    .firstOrNull { it.optString("id") == folderId && it.optString("status") == "pending" }
                    ?: return false
                payload.put("offer", offer.apply { remove("sourcePath") })
            } else {
                val entry = SyncFolderRequests.acceptance(cfg, folderId) ?: return false
                val reply = entry.replies.getJSONObject(0)
                val destinationId = reply.getString("destination")
                val destination = entry.destinations.let { list ->
                    (0 until list.length()).map(list::getJSONObject)
                }.firstOrNull { it.optString("id") == destinationId } ?: return false
                payload.put("reply", reply)
                    .put("destination", JSONObject().put("id", destinationId).put("name", destination.optString("name")))
            }
            // The dedup value is derived from the payload text before created is added. Two sends
            // of the same offer or acceptance therefore share a dedup value, even though their
            // timestamps differ.
            val dedup = derive(cfg, "folder-control:$payload").joinToString("") {
                "%02x".format(it)
            }
            val id = UUID.randomUUID().toString()
            // put mutates the payload in place, so created is added only after dedup was computed
            // from it.
            val encrypted = encrypt(cfg, id, payload.put("created", System.currentTimeMillis()))
            // The cap is on the encoded ciphertext: 32 × 1024 = 32,768 characters.
            require(encrypted.length <= 32 * 1024) { "Folder request is too large for queued delivery" }
            // Registers pairs just before posting, so the pair ID in the request is known to the
            // server.
            registerPairs(c)
            api(
                c,
                "/requests",
                JSONObject()
                    .put("id", id)
                    .put("pairId", pairId(cfg))
                    .put("runner", to)
                    .put("payload", encrypted)
                    .put("dedup", dedup)
            )
            SyncDiagnostics.event(
                "folder.control_queued",
                mapOf("peer" to SyncDiagnostics.ref(peerId), "acceptance" to acceptance)
            )
            true
        }.onFailure {
            SyncDiagnostics.event(
                "folder.control_queue_failed",
                mapOf("peer" to SyncDiagnostics.ref(peerId)),
                it
            )
        }.getOrDefault(false)
    }

    /**
     * Only rows addressed to the cloud role are handled, and other rows are left without a state
     * update. A valid payload must be fresh, addressed to this device, sent from the paired device
     * and shaped as exactly one of an offer or an acceptance. Otherwise the row is marked failed.
     * Applied rows are marked complete.
     */
    private fun receiveFolderControl(
        c: Context,
        row: SyncInternetRunInboxRow,
        cfg: JSONObject,
        value: JSONObject
    ) {
        if (row.role != "cloud") return
        val peer = SyncPeers.selected(cfg)
        val sender = cfg.getJSONObject("peer").getString("deviceId")
        val elapsed = System.currentTimeMillis() - value.optLong("created")
        // Accepts clocks up to 60 s ahead of the sender's. For example, a payload created 6
        // minutes ago has elapsed 360,000 ms, which exceeds 300,000, so it fails.
        val fresh = elapsed in -60_000..FOLDER_CONTROL_MAX_AGE
        val offer = value.optJSONObject("offer")
        val reply = value.optJSONObject("reply")
        val destination = value.optJSONObject("destination")
        // An offer must carry no reply or destination, must name this pair, must still be pending,
        // must have no tool, and must have an id of 1 to 100 characters.
        val offered = offer != null && reply == null && destination == null &&
                offer.optString("pair") == peer && offer.optString("status") == "pending" &&
                offer.optString("tool").isBlank() && offer.optString("id").length in 1..100
        val destinationId = destination?.optString("id") ?: ""
        val acceptance = offer == null && reply != null && destination != null &&
                reply.optString("pair") == peer && reply.optString("status") == "accepted" &&
                destinationId.length in 1..100 &&
                reply.optString("destination") == destinationId
        if (!fresh || value.optString("to") != deviceId(c) || value.optString("from") != sender ||
            (!offered && !acceptance)) {
            state(c, row.id, "failed")
            return
        }
        // Throws when the peer has been unpaired in the meantime. drain catches it, and the row is
        // left without a state update.
        SyncUnpair.requireActive(DeviceSync.store.readPeerUi(peer), peer)
        if (offered) {
            val request = checkNotNull(offer)
            val tree = request.getString("id")
            val received = SyncFolderRequests.receive(c, JSONArray().put(request), peerId = peer, queued = true)
                .optJSONObject(0)
            // When the offer is accepted at once at the same revision, the acceptance is sent back
            // without waiting for a user action.
            if (received?.optString("status") == "accepted" &&
                received.optString("revision") == request.optString("revision")) {
                SyncPairing.deliverFolderAcceptance(c, peer, tree)
            }
        } else {
            SyncFolderRequests.replies(
                c,
                JSONArray().put(reply),
                JSONArray().put(destination),
                peer,
                true
            )
        }
        state(c, row.id, "complete")
        SyncDiagnostics.event(
            "folder.control_received",
            mapOf("peer" to SyncDiagnostics.ref(peer), "acceptance" to acceptance)
        )
    }

    /**
     * Does nothing when already listening, disabled, unauthorized, turned off, or inside the
     * access pause, which only force bypasses. Each pass ensures access, registers pairs and
     * drains before opening /events, so rows queued while offline are handled without waiting for
     * an event. Stream lines then drive presence hints or drains until the stream ends, after
     * which the loop reconnects following a delay.
     */
    fun start(c: Context, force: Boolean = false) {
        if (listening || !DeviceSync.enabled(c) || !authorized(c) ||
            !DeviceSync.settings(c).optBoolean("pushEnabled", true) ||
            (!force && SystemClock.elapsedRealtime() < accessRetryAt)) return
        // Set before the worker starts, so a second start during startup returns at once.
        listening = true
        val active = ++generation
        val app = c.applicationContext
        pushContext = app as Application
        io.execute {
            var delayMillis = SyncRetry.delay(app)
            while (listening && generation == active) {
                try {
                    ensureAccess(app)
                    registerPairs(app)
                    drain(app)
                    stream = (URL("$BASE/events").openConnection() as HttpURLConnection).apply {
                        instanceFollowRedirects = false
                        connectTimeout = 10_000
                        // With no line for 65 s, the read throws a timeout. That is caught below,
                        // and the loop reconnects after the delay.
                        readTimeout = 65_000
                        setRequestProperty(
                            "Authorization",
                            "Bearer ${DeviceSync.config(app).optString("pushToken")}"
                        )
                    }
                    val events = stream!!
                    try {
                        if (events.responseCode != 200) {
                            SyncDiagnostics.event(
                                "push.http_rejected",
                                SyncHttpDiagnostics.fields("/events", events.responseCode, "GET")
                            )
                            error("Push stream unavailable")
                        }
                        // Only reached after a 200 response. A rejected stream throws before this,
                        // so connected stays false.
                        connected = true
                        BufferedReader(InputStreamReader(events.inputStream, Charsets.UTF_8), 8192).use { input ->
                            val lines = SyncResponseReader.EventLines(input)
                            while (listening && generation == active) {
                                // A null line means the server closed the stream. The loop breaks,
                                // the finally block cleans up, and the outer loop reconnects.
                                val line = lines.readLine() ?: break
                                // Each line is parsed on its own, so a malformed event is skipped
                                // without dropping the stream.
                                runCatching {
                                    val event = JSONObject(line)
                                    if (event.optString("event") == "presence-snapshot") {
                                        val devices = event.getJSONArray("devices")
                                        for (index in 0 until devices.length())
                                            presence(app, devices.getJSONObject(index))
                                    } else if (event.optString("event") == "message") {
                                        val body = runCatching {
                                            JSONObject(event.optString("message"))
                                        }.getOrNull()
                                        // A message whose body does not parse gives a null type,
                                        // which is not in the set, so it triggers a drain.
                                        if (body?.optString("type") in setOf("presence", "control"))
                                            presence(app, checkNotNull(body))
                                        else drain(app)
                                    }
                                }
                            }
                        }
                    } finally {
                        connected = false
                        events.disconnect()
                        // Clears the field only if it still holds this connection, leaving any
                        // newer one alone.
                        if (stream === events) stream = null
                    }
                    delayMillis = SyncRetry.delay(app)
                } catch (e: Throwable) {
                    if (e is AccessRequired) {
                        accessRetryAt = SystemClock.elapsedRealtime() + 5 * 60_000L
                        SyncDiagnostics.event(
                            "push.access_required",
                            mapOf("dev" to false, "retryAfterMs" to 5 * 60_000),
                            e
                        )
                        // A newer start may already own the flags. Only the generation that hit
                        // AccessRequired clears them.
                        if (generation == active) {
                            listening = false
                            connected = false
                        }
                        return@execute
                    }
                    // After stop, the disconnect-induced exception is expected, so it is not
                    // logged.
                    if (listening) {
                        SyncDiagnostics.event(
                            "push.reconnect_wait",
                            mapOf("delayMs" to delayMillis),
                            e
                        )
                    }
                    delayMillis = SyncRetry.delay(app)
                }
                // The loop re-checks after sleeping. A stop during the wait ends the loop before
                // it reconnects.
                if (listening && generation == active) {
                    try {
                        Thread.sleep(delayMillis)
                    } catch (_: InterruptedException) {
                    }
                }
            }
        }
    }

    /**
     * Finds the peer view whose device id matches the event. Unknown devices are ignored. A
     * "control" type is passed to the pairing hint as a flag.
     */
    private fun presence(c: Context, event: JSONObject) {
        val deviceId = event.optString("deviceId")
        val peer = SyncPeers.views(DeviceSync.config(c)).firstOrNull {
            it.optJSONObject("peer")?.optString("deviceId") == deviceId
        } ?: return
        val pair = SyncPeers.selected(peer)
        SyncDiagnostics.event(
            "connection.server_presence",
            mapOf("peer" to SyncDiagnostics.ref(pair), "online" to event.optBoolean("online"))
        )
        SyncPairing.presenceHint(c, pair, event.optString("type") == "control")
    }

    /**
     * Bumping generation makes the listener loop, pending hints, drains and run acknowledgements
     * see they are stale. Disconnecting the stream unblocks a read waiting for the next event
     * line.
     */
    fun stop() {
        main.removeCallbacks(controlHint)
        SyncPairRelay.stop()
        listening = false
        connected = false
        generation++
        stream?.disconnect()
        stream = null
    }

    /**
     * Reports a request row's lifecycle status to the server: failed, complete, running, or a
     * settlement status.
     */
    private fun state(c: Context, id: String, status: String) {
        api(c, "/requests/$id/state", JSONObject().put("status", status))
    }

    /**
     * Works only while the listener runs and access holds. The drain runs on the io pool, and its
     * errors are swallowed.
     */
    fun refresh(c: Context) {
        if (!listening || !authorized(c)) return
        io.execute { runCatching { drain(c) } }
    }

    /**
     * Skipped when background work is restricted, sync is disabled or another drain is running. It
     * handles unpair mail and direct P2P receipts, then fetches /requests. Rows that cannot be
     * parsed, matched to a peer, or decrypted are skipped. Folder-control rows are applied, and
     * run rows may post a notification. Among eligible cloud rows, the first one admitted starts a
     * run and ends the drain, so at most one run starts per drain.
     */
    private fun drain(c: Context) {
        if (SyncService.backgroundRestricted || !DeviceSync.enabled(c) ||
            !draining.compareAndSet(false, true)
        ) return
        // Captured so that startRequest can refuse a run if the listener was stopped or restarted
        // during this drain.
        val active = generation
        try {
            runCatching { SyncUnpair.receiveMail(c) }
                .onFailure { SyncDiagnostics.event("unpair.inbox_deferred", error = it) }
            SyncP2P.receive(c)
            val now = SystemClock.elapsedRealtime()
            retryAfter.entries.removeIf { it.value <= now }
            // A failure here propagates. start's loop then reconnects after a delay, and refresh
            // swallows it. The finally block still releases the draining flag.
            val requests = api(c, "/requests").getJSONArray("requests")
            val peers = SyncPeers.views(DeviceSync.config(c))
            for (index in 0 until requests.length()) {
                val item = requests.optJSONObject(index) ?: continue
                val row = SyncInternetRunInboxRow.read { item.opt(it) as? String } ?: continue
                val peer = row.pairedPeer(
                    peers,
                    ::pairId
                ) ?: continue
                if (SyncUnpair.blocked(peer)) continue
                val received = System.currentTimeMillis()
                val payload = runCatching { decrypt(peer, row.id, row.payload) }.getOrNull()
                    ?: continue
                if (payload.optString("kind") == FOLDER_CONTROL) {
                    runCatching { receiveFolderControl(c, row, peer, payload) }
                        .onFailure { SyncDiagnostics.event("folder.control_receive_failed", error = it) }
                    continue
                }
                val request = SyncInternetRunRequest.readOrSkip(received) {
                    val folders = payload.getJSONArray("folders")
                    // A folder list that is empty or has more than 1000 entries makes the reader
                    // lambda throw. A null result from readOrSkip skips the row.
                    require(folders.length() in 1..1000)
                    mapOf(
                        "folders" to List(folders.length()) { folders.get(it) },
                        "created" to payload.opt("created")
                    )
                } ?: continue
                val peerId = SyncPeers.selected(peer)
                // add runs first, so a row gets one chance. If it is not recent, or a transfer is
                // running when first seen, it is not notified later either.
                if (notified.add(row.id) && request.recentlyRequested(received) &&
                    !DeviceSync.isTransferring()) {
                    val peerName = peer.getJSONObject("peer").optString("name", "Paired device")
                    notify(c, row.id, peerName)
                }
                val state = SyncPeerControl.enabled(peer)
                // Admission needs the cloud role, control enabled for the peer, no active lease,
                // no transfer or queued run, and an elapsed retry deadline.
                if (row.role == "cloud" && state && activeRequest == null &&
                    !DeviceSync.isTransferring() && !SyncRunQueue.active &&
                    (retryAfter[row.id] ?: 0L) <= SystemClock.elapsedRealtime()
                ) {
                    request.admission(
                        pairId(peer),
                        internetPolicies(c, peer, request.folders)
                    )?.let {
                        // The lease is set before starting, so a later drain sees activeRequest
                        // and does not admit a second run.
                        val lease = SyncRequestLease(row.id)
                        activeRequest = lease
                        startRequest(c, peerId, it, lease, active)
                        return
                    }
                }
            }
        } finally {
            draining.set(false)
        }
    }

    /**
     * Keeps only runnable folders that belong to this device (not received from the peer) and maps
     * each id to its transfer policy. Received folders get no policy.
     */
    private fun internetPolicies(
        c: Context,
        settings: JSONObject,
        ids: List<String>
    ) = SyncRunnableFolders.ids(settings, ids).toSet().let { runnable ->
        SyncFolders.list(settings)
            .filter { !it.received && it.id in runnable }
    }.associate { it.id to it.transferPolicy(c, settings) }

    /**
     * The single lease for an admitted Internet run. It is cleared by finishRequest once the run
     * settles.
     */
    @Volatile private var activeRequest: SyncRequestLease? = null

    /**
     * Starts the run through the queue with two callbacks. The acknowledgement, under the lease
     * monitor, re-checks the lease and generation, re-reads the peer, revalidates the admission,
     * marks the row running on the server and begins renewals. Completion moves to the io pool to
     * settle. If the start itself throws, the lease is settled as a failure.
     */
    private fun startRequest(
        c: Context,
        peerId: String,
        admitted: SyncInternetRunRequest.Admission,
        request: SyncRequestLease,
        active: Int
    ) {
        runCatching {
            if (!listening || generation != active) error("Sync stopped")
            SyncRunQueue.startInternet(
                c,
                peerId,
                admitted.folders,
                {
                    synchronized(request) {
                        if (!request.isOpen || !listening || generation != active) {
                            error("Sync stopped")
                        }
                        // DeviceSync.guard runs before the server hears "running", so a guard
                        // failure leaves the row unacknowledged.
                        DeviceSync.guard()
                        val current = DeviceSync.store.readPeerUi(peerId)
                        admitted.revalidate(
                            pairId(current),
                            internetPolicies(c, current, admitted.folders)
                        )
                        state(c, request.id, "running")
                        request.acknowledge()
                        SyncDiagnostics.event(
                            "push.run_acknowledged",
                            mapOf(
                                "request" to SyncDiagnostics.ref(request.id),
                                "peer" to SyncDiagnostics.ref(peerId),
                                "folders" to admitted.folders.size
                            )
                        )
                    }
                    renewRequest(c, request)
                },
                { outcome ->
                    io.execute { finishRequest(c, request, outcome) }
                },
                admitted
            )
        }.onFailure { error ->
            SyncDiagnostics.event("push.run_failed", error = error)
            io.execute {
                finishRequest(
                    c,
                    request,
                    SyncRunQueue.Outcome(false, error.message.orEmpty())
                )
            }
        }
    }

    /**
     * A null settlement returns without posting a refresh. Otherwise a local retry waits
     * SyncRetry.delay plus 0 to 999 ms derived from the id's hash. For example, a delay of 5000
     * with hashCode -123456 gives 2147360192 % 1000 = 192, so the wait is 5192 ms. The server
     * status is then posted, and the lease is released.
     */
    private fun finishRequest(
        c: Context,
        request: SyncRequestLease,
        outcome: SyncRunQueue.Outcome
    ) {
        val delay = synchronized(request) {
            val settlement = request.finish(
                outcome.success,
                outcome.stopped,
                outcome.detail
            ) ?: return
            // Local retries are spread over up to a second per request.
            val wait = if (settlement.retryLocally) {
                SyncRetry.delay(c) +
                    (request.id.hashCode().toLong() and 0x7fffffff) % 1000
            } else {
                0L
            }
            // Read by drain's admission check, so the same row is not picked up again before the
            // wait ends.
            if (wait > 0) retryAfter[request.id] = SystemClock.elapsedRealtime() + wait
            else retryAfter.remove(request.id)
            settlement.serverStatus?.let {
                val result = runCatching { state(c, request.id, it) }
                if (result.isSuccess) {
                    SyncDiagnostics.event(
                        "push.run_settled",
                        mapOf("request" to SyncDiagnostics.ref(request.id), "status" to it)
                    )
                }
                result.onFailure { error ->
                    SyncDiagnostics.event(
                        "push.run_settlement_failed",
                        mapOf("request" to SyncDiagnostics.ref(request.id), "status" to it),
                        error
                    )
                }
            }
            if (activeRequest == request) activeRequest = null
            wait
        }
        // The refresh is scheduled after the wait, or immediately when it is 0, so the next
        // eligible row can be admitted.
        main.postDelayed({ refresh(c) }, delay)
    }

    /**
     * Marks the row running again every 45 s while this lease is still active and acknowledged.
     * Once either condition fails, the chain stops rescheduling. A failed renewal is ignored and
     * the chain continues.
     */
    private fun renewRequest(c: Context, request: SyncRequestLease) {
        main.postDelayed({
            io.execute {
                synchronized(request) {
                    if (activeRequest !== request || !request.acknowledged) return@execute
                    runCatching { state(c, request.id, "running") }
                }
                renewRequest(c, request)
            }
        }, 45_000L)
    }

    /**
     * The row id's hash serves as both the PendingIntent request code and the notification id.
     * That gives each row its own intent and lets the later cancel hit the same notification.
     */
    private fun notify(c: Context, id: String, peer: String) {
        if (SyncPreferences.hidden(c)) return
        AppNotifications.register(c)
        val open = PendingIntent.getActivity(
            c, id.hashCode(),
            Intent(c, MainActivity::class.java)
                .putExtra("showDeviceSync", true)
                .putExtra("sync.page", "Sync"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The notification times out after 15 s and is also dismissed when tapped.
        val notification = NotificationCompat.Builder(c, "sync_folder_requests")
            .setSmallIcon(R.drawable.ic_move)
            .setContentTitle("Sync requested")
            .setContentText("$peer wants to sync. Open obvoTo to review.")
            .setContentIntent(open)
            .setAutoCancel(true)
            .setTimeoutAfter(15_000L)
            .build()
        runCatching { AppNotifications.post(c, id.hashCode(), notification) }
        // LiveData requires observeForever on the main thread. The observer cancels the
        // notification once a run that differs from the state at posting becomes active, and is
        // removed after 15 s either way.
        main.post {
            val armed = SyncActivity.current
            // Withdraws the prompt once a new sync run becomes active.
            val observer = object : Observer<SyncActivity.State> {
                override fun onChanged(value: SyncActivity.State) {
                    if (value.active && value != armed) {
                        NotificationManagerCompat.from(c).cancel(id.hashCode())
                        SyncActivity.state.removeObserver(this)
                    }
                }
            }
            SyncActivity.state.observeForever(observer)
            main.postDelayed({ SyncActivity.state.removeObserver(observer) }, 15_000L)
        }
        // Passes the peer name and queued-request text to DuplicateScanCompletion on the main
        // thread.
        main.post { DuplicateScanCompletion.syncRequested("$peer · queued sync request") }
    }
}
