/*
 * Frames a two-way sync channel: each side sends a protocol magic and a 32-byte challenge, then
 * exchanges length-prefixed frames encrypted with caller-supplied functions. `Counters` assigns
 * every frame a unique 12-byte nonce from a direction bit and a per-direction counter, so sealing
 * and reading must happen in wire order. `authenticateFirstFrame` tries candidate keys against the
 * first frame. The integer codec is big-endian throughout.
 */
package app.iso.gk.sync

object SyncWireFormat {
    const val MAX_FRAME = 2 * 1024 * 1024
    const val TAG_BYTES = 16
    const val MAX_CANDIDATES = 84
    const val MAGIC = 0x4a475331 // "JGS1"
    const val CHALLENGE_BYTES = 32

    data class AuthenticatedFrame<Key>(val index: Int, val key: Key, val plaintext: ByteArray)

    /**
     * The server sends with direction 1 and the client with 0, so the two directions never reuse a
     * nonce under a shared key.
     */
    class Counters(server: Boolean, received: Long = 0) {
        private val outgoing = if (server) 1 else 0
        var received = received
            private set
        var sent = 0L
            private set

        fun nextSendNonce(): ByteArray {
            check(sent < Long.MAX_VALUE) { "Sync frame limit reached; reconnect" }
            // The post-increment hands out the old value, so the first frame uses counter 0.
            return SyncWireFormat.nonce(outgoing, sent++)
        }

        fun nextReceiveNonce(): ByteArray {
            check(received < Long.MAX_VALUE) { "Sync frame limit reached; reconnect" }
            // Uses the peer's direction, `1 - outgoing`, so this matches the peer's send nonce.
            return SyncWireFormat.nonce(1 - outgoing, received++)
        }
    }

    fun requireSecrets(secrets: List<ByteArray>, maxCandidates: Int = MAX_CANDIDATES) {
        require(maxCandidates in 1..MAX_CANDIDATES)
        require(secrets.size in 1..maxCandidates && secrets.all { it.size == 32 })
    }

    fun requireProtocol(value: Int) {
        require(value == MAGIC) { "Unsupported sync protocol" }
    }

    fun requireFrameSize(size: Int) {
        // The size covers ciphertext plus the 16-byte tag, so an empty frame arrives as 16.
        require(size in TAG_BYTES..(MAX_FRAME + TAG_BYTES)) { "Invalid sync frame length" }
    }

    // Client challenge first, server challenge second, on both sides.
    fun challenges(own: ByteArray, other: ByteArray, server: Boolean): ByteArray {
        require(own.size == CHALLENGE_BYTES && other.size == CHALLENGE_BYTES)
        // Both sides produce the same client-then-server bytes; the server swaps the order because
        // its own challenge is the server one.
        return if (server) other + own else own + other
    }

    // Sends the magic and the own challenge, then checks the peer's magic and reads its challenge.
    fun exchangeChallenges(
        server: Boolean,
        random: (Int) -> ByteArray,
        send: (ByteArray) -> Unit,
        readExactly: (Int) -> ByteArray,
    ): ByteArray {
        val own = random(CHALLENGE_BYTES).also { require(it.size == CHALLENGE_BYTES) }
        send(encodeInt(MAGIC) + own)
        // The magic is checked before the challenge is read, so a mismatch throws without reading
        // further.
        requireProtocol(decodeInt(readExactly(4)))
        return challenges(own, readExactly(CHALLENGE_BYTES), server)
    }

    // Encrypt one outgoing frame with the next send nonce.
    fun sealFrame(bytes: ByteArray, counters: Counters, encrypt: (ByteArray, ByteArray) -> ByteArray): ByteArray {
        require(bytes.size <= MAX_FRAME) { "Sync frame is too large" }
        val sealed = encrypt(counters.nextSendNonce(), bytes)
        // Rejects an `encrypt` that does not append exactly one tag, keeping `readFrame`'s size
        // check valid.
        require(sealed.size == bytes.size + TAG_BYTES) { "Invalid encrypted Sync frame" }
        return sealed
    }

    // Read one length-prefixed frame and open it with the next receive nonce.
    fun <T> readFrame(
        counters: Counters,
        readExactly: (Int) -> ByteArray,
        open: (ByteArray, ByteArray) -> T,
    ): T {
        val size = decodeInt(readExactly(4))
        requireFrameSize(size)
        val payload = readExactly(size)
        require(payload.size == size) { "Incomplete Sync frame" }
        // The receive counter advances only after the length and payload checks pass.
        return open(counters.nextReceiveNonce(), payload)
    }

    // Tries each candidate key in order and returns the first frame that opens, with the candidate's index.
    // Keys that fail to open, or whose open call throws, are discarded.
    fun <Candidate, Key> authenticateFirstFrame(
        candidates: List<Candidate>,
        derive: (Candidate) -> Key,
        open: (Key) -> ByteArray?,
        discard: (Key) -> Unit = {},
    ): AuthenticatedFrame<Key>? {
        // Counts failed candidates, so it equals the winner's position; if the third candidate
        // opens, the index is 2.
        var attempted = 0
        for (candidate in candidates) {
            val key = derive(candidate)
            val plaintext = try {
                open(key)
            } catch (error: Throwable) {
                // A throwing key is discarded and the error propagates, so the remaining
                // candidates are not tried.
                discard(key)
                throw error
            } ?: run {
                discard(key)
                attempted++
                continue
            }
            // The winning key is not discarded; it goes to the caller.
            return AuthenticatedFrame(attempted, key, plaintext)
        }
        return null
    }

    fun encodeInt(value: Int): ByteArray = ByteArray(4) { index ->
        (value ushr (24 - index * 8)).toByte()
    }

    fun decodeInt(bytes: ByteArray): Int {
        require(bytes.size == 4)
        // Masking stops sign extension, so byte 0xff adds 255 rather than -1.
        return bytes.fold(0) { result, byte -> (result shl 8) or byte.toInt().and(0xff) }
    }

    // Byte 3 holds the direction, bytes 4..11 the big-endian counter.
    fun nonce(direction: Int, counter: Long): ByteArray {
        require(direction in 0..1 && counter >= 0)
        return ByteArray(12).also {
            it[3] = direction.toByte()
            // Bytes 0..2 stay zero; direction 1 with counter 5 gives byte 3 = 1 and byte 11 = 5.
            for (index in 0 until 8) it[4 + index] = (counter ushr (56 - index * 8)).toByte()
        }
    }
}
