package app.iso.gk.sync

import java.util.concurrent.CancellationException

/** Shared framing and signaling steps for sync push messages. */
internal object SyncPushWire {
    const val nonceBytes = 12
    private const val authTagBytes = 16
    private const val maxSealedBytes = 32 * 1024

    fun derivationContext(label: String): ByteArray =
        "obvoto-push-v1:$label".encodeToByteArray()

    fun associatedData(requestId: String, pairId: String): ByteArray =
        (requestId + pairId).encodeToByteArray()

    /** Nonce and ciphertext of a sealed message. */
    data class SealedPayload(val nonce: ByteArray, val ciphertext: ByteArray)

    fun readSealed(bytes: ByteArray): SealedPayload {
        // Minimum is 29 bytes: 12 nonce, 16 tag and one ciphertext byte; at most 32 KiB.
        require(bytes.size in nonceBytes + authTagBytes + 1..maxSealedBytes) {
            "Invalid Sync payload size"
        }
        // The ciphertext slice keeps the trailing authentication tag.
        return SealedPayload(bytes.copyOfRange(0, nonceBytes),
            bytes.copyOfRange(nonceBytes, bytes.size))
    }

    /** Try every peer without letting one failure suppress the others. */
    inline fun <Peer> registerAvailable(peers: Iterable<Peer>, register: (Peer) -> Unit,
                                        failed: (Peer, Exception) -> Unit = { _, _ -> }) {
        // Cancellation is rethrown so it stops the loop instead of being reported as one peer's
        // failure.
        peers.forEach {
            try { register(it) }
            catch (error: CancellationException) { throw error }
            catch (error: Exception) { failed(it, error) }
        }
    }

    /** Poll for the other device's answer for up to 45 seconds, backing off between attempts. */
    inline fun awaitSignalAnswer(nowMillis: () -> Long, guard: () -> Unit,
                                 poll: () -> String?, pause: (Long) -> Unit): String {
        val started = nowMillis()
        var attempt = 0
        // guard runs on every attempt, so it can end the wait early by throwing.
        while (nowMillis() - started < 45_000) {
            guard()
            poll()?.let { return it }
            // Time left is measured after the poll, so a slow poll shortens the pause.
            val remaining = 45_000 - (nowMillis() - started)
            val interval = when (++attempt) {
                // Pauses run 400, 400, 800, 1600 ms, then 4000 ms for each later attempt.
                1, 2 -> 400L; 3 -> 800L; 4 -> 1_600L; else -> 4_000L
            }
            // Capping at the remaining time keeps the last pause from overrunning 45 seconds.
            if (remaining > 0) pause(minOf(interval, remaining))
        }
        throw IllegalStateException(
            "Waiting for the other device. Open obvoTo on the other device to connect."
        )
    }

    /** Keep the mandatory offer -> publish -> answer -> accept ordering in one place. */
    inline fun openSignal(guard: () -> Unit, createOffer: () -> String,
                          publishOffer: (String) -> Unit, awaitAnswer: () -> String,
                          acceptAnswer: (String) -> Unit, awaitReady: () -> Unit) {
        // A guard between steps stops the exchange before the next side effect, such as publishing
        // the offer.
        guard(); val offer = createOffer(); guard(); publishOffer(offer)
        val answer = awaitAnswer(); guard(); acceptAnswer(answer)
        awaitReady(); guard()
    }

    inline fun answerSignal(guard: () -> Unit, decodeOffer: () -> String,
                            createAnswer: (String) -> String, publishAnswer: (String) -> Unit,
                            awaitReady: () -> Unit) {
        // The answer is created only from a decoded offer and published only after another guard.
        guard(); val offer = decodeOffer(); guard(); val answer = createAnswer(offer)
        guard(); publishAnswer(answer); awaitReady(); guard()
    }

    /** Accepted formats of a signal id (UUID) and a pair id (64 lowercase hex digits). */
    private val signalId = Regex("[a-f0-9]{8}-(?:[a-f0-9]{4}-){3}[a-f0-9]{12}")
    private val pairIdFormat = Regex("[a-f0-9]{64}")

    data class SignalOffer(val id: String, val pairId: String, val sealedOffer: String)

    /**
     * Any missing or malformed field yields null rather than a partial offer.
     */
    fun readSignalOffer(field: (String) -> String?): SignalOffer? =
        SignalOffer(field("id")?.takeIf(signalId::matches) ?: return null,
            field("pairId")?.takeIf(pairIdFormat::matches) ?: return null,
            field("offer")?.takeIf { it.length in 20..32_768 && it.isNotBlank() } ?: return null)

    /** Builds a queued run entry addressed to the device that should run the batch. */
    fun queuedRun(batch: SyncRunRequest.Batch, id: String, created: Long,
                  localDevice: () -> String, remoteDevice: () -> String, pairId: () -> String,
                  encrypt: (Map<String, Any>) -> String, dedup: (String) -> String): Map<String, Any> {
        // Cloud-remote batches run on the remote device; the dedup label is keyed by that runner.
        val runner = if (batch.remoteCloud) remoteDevice() else localDevice()
        val runRequest = SyncInternetRunRequest.create(batch.targetIds, created)
        return mapOf("id" to id, "pairId" to pairId(), "runner" to runner,
            "payload" to encrypt(runRequest.fields()), "dedup" to dedup(batch.dedupLabel(runner)))
    }

    /** Tracks in-flight signal ids, at most eight at a time. */
    class SignalSlots {
        private val active = LinkedHashSet<String>()
        /**
         * Returns false when eight ids are held or the id is already reserved.
         */
        fun reserve(id: String) = active.size < 8 && active.add(id)
        /**
         * Releasing an unknown id does nothing.
         */
        fun release(id: String) { active.remove(id) }
    }
}
