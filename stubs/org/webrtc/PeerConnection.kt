// Stand-in for WebRTC's peer connection (org.webrtc, native code that cannot run on the JVM): only
// the members the app calls. No STUN or TURN server is used. The offering side listens on a
// loopback ServerSocket and puts its host:port in the offer as a passive TCP host candidate; the
// answering side connects there once it has set its answer, names the offer's ice-ufrag, and both
// ends then share the data channel over that socket.
package org.webrtc

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import kotlin.concurrent.thread

class PeerConnection internal constructor(private val observer: Observer) {
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }

    enum class IceTransportsType { NONE, RELAY, NOHOST, ALL }

    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""

            fun setUsername(username: String) = apply { this.username = username }

            fun setPassword(password: String) = apply { this.password = password }

            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic
            fun builder(uri: String) = Builder(listOf(uri))

            @JvmStatic
            fun builder(urls: List<String>) = Builder(urls)
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var sdpSemantics = SdpSemantics.UNIFIED_PLAN
        var iceTransportsType = IceTransportsType.ALL
        var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
    }

    /**
     * This stub calls only onSignalingChange, onIceGatheringChange, onIceConnectionChange and
     * onDataChannel. WebRTC also calls onIceCandidate for each candidate it gathers, and
     * onRenegotiationNeeded when the first data channel is created.
     */
    interface Observer {
        fun onSignalingChange(newState: SignalingState)

        fun onIceConnectionChange(newState: IceConnectionState)

        fun onIceConnectionReceivingChange(receiving: Boolean)

        fun onIceGatheringChange(newState: IceGatheringState)

        fun onIceCandidate(candidate: IceCandidate)

        fun onIceCandidateError(event: IceCandidateErrorEvent)

        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)

        fun onAddStream(stream: MediaStream)

        fun onRemoveStream(stream: MediaStream)

        fun onDataChannel(dataChannel: DataChannel)

        fun onRenegotiationNeeded()

        fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>)
    }

    private val loopback = InetAddress.getLoopbackAddress()
    private val ufrag = UUID.randomUUID().toString().replace("-", "")
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private var server: ServerSocket? = null
    private var channel: DataChannel? = null
    @Volatile private var route: Pair<Socket, Boolean>? = null
    @Volatile private var gathering = IceGatheringState.NEW
    @Volatile private var closed = false

    /**
     * This throws when no local description has been set, where WebRTC's getLocalDescription gives
     * null.
     */
    val localDescription: SessionDescription get() = checkNotNull(local) { "No local description" }

    fun iceGatheringState() = gathering

    /** The offering side's channel; it opens when the answering side connects. */
    fun createDataChannel(label: String, init: DataChannel.Init): DataChannel = DataChannel(label).also { channel = it }

    /**
     * constraints is ignored here. Success is reported before the call returns, not later on
     * WebRTC's signalling thread. The offer also has no ice-pwd or DTLS fingerprint line, both of
     * which WebRTC's offers carry.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        val listening = server ?: try {
            ServerSocket(0, 1, loopback).also { server = it }
        } catch (e: IOException) {
            return observer.onCreateFailure("Cannot listen: ${e.message}")
        }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp(listening.localPort, "passive")))
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) {
        if (remote?.type != SessionDescription.Type.OFFER) return observer.onCreateFailure("No remote offer")
        // An active TCP candidate names the discard port, as it only connects out.
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp(9, "active")))
    }

    private fun sdp(port: Int, tcpType: String) = listOf(
        "v=0", "o=- ${ufrag.hashCode().toUInt()} 2 IN IP4 ${loopback.hostAddress}", "s=-", "t=0 0",
        "m=application $port TCP/DTLS/SCTP webrtc-datachannel", "c=IN IP4 ${loopback.hostAddress}",
        "a=ice-ufrag:$ufrag", "a=setup:$tcpType",
        "a=candidate:1 1 tcp 2122260223 ${loopback.hostAddress} $port typ host tcptype $tcpType",
    ).joinToString("\r\n", postfix = "\r\n")

    fun setLocalDescription(observer: SdpObserver, description: SessionDescription) {
        if (closed) return observer.onSetFailure("Closed")
        local = description
        this.observer.onSignalingChange(
            if (description.type == SessionDescription.Type.OFFER) SignalingState.HAVE_LOCAL_OFFER else SignalingState.STABLE
        )
        // Host candidates are known at once, so gathering completes here.
        for (state in listOf(IceGatheringState.GATHERING, IceGatheringState.COMPLETE)) {
            gathering = state
            this.observer.onIceGatheringChange(state)
        }
        observer.onSetSuccess()
        if (description.type == SessionDescription.Type.OFFER) server?.let(::accept) else remote?.let(::connect)
    }

    fun setRemoteDescription(observer: SdpObserver, description: SessionDescription) {
        if (closed) return observer.onSetFailure("Closed")
        // WebRTC accepts an offer with no candidates and waits for trickled ones, but this stub
        // refuses it. It also accepts any answer text without parsing it, where WebRTC rejects SDP
        // it cannot parse.
        if (description.type == SessionDescription.Type.OFFER && passiveCandidate(description.description) == null) {
            return observer.onSetFailure("The offer has no TCP host candidate")
        }
        remote = description
        this.observer.onSignalingChange(
            if (description.type == SessionDescription.Type.OFFER) SignalingState.HAVE_REMOTE_OFFER else SignalingState.STABLE
        )
        observer.onSetSuccess()
    }

    private fun passiveCandidate(sdp: String): InetSocketAddress? = sdp.lineSequence()
        .map { it.trim().split(' ') }
        .firstOrNull { it.size >= 10 && it[0].startsWith("a=candidate:") && it[2].equals("tcp", true) && it[9] == "passive" }
        ?.let { InetSocketAddress(InetAddress.getByName(it[4]), it[5].toInt()) }

    /** Offering side: takes the first connection that names this offer's ice-ufrag. */
    private fun accept(listening: ServerSocket) = thread(isDaemon = true, name = "webrtc-accept") {
        observer.onIceConnectionChange(IceConnectionState.CHECKING)
        try {
            while (true) {
                val socket = listening.accept()
                val named = runCatching {
                    socket.soTimeout = 10_000
                    DataInputStream(socket.getInputStream()).readUTF() == ufrag
                }.getOrDefault(false)
                if (!named) {
                    socket.close()
                    continue
                }
                socket.soTimeout = 0
                val dataChannel = channel ?: DataChannel("data")
                DataOutputStream(socket.getOutputStream()).apply { writeUTF(dataChannel.label()); flush() }
                listening.close()
                connected(socket, true)
                dataChannel.open(socket)
                break
            }
        } catch (e: IOException) {
            if (!closed) observer.onIceConnectionChange(IceConnectionState.FAILED)
        }
    }

    /** Answering side: connects to the offer's candidate and receives the offered channel. */
    private fun connect(offer: SessionDescription) = thread(isDaemon = true, name = "webrtc-connect") {
        observer.onIceConnectionChange(IceConnectionState.CHECKING)
        try {
            val target = checkNotNull(passiveCandidate(offer.description))
            val remoteUfrag = offer.description.lineSequence().first { it.startsWith("a=ice-ufrag:") }
                .removePrefix("a=ice-ufrag:").trim()
            val socket = Socket()
            socket.connect(target, 10_000)
            DataOutputStream(socket.getOutputStream()).apply { writeUTF(remoteUfrag); flush() }
            socket.soTimeout = 10_000
            val label = DataInputStream(socket.getInputStream()).readUTF()
            socket.soTimeout = 0
            if (closed) return@thread socket.close()
            connected(socket, false)
            val dataChannel = DataChannel(label).also { channel = it }
            dataChannel.open(socket)
            observer.onDataChannel(dataChannel)
        } catch (e: Exception) {
            if (!closed) observer.onIceConnectionChange(IceConnectionState.FAILED)
        }
    }

    private fun connected(socket: Socket, offering: Boolean) {
        route = socket to offering
        observer.onIceConnectionChange(IceConnectionState.CONNECTED)
    }

    /** Reports the connected route as the selected candidate pair. */
    fun getStats(callback: RTCStatsCollectorCallback) {
        // The report is built and delivered on the calling thread. It holds only the selected
        // route under fixed ids, and it is empty before a connection. WebRTC delivers its report
        // later, with its own ids and entries such as certificates, data channels and the peer
        // connection itself.
        val now = System.currentTimeMillis() * 1000
        val stats = mutableMapOf<String, RTCStats>()
        route?.let { (socket, offering) ->
            fun candidate(id: String, kind: String, passive: Boolean, port: Int) {
                stats[id] = RTCStats(now, kind, id, mapOf(
                    "candidateType" to "host", "protocol" to "tcp", "tcpType" to if (passive) "passive" else "active",
                    "address" to (socket.inetAddress.hostAddress ?: ""), "port" to port,
                ))
            }
            candidate("local", "local-candidate", offering, socket.localPort)
            candidate("remote", "remote-candidate", !offering, socket.port)
            stats["pair"] = RTCStats(now, "candidate-pair", "pair",
                mapOf("localCandidateId" to "local", "remoteCandidateId" to "remote", "state" to "succeeded"))
            stats["transport"] = RTCStats(now, "transport", "transport", mapOf("selectedCandidatePairId" to "pair"))
        }
        callback.onStatsDelivered(RTCStatsReport(now, stats))
    }

    fun close() {
        if (closed) return
        closed = true
        runCatching { server?.close() }
        channel?.close()
        observer.onSignalingChange(SignalingState.CLOSED)
    }

    /**
     * Here dispose only closes. WebRTC's dispose also frees the native connection, after which the
     * object must not be used.
     */
    fun dispose() = close()
}
