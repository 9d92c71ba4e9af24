/*
 * Turns a WebRTC peer connection with one ordered data channel into a byte Socket, and negotiates
 * it either directly (NfcPeer) or through encrypted offer and answer records on the push service's
 * /signals endpoints. The dialer (open) posts a sealed offer and polls for a sealed answer. The
 * answerer (receive, answer) lists pending offers, reserves each one in a shared slot set, answers
 * it on a pool thread and passes the open channel to DeviceSync.handle. Both sides re-check
 * through livePair that the pairing is still active and unchanged between blocking steps. Each
 * Peer runs its native calls on its own single-thread executor, and its close deletes the signal
 * record through onClose.
 */
package app.iso.gk.sync

import android.content.Context
import android.os.SystemClock
import java.io.Closeable
import java.net.Inet6Address
import java.net.InetAddress
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URI
import java.nio.ByteBuffer
import java.util.Collections
import java.util.IdentityHashMap
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.IceCandidateErrorEvent
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

// WebRTC data-channel transport for NFC pairing and internet service mode. A Peer is a connected
// full-duplex byte channel. NFC pairing exchanges the offer and answer directly; service mode
// exchanges them through SyncPush.
object SyncP2P {
    private var factory: PeerConnectionFactory? = null
    @Volatile
    internal var relayOnlyTestPair: String? = null
    /**
     * Runs answer tasks and the signal DELETE requests queued by onClose, so neither blocks the
     * caller or a Peer's native thread.
     */
    private val io = Executors.newCachedThreadPool()
    /**
     * Offer ids that are being answered; every access is synchronized on this object, and an id
     * stays reserved until answer's finally releases it.
     */
    private val answering = SyncPushWire.SignalSlots()

    @Synchronized
    private fun factory(c: Context): PeerConnectionFactory {
        // PeerConnectionFactory.initialize runs only on this first call, before the factory is
        // built.
        factory?.let { return it }
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(c.applicationContext)
                .createInitializationOptions()
        )
        return PeerConnectionFactory.builder().createPeerConnectionFactory().also { factory = it }
    }

    // True only for an internet data-channel Peer.
    internal fun isInternetSocket(socket: Socket): Boolean = socket is Peer

    // Initiate from the pairing config: post a sealed offer to this pair's push slot, poll for the
    // sealed answer, and return once the data channel is open.
    fun open(c: Context, config: JSONObject): Socket {
        val id = SyncPeers.selected(config)
        val pairId = SyncPush.pairId(config)
        guardOpen(id, pairId)
        SyncPush.prepare(c)
        // Random signal id; it names the server record and is also passed to encrypt and decrypt,
        // so the answer only opens with the same id.
        val sid = UUID.randomUUID().toString()
        val peer = Peer(c, pairId)
        // Whether the connection succeeds or fails, closing the peer removes the server-side
        // signal record; errors from that request are dropped.
        peer.onClose = { io.execute { runCatching { SyncPush.api(c, "/signals/$sid", method = "DELETE") } } }
        try {
            guardOpen(id, pairId)
            val offer = peer.offer()
            guardOpen(id, pairId)
            SyncPush.api(c, "/signals", JSONObject()
                .put("id", sid)
                .put("pairId", pairId)
                .put("offer", SyncPush.encrypt(config, sid, JSONObject().put("sdp", offer))))
            // Deadline of 45 s; the loop compares the difference with zero instead of comparing
            // absolute times.
            val deadline = SystemClock.elapsedRealtime() + 45_000L
            var poll = 0
            while (SystemClock.elapsedRealtime() - deadline < 0L) {
                guardOpen(id, pairId)
                val r = SyncPush.api(c, "/signals/$sid")
                val answer = if (r.isNull("answer")) null
                    else SyncPush.decrypt(config, sid, r.getString("answer")).getString("sdp")
                if (answer != null) {
                    guardOpen(id, pairId)
                    peer.accept(answer)
                    peer.awaitOpen()
                    guardOpen(id, pairId)
                    return peer
                }
                val remaining = deadline - SystemClock.elapsedRealtime()
                // Back-off between polls: 400, 400, 800 and 1,600 ms, then 4,000 ms. For example,
                // the fifth and later waits are 4 s each, but each sleep is cut to whatever
                // remains before the deadline.
                val delay = when (++poll) { 1, 2 -> 400L; 3 -> 800L; 4 -> 1_600L; else -> 4_000L }
                if (remaining > 0) Thread.sleep(minOf(delay, remaining))
            }
            throw IllegalStateException("Waiting for the other device. Open obvoTo on the other device to connect.")
        } catch (error: Throwable) {
            peer.close()
            throw error
        }
    }

    private fun guardOpen(id: String, pairId: String) = livePair(id, pairId)

    /**
     * Throws unless DeviceSync.guard passes, the connection is still active, still has pairedHost
     * and still maps to the same pairId; returns the current connection JSON so callers encrypt
     * with fresh keys.
     */
    private fun livePair(id: String, pairId: String): JSONObject {
        DeviceSync.guard()
        val c = DeviceSync.store.connection(id)
        SyncUnpair.requireActive(c, id)
        check(c.has("pairedHost") && SyncPush.pairId(c) == pairId) { "The device pairing changed" }
        return c
    }

    // Background accept path: answer each pending offer that belongs to an active pairing, then
    // hand the opened data channel to the normal two-way sync handler.
    fun receive(c: Context) {
        // Lists pending offers; an empty list returns before any configuration is read.
        val signals = SyncPush.api(c, "/signals").getJSONArray("signals")
        if (signals.length() == 0) return
        // Only paired connections that SyncUnpair does not block can answer offers.
        val connections = SyncPeers.views(DeviceSync.config(c))
            .filter { it.has("pairedHost") && !SyncUnpair.blocked(it) }
        for (index in 0 until signals.length()) {
            val signal = signals.optJSONObject(index) ?: continue
            // Entries that are not objects, or that readSignalOffer cannot parse from their string
            // fields, are skipped.
            val offer = SyncPushWire.readSignalOffer { signal.opt(it) as? String } ?: continue
            val connection = connections.firstOrNull { SyncPush.pairId(it) == offer.pairId } ?: continue
            val id = SyncPeers.selected(connection)
            // reserve returns false while the same offer is still being answered, so overlapping
            // receive calls answer it only once.
            if (!synchronized(answering) { answering.reserve(offer.id) }) continue
            // Answering blocks for several seconds, so it runs on the pool and receive returns at
            // once.
            io.execute { answer(c, id, offer) }
        }
    }

    /**
     * Runs on the io pool. Errors are only logged, and the finally block always closes the peer
     * and then frees the offer's slot, even if close throws.
     */
    private fun answer(c: Context, id: String, offer: SyncPushWire.SignalOffer) {
        var peer: Peer? = null
        try {
            val pair = livePair(id, offer.pairId)
            livePair(id, offer.pairId)
            // Decrypts with offer.id as the context, matching the dialer's encrypt call with its
            // signal id.
            val remote = SyncPush.decrypt(pair, offer.id, offer.sealedOffer).getString("sdp")
            livePair(id, offer.pairId)
            peer = Peer(c, offer.pairId)
            peer.onClose = {
                io.execute { runCatching { SyncPush.api(c, "/signals/${offer.id}", method = "DELETE") } }
            }
            val local = peer.answer(remote)
            livePair(id, offer.pairId)
            // Posts the sealed answer that the dialer's polling loop is waiting for.
            SyncPush.api(c, "/signals/${offer.id}/answer",
                JSONObject().put("answer", SyncPush.encrypt(pair, offer.id, JSONObject().put("sdp", local))))
            // Wait for the dialer's data channel to open, then run the normal two-way sync on it.
            peer.awaitOpen()
            livePair(id, offer.pairId)
            // use closes the peer when the sync handler returns or throws; the finally block
            // closes it again.
            peer.use { socket -> DeviceSync.handle(socket) }
        } catch (error: Throwable) {
            SyncDiagnostics.event("p2p.accept_failed", error = error)
        } finally {
            try {
                peer?.close()
            } finally {
                synchronized(answering) { answering.release(offer.id) }
            }
        }
    }

    /**
     * Adapts one create or set call of WebRTC's callback API to a blocking wait. The latch counts
     * down on whichever callback arrives first; value stays null for set operations.
     */
    private class Description : SdpObserver {
        val ready = CountDownLatch(1)
        var value: SessionDescription? = null
        var failure: String? = null
        override fun onCreateSuccess(description: SessionDescription) { value = description; ready.countDown() }
        override fun onSetSuccess() { ready.countDown() }
        override fun onCreateFailure(error: String) { failure = error; ready.countDown() }
        override fun onSetFailure(error: String) { failure = error; ready.countDown() }
        fun await(): SessionDescription? {
            // Waits at most 15 s. A reported failure becomes a generic exception, and the native
            // error text is not passed on.
            if (!ready.await(15, TimeUnit.SECONDS)) throw IllegalStateException("Connection setup timed out")
            failure?.let { throw IllegalStateException("Connection description rejected") }
            return value
        }
    }

    /**
     * Peer without a pairId, so no TURN credentials are requested and no onClose is set. Callers
     * run offer or answer, then accept on the dialing side, then connected.
     */
    class NfcPeer(c: Context) : Closeable {
        private val peer = Peer(c)
        fun offer() = peer.offer()
        fun answer(offer: String) = peer.answer(offer)
        fun accept(answer: String) = peer.accept(answer)
        fun connected(): Socket {
            peer.awaitOpen()
            return peer
        }
        override fun close() = peer.close()
    }

    // A connected WebRTC data channel carried as a byte socket. Signalling is a separate step,
    // done over NFC or through SyncPush.
    internal class Peer(c: Context, pairId: String? = null) : SyncBufferedSocket() {
        // Every native WebRTC call is serialized through this executor, so a close() from another
        // thread cannot race a native call; disposal is queued after any pending native call.
        internal val native_ = Executors.newSingleThreadExecutor()
        /**
         * Random id attached to every diagnostic event of this peer, so its events can be grouped.
         */
        private val debugId = UUID.randomUUID().toString()

        private fun debug(state: String, values: Map<String, Any?> = emptyMap()) =
            SyncDiagnostics.event("connection.p2p_$state", mapOf(
                "p2p" to debugId,
                "socketRef" to SyncDiagnostics.ref(System.identityHashCode(this).toString())
            ) + values)

        /**
         * Blocks the caller until the block has run on native_. Calls queued after close fail with
         * SocketException, and execution errors are unwrapped to their original cause. Code that
         * already runs on native_ must not call it, because get would wait for the thread that is
         * running it.
         */
        private fun <T> nativeCall(block: () -> T): T {
            try {
                return native_.submit(Callable {
                    if (isClosed) throw SocketException("Peer connection closed")
                    block()
                }).get()
            } catch (error: RejectedExecutionException) {
                if (!isClosed) throw error
                // The executor was shut down by close(); report it as an ordinary IOException.
                throw SocketException("Peer connection closed").initCause(error) as SocketException
            } catch (error: ExecutionException) {
                throw error.cause ?: error
            }
        }

        /**
         * Fire-and-forget version for callbacks: skipped once closed, and a rejection after
         * shutdown is swallowed.
         */
        private fun nativeEvent(block: () -> Unit) {
            runCatching { native_.execute { if (!isClosed) block() } }
        }

        /**
         * Released when the channel opens or when the peer closes; awaitOpen tells the two apart
         * through isClosed.
         */
        private val opened = CountDownLatch(1)
        /**
         * Identity sets, so channels are compared by object identity. They are only touched on
         * native_ (attach, releaseChannel, teardown), so they need no locking.
         */
        private val ownedChannels = Collections.newSetFromMap(IdentityHashMap<DataChannel, Boolean>())
        /**
         * Channels already unregistered and disposed; adding here first keeps releaseChannel from
         * disposing a channel twice.
         */
        private val releasedChannels = Collections.newSetFromMap(IdentityHashMap<DataChannel, Boolean>())
        /**
         * The single active channel; set in attach, read by sendBytes and cleared by
         * closeTransport, all on native_.
         */
        private var channel: DataChannel? = null
        private lateinit var pc: PeerConnection
        /**
         * Runs once after native teardown, or after a teardown failure.
         */
        var onClose: (() -> Unit)? = null

        init {
            // Use every DNS-resolved STUN address; the host name itself remains a final fallback.
            val dns = runCatching { InetAddress.getAllByName("sync.relay.example")
                .mapNotNull { address -> address.hostAddress?.let {
                    // IPv6 literals need brackets in the URL; for example 2001:db8::1 becomes
                    // stun:[2001:db8::1]:3478. A DNS failure leaves only the host-name entry.
                    if (address is Inet6Address) "stun:[$it]:3478" else "stun:$it:3478"
                } } }.getOrDefault(emptyList())
            val stun = (dns + "stun:sync.relay.example:3478").distinct()
                .map { PeerConnection.IceServer.builder(it).createIceServer() }
            // A paired peer also asks for TURN relay credentials; without them only STUN is used.
            val turn = if (pairId != null) runCatching {
                // Any failure in this block (request, parsing, require or DNS) drops TURN
                // completely and logs only the exception class.
                val r = SyncPush.api(c, "/pairs/$pairId/turn")
                val urls = r.getJSONArray("urls").let { a -> (0 until a.length()).map { a.getString(it) } }
                    // Resolve each TURN host to a literal address; URLs carrying user info are rejected.
                    .map { raw ->
                        val parsed = URI("turn://" + raw.removePrefix("turn:"))
                        require(parsed.scheme == "turn" && parsed.userInfo == null && parsed.host != null)
                        val resolved = InetAddress.getByName(parsed.host)
                        val hostLiteral = if (resolved is Inet6Address) "[${resolved.hostAddress}]" else resolved.hostAddress
                        "turn:$hostLiteral:${parsed.port}?${parsed.rawQuery}"
                    }
                // One ICE server carries all TURN URLs, sharing one username and credential.
                PeerConnection.IceServer.builder(urls)
                    .setUsername(r.getString("username")).setPassword(r.getString("credential"))
                    .createIceServer()
            }.onFailure { debug("relay_unavailable", mapOf("kind" to it.javaClass.simpleName)) }.getOrNull() else null
            if (pairId != null) debug("relay_configuration", mapOf("usable" to (turn != null)))
            val config = PeerConnection.RTCConfiguration(stun + listOfNotNull(turn)).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                iceTransportsType = PeerConnection.IceTransportsType.ALL
                // Gather once and keep the first local description.
                continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
            }
            nativeCall {
                // Observer callbacks arrive on WebRTC's threads, so any work that touches peer
                // state is posted to native_.
                pc = factory(c).createPeerConnection(config, object : PeerConnection.Observer {
                override fun onDataChannel(dc: DataChannel) {
                    // The answering side receives the dialer's channel here; attaching it on
                    // native_ keeps channel bookkeeping single-threaded.
                    runCatching { native_.execute { attach(dc) } }
                }
                // Candidates are not trickled; they reach the other side inside the full local
                // description that localDescription returns.
                override fun onIceCandidate(candidate: IceCandidate) = Unit
                override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) =
                    debug("candidates_removed", mapOf("count" to candidates.size))
                override fun onIceCandidateError(error: IceCandidateErrorEvent) =
                    debug("candidate_error", mapOf("kind" to error.url.substringBefore(':'), "code" to error.errorCode))
                override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) =
                    debug("gathering", mapOf("state" to state.name))
                override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
                    debug("ice", mapOf("state" to state.name))
                    // A failed ICE check closes the socket, which also releases any thread blocked
                    // in awaitOpen.
                    if (state == PeerConnection.IceConnectionState.FAILED) close()
                }
                override fun onIceConnectionReceivingChange(receiving: Boolean) =
                    debug("receiving", mapOf("active" to receiving))
                override fun onSignalingChange(state: PeerConnection.SignalingState) =
                    debug("signaling", mapOf("state" to state.name))
                override fun onAddStream(stream: MediaStream) = Unit
                override fun onRemoveStream(stream: MediaStream) = Unit
                override fun onRenegotiationNeeded() = Unit
                override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) = Unit
            }) ?: error("Required value was null.")
            }
        }

        private fun releaseChannel(d: DataChannel) {
            // add returns false for a channel that was already released, so a second call does
            // nothing.
            if (releasedChannels.add(d)) {
                runCatching { d.unregisterObserver() }
                runCatching { d.dispose() }
            }
        }

        private fun attach(d: DataChannel) {
            // A channel seen before is ignored; a second channel, or one arriving after close, is
            // released at once.
            if (d in ownedChannels || d in releasedChannels) return
            if (isClosed || channel != null) {
                releaseChannel(d)
                return
            }
            ownedChannels.add(d)
            channel = d
            d.registerObserver(object : DataChannel.Observer {
                override fun onMessage(buffer: DataChannel.Buffer) {
                    // Copies the remaining bytes into a new array before handing them to the
                    // buffered socket's received.
                    val b = ByteArray(buffer.data.remaining()); buffer.data.get(b); received(b)
                }
                override fun onBufferedAmountChange(previous: Long) = Unit
                // State changes are handled on native_ so they cannot interleave with sends or
                // teardown.
                override fun onStateChange() = nativeEvent {
                    val state = d.state()
                    debug("channel", mapOf("state" to state.name))
                    // OPEN wakes awaitOpen and logs the selected route; CLOSED closes the whole
                    // socket.
                    when (state) { DataChannel.State.OPEN -> { opened.countDown(); stats() }; DataChannel.State.CLOSED -> close(); else -> Unit }
                }
            })
            // onStateChange reports only later transitions, so an already open channel counts here.
            if (d.state() == DataChannel.State.OPEN) opened.countDown()
        }

        fun offer(): String {
            nativeCall {
            // Only the dialer creates the channel; ordered delivery keeps the byte stream in
            // sequence.
            val dc = pc.createDataChannel("obvoto-sync-v1", DataChannel.Init().apply { ordered = true })
            attach(dc)
            }
            val d = Description(); nativeCall { pc.createOffer(d, MediaConstraints()) }
            // The creation callback supplies the offer; it is then set as the local description
            // before the text is returned.
            val offer = d.await() ?: error("Required value was null.")
            val set = Description(); nativeCall { pc.setLocalDescription(set, offer) }; set.await()
            // Returns the SDP with its gathered candidates rather than the bare offer, because
            // candidates are not sent separately.
            return localDescription()
        }

        /**
         * Order required by WebRTC: set the remote offer, create the answer, set it locally, then
         * wait for candidates.
         */
        fun answer(offer: String): String {
            val remote = Description(); nativeCall {
                pc.setRemoteDescription(remote, SessionDescription(SessionDescription.Type.OFFER, offer))
            }
            remote.await()
            val a = Description(); nativeCall { pc.createAnswer(a, MediaConstraints()) }
            val answer = a.await() ?: error("Required value was null.")
            val set = Description(); nativeCall { pc.setLocalDescription(set, answer) }; set.await()
            return localDescription()
        }

        private fun localDescription(): String {
            // Wait up to 12 seconds for a mapped (srflx or relay) candidate and complete gathering.
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(12)
            // Polls every 50 ms until a srflx or relay candidate is present and gathering is
            // complete. Once the peer is closed or the 12 s deadline passes, it uses the last SDP
            // it read.
            while (true) {
                val sdp = nativeCall { pc.localDescription.description }
                val mapped = sdp.lineSequence()
                    .any { it.startsWith("a=candidate:") && (it.contains(" typ srflx ") || it.contains(" typ relay ")) }
                if (!(mapped && nativeCall { pc.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE })) {
                    Thread.sleep(50)
                    if (!isClosed && System.nanoTime() < deadline) continue
                }
                val candidates = sdp.lineSequence().filter { it.startsWith("a=candidate:") }.toList()
                val mappedUdp = candidates.mapNotNull { it.split(' ').takeIf { p ->
                    p.size > 7 && p[2].equals("udp", true) && p[7] == "srflx"
                } }
                debug("description", mapOf(
                    "candidates" to candidates.size,
                    "mappedUdp4" to mappedUdp.count { !it[4].contains(':') },
                    "mappedUdp6" to mappedUdp.count { it[4].contains(':') }
                ))
                // A description without any ICE candidate can never connect.
                if (candidates.isEmpty()) throw IllegalStateException(
                    "No usable Sync route was found. Check the connection and try again.")
                return sdp
            }
        }
        /**
         * Dialer only: applies the peer's answer; the channel opens later through onStateChange.
         */
        fun accept(answer: String) {
            val d = Description(); nativeCall {
                pc.setRemoteDescription(d, SessionDescription(SessionDescription.Type.ANSWER, answer))
            }; d.await()
        }
        fun awaitOpen() {
            // Waits up to 30 s. A close also releases the latch, so the isClosed check turns that
            // case into the same error.
            if (!opened.await(30, TimeUnit.SECONDS) || isClosed) {
                throw IllegalStateException("Could not establish a Sync connection. Check that both devices are online.")
            }
        }

        /**
         * Called from the channel's OPEN event on native_; the report arrives later in an async
         * callback. It logs the selected candidate pair of each transport and whether either end
         * uses a relay.
         */
        private fun stats() {
            pc.getStats { report ->
                val selected = report.statsMap.values.filter { it.type == "transport" }
                    .mapNotNull { it.members["selectedCandidatePairId"] as? String }.toSet()
                report.statsMap.values.filter { it.type == "candidate-pair" && it.id in selected }.forEach { pair ->
                    val local = report.statsMap[pair.members["localCandidateId"] as? String]
                    // Candidate ids from the pair are looked up in the same report; a missing
                    // entry yields null fields in the event.
                    val remote = report.statsMap[pair.members["remoteCandidateId"] as? String]
                    val localType = local?.members?.get("candidateType")
                    val remoteType = remote?.members?.get("candidateType")
                    SyncDiagnostics.event("p2p.connected", mapOf(
                        "socketRef" to SyncDiagnostics.ref(System.identityHashCode(this).toString()),
                        "localType" to localType,
                        "remoteType" to remoteType,
                        "protocol" to local?.members?.get("protocol"),
                        "serverMediaRelay" to (localType == "relay" || remoteType == "relay")
                    ))
                }
            }
        }

        override fun sendBytes(bytes: ByteArray) {
            // A write keeps retrying for up to 30 s while the channel stays backed up.
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
            while (true) {
                // Nothing is queued while more than 1 MiB is still buffered on the channel.
                val accepted = nativeCall {
                    val current = channel ?: throw SocketException("Peer channel unavailable")
                    if (current.state() != DataChannel.State.OPEN) throw SocketException("Peer channel closed")
                    // Over the 1,048,576-byte limit the write is not queued and the loop waits 5
                    // ms; otherwise the whole array is sent as one binary message.
                    if (current.bufferedAmount() > 1_048_576) false else {
                        if (!current.send(DataChannel.Buffer(ByteBuffer.wrap(bytes), true))) {
                            throw SocketException("Peer channel closed")
                        }
                        true
                    }
                }
                if (accepted) return
                // A close during the wait ends the write with an error instead of waiting out the
                // deadline.
                if (isClosed) throw SocketException("Peer channel closed")
                if (System.nanoTime() >= deadline) throw SocketTimeoutException("Peer write timed out")
                Thread.sleep(5)
            }
        }

        override fun closeTransport() {
            // Logs the close with the debug fields SyncConnectionDebug supplies.
            debug("close", SyncConnectionDebug.fields())
            // Wakes any thread in awaitOpen so it fails at once instead of waiting 30 s.
            opened.countDown()
            // Tear down on the native thread, after any in-flight native call has finished.
            native_.execute {
                // Clearing channel first makes any later sendBytes fail with "Peer channel
                // unavailable".
                val current = channel
                channel = null
                try {
                    // Give queued messages up to two seconds to drain.
                    runCatching {
                        // This drain blocks native_ for up to 2 s, so calls queued behind it wait
                        // for it to finish.
                        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2)
                        while (current != null && current.state() == DataChannel.State.OPEN &&
                                current.bufferedAmount() > 0 && System.nanoTime() < deadline) {
                            Thread.sleep(5)
                        }
                    }
                    // Close now; dispose on a later native task so it runs after any queued call.
                    runCatching { pc.close() }
                    // Queued as a separate task so disposal follows pc.close and any task queued
                    // while the channel drained.
                    native_.execute {
                        try {
                            // Release every channel this peer attached.
                            ownedChannels.forEach(::releaseChannel)
                            runCatching { pc.dispose() }
                        } finally {
                            // After shutdown, later nativeCall attempts are rejected and reported
                            // as SocketException, and nativeEvent drops its callbacks.
                            native_.shutdown()
                            onClose?.invoke()
                        }
                    }
                } catch (error: Throwable) {
                    // If teardown fails before disposal is queued, the executor is still shut down
                    // and onClose still runs, with its own errors ignored.
                    SyncDiagnostics.event("p2p.cleanup_failed", error = error)
                    native_.shutdown()
                    runCatching { onClose?.invoke() }
                }
            }
        }
    }
}
