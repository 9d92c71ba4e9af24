/*
 * Relays device pairing over a WebSocket on the sync service. created registers an invitation with
 * an HMAC proof on a single-thread executor. It then starts one daemon thread per invitation id.
 * That thread polls the stored pairInvite every 250 ms until it is marked copied, then opens a
 * listening Socket and passes it to SyncPairing.handle, and repeats until the invite is disabled,
 * expired or replaced. watch records the served invitation; stop clears it and closes open
 * sockets.
 */
package app.iso.gk.sync

import android.content.Context
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object SyncPairRelay {
    /**
     * until is epoch milliseconds; watching() is true only while the current time is below it, so
     * a Watch with until 0 never counts as watching.
     */
    private data class Watch(val id: String, val until: Long)
    @Volatile private var watch: Watch? = null
    /**
     * One thread runs registrations and copy notifications in the order they were submitted.
     */
    private val tasks: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * With redirects off, a 3xx reply is returned as is rather than followed; the 20-second ping
     * keeps idle relay sockets checked.
     */
    private val client = OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).followRedirects(false).build()
    /**
     * Holds ids that already have a serving thread; a failed add stops a second thread for the
     * same id.
     */
    private val listening = Collections.synchronizedSet(mutableSetOf<String>())
    private val sockets = Collections.synchronizedSet(mutableSetOf<Socket>())
    /**
     * Maps each invitation id to its current listening socket, so a newer invitation can close the
     * others.
     */
    private val invitationSockets = ConcurrentHashMap<String, Socket>()
    fun watching(): Boolean { val current = watch; return current != null && System.currentTimeMillis() < current.until }

    /**
     * HMAC-SHA256 of a fixed label, keyed with the invite's decoded key, so any holder of the same
     * invite key derives the same proof.
     */
    private fun proof(invite: JSONObject): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(SyncStore.decode(invite.getString("key")), "HmacSHA256"))
        return SyncStore.encode(mac.doFinal("obvoto-invitation-relay-v1".toByteArray()))
    }

    private fun register(c: Context, invite: JSONObject) {
        val id = invite.getString("id")
        SyncPush.api(c, "/invitations", JSONObject().put("id", id).put("proof", proof(invite)))
        if (invite.optBoolean("copied")) SyncPush.api(c, "/invitations/$id/copy", JSONObject())
    }

    /**
     * When requireRegistration is true, registration runs on the caller's thread and its failures
     * reach the caller; otherwise it runs on the executor and failures are only logged.
     */
    fun created(c: Context, invite: JSONObject, requireRegistration: Boolean = false) {
        if (requireRegistration) register(c, invite)
        tasks.execute {
            runCatching {
                val id = invite.getString("id")
                // Close sockets still open for any other invitation.
                invitationSockets.entries.filter { it.key != id }.forEach { it.value.close() }
                // A new id starts with until 0, so watching() stays false until the invite is
                // copied.
                if (watch?.id != id) watch = Watch(id, 0)
                if (!requireRegistration) register(c, invite)
                if (!listening.add(id)) return@execute
                Thread({
                    try {
                        serving@ while (true) {
                            // Wait until the invitation is copied; stop once it is disabled, expired or replaced.
                            while (true) {
                                // break@serving leaves both loops; the outer finally then frees
                                // the id and clears watch.
                                if (!DeviceSync.enabled(c) || System.currentTimeMillis() >= invite.getLong("expires")) break@serving
                                if (DeviceSync.config(c).optJSONObject("pairInvite")?.optString("id") != invite.getString("id")) break@serving
                                val pending = DeviceSync.config(c).optJSONObject("pairInvite")
                                if (pending != null && pending.optBoolean("copied")) {
                                    val pairId = invite.getString("id")
                                    // Watching lasts until the stored invite's expires value, or 0
                                    // if the field is missing.
                                    watch = Watch(pairId, DeviceSync.config(c).optJSONObject("pairInvite")?.optLong("expires") ?: 0L)
                                    break
                                }
                                Thread.sleep(250)
                            }
                            var socket: Socket? = null
                            try {
                                // The constructor blocks up to 15 seconds; a failure is logged,
                                // followed by a one-second pause, before the loop checks the
                                // invite again.
                                socket = Socket(c, invite, true)
                                sockets.add(socket)
                                invitationSockets[invite.getString("id")] = socket
                                // use closes the socket after handle returns; if the stored invite
                                // still shows copied, the next socket opens without polling delay.
                                socket.use { SyncPairing.handle(c, it) }
                            } catch (t: Throwable) { SyncDiagnostics.event("pair.server_wait", error = t); Thread.sleep(1000) } finally { socket?.let { sockets.remove(it); invitationSockets.remove(invite.getString("id"), it) } }
                        }
                    } finally { listening.remove(invite.getString("id")); if (watch?.id == invite.getString("id")) watch = null }
                }, "obvoto-server-pairing").apply { isDaemon = true; start() }
            }.onFailure { SyncDiagnostics.event("pair.server_registration_failed", error = it) }
        }
    }

    fun resume(c: Context) {
        val invite = DeviceSync.config(c).optJSONObject("pairInvite") ?: return
        // Only unexpired relay invites resume; optLong defaults to 0, so a missing copyUntil means
        // an uncopied invite is skipped.
        if (!invite.optBoolean("relay") || System.currentTimeMillis() >= invite.getLong("expires")) return
        if (!invite.optBoolean("copied") && System.currentTimeMillis() >= invite.optLong("copyUntil")) return
        created(c, invite)
    }

    fun copied(c: Context, id: String) { tasks.execute { runCatching { SyncPush.api(c, "/invitations/$id/copy", JSONObject()) }.onFailure { SyncDiagnostics.event("pair.copy_notify_failed", error = it) } } }

    fun connect(c: Context, invite: JSONObject): java.net.Socket =
        Socket(c, invite, false)

    /**
     * Registers and marks the invite copied on the calling thread, then opens a listening socket
     * with no polling thread or watch.
     */
    internal fun quickTapListen(c: Context, invite: JSONObject): java.net.Socket {
        SyncPush.api(c, "/invitations", JSONObject().put("id", invite.getString("id")).put("proof", proof(invite)))
        SyncPush.api(c, "/invitations/${invite.getString("id")}/copy", JSONObject())
        return Socket(c, invite, true)
    }

    internal fun quickTapRemove(c: Context, invite: JSONObject) {
        SyncPush.api(c, "/invitations/${invite.getString("id")}", method = "DELETE")
    }

    /**
     * Adapts an OkHttp WebSocket to SyncBufferedSocket: binary frames feed received, and the
     * constructor blocks until the socket opens or fails.
     */
    private class Socket(c: Context, invite: JSONObject, listen: Boolean) : SyncBufferedSocket() {
        /**
         * Every callback counts down, so the constructor wakes on open, failure or close.
         */
        private val opened = CountDownLatch(1)
        private var webSocket: WebSocket? = null
        init {
            val request = Request.Builder()
                .url("wss://${SyncPush.serviceHost}/sync/pair-relay/${invite.getString("id")}" +
                    "?side=${if (listen) "listen" else "connect"}")
                .header("Authorization", "Bearer ${SyncPush.accessToken(c)}")
                .header("X-Relay-Proof", proof(invite)).build()
            webSocket = client.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // If the socket was closed before opening finished, the new connection is
                    // closed at once.
                    if (isClosed) webSocket.close(1000, "Pairing exchange ended")
                    opened.countDown()
                }
                override fun onMessage(webSocket: WebSocket, bytes: ByteString) { received(bytes.toByteArray()) }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { close(); opened.countDown() }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, "Pairing exchange ended"); close(); opened.countDown() }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { close(); opened.countDown() }
            })
            // Fails on a 15-second timeout or when a failure or close callback ran first.
            if (!opened.await(15, TimeUnit.SECONDS) || isClosed) { close(); error("Pairing server connection unavailable") }
        }
        /**
         * send returns false once the socket is closing or its queue is full, and check then
         * throws.
         */
        override fun sendBytes(bytes: ByteArray) { check(webSocket?.send(bytes.toByteString()) == true) { "Pairing connection closed" } }
        /**
         * close returns false if already closing, and cancel then drops the connection.
         */
        override fun closeTransport() { if (webSocket?.close(1000, "Pairing exchange ended") == false) webSocket?.cancel() }
    }

    /**
     * The sockets set is copied under its lock before closing so iteration is not disturbed.
     */
    fun stop() { watch = null; invitationSockets.clear(); synchronized(sockets) { sockets.toList().forEach(Socket::close); sockets.clear() } }
}
