/*
 * Opens an encrypted framed channel over a socket, with a handshake run in the constructor. Each
 * side sends a protocol number and a 32-byte random challenge, then reads the peer's. It derives
 * one AES key per shared secret by HMAC-SHA256 over the combined challenge context. After that,
 * each frame is a 4-byte length followed by AES-GCM ciphertext, with nonces taken from counters.
 * With several secrets, the first frame that decrypts picks the key; any failure logs a diagnostic
 * event and closes the socket before rethrowing.
 */
package app.iso.gk.sync

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** AES-GCM framing over a socket, keyed per connection from shared secrets. */
class SyncWire(
    private val socket: Socket,
    secrets: List<ByteArray>,
    server: Boolean,
    handshakeTimeoutMillis: Int = 30_000
) : Closeable {
    constructor(
        socket: Socket,
        secret: ByteArray,
        server: Boolean,
        handshakeTimeoutMillis: Int = 30_000
    ) : this(socket, listOf(secret), server, handshakeTimeoutMillis)

    private val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
    private val output = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))
    private val counters = SyncWireFormat.Counters(server)
    /**
     * One AES key per secret, in the same order as the secrets, so an index into this list is also
     * an index into the constructor's list.
     */
    private val candidates: List<SecretKeySpec>
    /**
     * Stays null until one candidate is chosen; sending needs it, so with several secrets a frame
     * must be received first.
     */
    private var key: SecretKeySpec? = null

    /**
     * Index of the secret whose key decrypted a frame, or -1 while none has.
     */
    var authenticatedIndex = -1
        private set
    @Volatile
    var traceId: String = UUID.randomUUID().toString()
        private set
    var connectionRef: String = ""
        private set
    private var peerRef = ""
    private var peerId = ""
    /**
     * Milliseconds from System.nanoTime, so it is only compared with other values from that clock,
     * never with wall time.
     */
    private val created = System.nanoTime() / 1_000_000L
    @Volatile
    private var lastRead = created
    @Volatile
    private var lastWrite = created
    @Volatile
    private var closed = false
    /**
     * Separate from closed so that the compareAndSet in closeBecause lets only the first caller
     * log and close.
     */
    private val closing = AtomicBoolean(false)
    private var heartbeat: ScheduledFuture<*>? = null
    /**
     * Once set, send throws instead of writing.
     */
    private var keepAliveWriteFailure: Exception? = null

    init {
        try {
            SyncWireFormat.requireSecrets(secrets)
            require(handshakeTimeoutMillis in 1..600_000)
            // The timeout is set here and not reset in this class, so it also bounds later reads.
            socket.soTimeout = handshakeTimeoutMillis
            runCatching { socket.tcpNoDelay = true }
            val nonce = ByteArray(32)
            SecureRandom().nextBytes(nonce)
            // protocol magic followed by the local challenge
            output.write(SyncWireFormat.encodeInt(1246188337) + nonce)
            output.flush()
            // Read only after our own header is flushed, so neither side waits on the other before
            // writing.
            val protocol = SyncWireFormat.decodeInt(readExactly(Int.SIZE_BYTES))
            SyncWireFormat.requireProtocol(protocol)
            val context = SyncWireFormat.challenges(nonce, readExactly(nonce.size), server)
            // Masking with 255 makes negative bytes format as two hex digits (for example -1
            // becomes "ff"), giving 64 characters.
            connectionRef = MessageDigest.getInstance("SHA-256")
                .digest(context)
                .joinToString("") { "%02x".format(it.toInt() and 255) }
            // Each 32-byte HMAC result becomes an AES-256 key bound to this connection's
            // challenges.
            candidates = secrets.map { secret ->
                SecretKeySpec(Mac.getInstance("HmacSHA256").run {
                    init(SecretKeySpec(secret, "HmacSHA256"))
                    doFinal(context)
                }, "AES")
            }
            // A single secret needs no trial decryption, so it is chosen at once and sending can
            // start immediately.
            if (candidates.size == 1) {
                key = candidates.first()
                authenticatedIndex = 0
            }
            SyncDiagnostics.event("connection.wire_open", report())
        } catch (e: Throwable) {
            abort("handshake", e)
            throw e
        }
    }

    /** Adopts the remote trace id if it is a canonical UUID. */
    fun linkTrace(value: String) {
        // UUID.fromString accepts forms such as upper case, but its toString is lower case, so
        // only values already in canonical lower-case form pass.
        if (runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)) {
            SyncDiagnostics.event(
                "connection.trace_link",
                mapOf("local" to traceId, "remote" to value)
            )
            traceId = value
        }
    }

    /** Records the peer id and its diagnostic ref. */
    fun bindPeer(value: String) {
        peerRef = SyncDiagnostics.ref(value)
        peerId = value
    }

    /**
     * Ages are computed at call time; debug fields are added only when diagnostics are enabled.
     */
    private fun report(): Map<String, Any?> = mapOf(
        "connectionRef" to connectionRef,
        "trace" to traceId,
        "peer" to peerRef,
        "socketRef" to SyncDiagnostics.ref(System.identityHashCode(socket).toString()),
        "remoteHostRef" to SyncDiagnostics.ref(socket.inetAddress?.hostAddress.orEmpty()),
        "localPort" to socket.localPort,
        "framesSent" to counters.sent,
        "framesReceived" to counters.received,
        "ageMs" to System.nanoTime() / 1_000_000L - created,
        "lastReadMs" to System.nanoTime() / 1_000_000L - lastRead,
        "lastWriteMs" to System.nanoTime() / 1_000_000L - lastWrite,
        "timeoutMs" to runCatching { socket.soTimeout }.getOrDefault(-1),
        "closed" to closed,
        "socketClosed" to socket.isClosed
    ) + if (SyncDiagnostics.enabled) SyncConnectionDebug.fields() else emptyMap()

    private fun failure(stage: String, error: Throwable) =
        SyncDiagnostics.event("connection.wire_failed", report() + mapOf("stage" to stage), error)

    /**
     * Both steps are wrapped in runCatching so that a logging or close failure cannot hide the
     * error the caller rethrows.
     */
    private fun abort(stage: String, error: Throwable) {
        runCatching { failure(stage, error) }
        runCatching { closeBecause("${stage}_failed") }
    }

    /** Sends empty frames on a shared daemon pool until closed or a write fails. */
    @Synchronized
    fun enableKeepAlive(intervalMillis: Long = 10_000) {
        require(intervalMillis > 0)
        // A second call, or a call after close, does nothing, so at most one heartbeat is
        // scheduled.
        if (closed || heartbeat != null) return
        heartbeat = heartbeats.scheduleWithFixedDelay({
            // Uses the same monitor as the synchronized send, so heartbeat and data frames never
            // interleave and nonces follow write order.
            synchronized(this) {
                if (!closed && keepAliveWriteFailure == null) {
                    try {
                        // If no key has been chosen yet, this throws, and the failure blocks every
                        // later send.
                        sendFrame(ByteArray(0))
                    } catch (e: Exception) {
                        keepAliveWriteFailure = e
                        // The heartbeat cancels itself after the first failure rather than
                        // retrying.
                        heartbeat?.cancel(false)
                        runCatching { failure("keepalive", e) }
                    }
                }
            }
        }, intervalMillis, intervalMillis, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    fun send(bytes: ByteArray) {
        try {
            keepAliveWriteFailure?.let {
                throw IOException("Sync connection can no longer send", it)
            }
            sendFrame(bytes)
        } catch (e: Throwable) {
            abort("write", e)
            throw e
        }
    }

    private fun sendFrame(bytes: ByteArray) {
        // Nothing here prevents nonce reuse except the counters, so each successful call consumes
        // one send nonce.
        check(!closed) { "Sync connection closed" }
        require(bytes.size <= 2_097_152) { "Sync frame is too large" }
        val nonce = counters.nextSendNonce()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val key = checkNotNull(key) { "Authenticate peer before sending" }
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce))
        val ciphertext = cipher.doFinal(bytes)
        // GCM with a 128-bit tag adds 16 bytes; a 100-byte payload is written as length 116, then
        // 116 bytes.
        require(ciphertext.size == bytes.size + 16) { "Invalid encrypted Sync frame" }
        output.writeInt(ciphertext.size)
        output.write(ciphertext)
        output.flush()
        lastWrite = System.nanoTime() / 1_000_000L
    }

    /**
     * readFully blocks until all bytes arrive, or throws EOFException or a socket timeout.
     */
    private fun readExactly(size: Int): ByteArray = ByteArray(size).also(input::readFully)

    fun receive(): ByteArray {
        return try {
            receiveFrame()
        } catch (e: Throwable) {
            abort("read", e)
            throw e
        }
    }

    /**
     * Empty frames are keep-alives: they are decrypted, which consumes a receive nonce and keeps
     * the counters in step with the sender, then skipped.
     */
    private fun receiveFrame(): ByteArray {
        while (!closed) {
            val size = SyncWireFormat.decodeInt(readExactly(Int.SIZE_BYTES))
            SyncWireFormat.requireFrameSize(size)
            val ciphertext = readExactly(size)
            require(ciphertext.size == size) { "Incomplete Sync frame" }
            val nonce = counters.nextReceiveNonce()
            fun decrypt(candidate: SecretKeySpec) =
                Cipher.getInstance("AES/GCM/NoPadding").run {
                    init(Cipher.DECRYPT_MODE, candidate, GCMParameterSpec(128, nonce))
                    doFinal(ciphertext)
                }
            // Without a chosen key, each candidate is tried in order; the first one whose tag
            // verifies is kept for the rest of the connection.
            val plaintext = key?.let { decrypt(it) } ?: candidates
                .withIndex()
                .firstNotNullOfOrNull { (index, candidate) ->
                    try {
                        SyncWireFormat.AuthenticatedFrame(index, candidate, decrypt(candidate))
                    } catch (_: AEADBadTagException) {
                        null
                    }
                }
                ?.also {
                    key = it.key
                    authenticatedIndex = it.index
                }
                ?.plaintext
                ?: throw AEADBadTagException("Unrecognized paired device")
            lastRead = System.nanoTime() / 1_000_000L
            // Limits SyncPairing.observedPeer to one call per 5,000 ms of reads, and only after
            // bindPeer has set an id.
            if (peerId.isNotBlank() && lastRead - observedAt >= 5_000L) {
                observedAt = lastRead
                SyncPairing.observedPeer(peerId)
            }
            if (plaintext.isNotEmpty()) return plaintext
        }
        error("Sync connection closed")
    }

    private var observedAt = 0L

    private fun closeBecause(reason: String) {
        // Only the first caller runs this block; later calls from abort, close or other threads
        // return at once.
        if (closing.compareAndSet(false, true)) {
            closed = true
            heartbeat?.cancel(false)
            try {
                SyncDiagnostics.event("connection.wire_closed", report() + mapOf("initiator" to reason))
            } finally {
                // Placed in finally so the socket closes even if the diagnostic event throws.
                socket.close()
            }
        }
    }

    override fun close() = closeBecause("local_close")

    companion object {
        // Shared by all connections; the threads are daemons, so pending heartbeats do not keep
        // the JVM running.
        private val heartbeats: ScheduledExecutorService = Executors.newScheduledThreadPool(2) { task ->
            Thread(task, "sync-keepalive").apply { isDaemon = true }
        }
    }
}
