/*
 * Defines the message names, limits and checks for an unpair exchange between two paired devices.
 * A pair id is an HMAC of a 32-byte shared key, hex-encoded. Envelopes are flattened into string
 * fields and rebuilt from them, signed with an HMAC over a pipe-joined text, and checked against
 * the locally known pair and device ids. identify fills in the receiver id, and identified and
 * acknowledge compare replies against the envelope that was sent. afterFailure schedules retries,
 * and alive tells whether a removal record is still within TTL.
 */
package app.iso.gk.sync

object SyncUnpairProtocol {
    const val REQUEST = "unpair.v1"
    const val IDENTIFY = "unpair.identify.v1"
    const val IDENTITY = "unpair.identity.v1"
    const val ACK = "unpair.ack.v1"
    const val LIMIT = 64
    /**
     * 30 days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000.
     */
    const val TTL = 30L * 24L * 60L * 60L * 1000L
    const val VISIBLE_MILLIS = 15_000L

    data class Envelope(
        val requestId: String,
        val pairId: String,
        val senderDeviceId: String,
        val receiverDeviceId: String
    )

    data class Retry(
        val attempts: Int,
        val at: Long
    )

    /**
     * Returns the raw HMAC bytes of a fixed label keyed by the shared key; any key size other than
     * 32 makes require throw IllegalArgumentException.
     */
    fun auth(key: ByteArray, hmac: (ByteArray, ByteArray) -> ByteArray): ByteArray {
        require(key.size == 32)
        return hmac(key, "obvoto-unpair-v1".encodeToByteArray())
    }

    /**
     * A 32-byte HMAC output becomes 64 lowercase hex characters, the form that validate and
     * identify require of a pair id.
     */
    fun pairId(key: ByteArray, hmac: (ByteArray, ByteArray) -> ByteArray): String {
        require(key.size == 32)
        // Masking with 255 maps signed bytes to 0..255, so byte -1 becomes "ff", not "-1";
        // padStart turns 0x0a into "0a", not "a".
        return hmac(key, SyncPushWire.derivationContext("pair")).joinToString("") { byte ->
            (byte.toInt() and 255).toString(16).padStart(2, '0')
        }
    }

    /**
     * These keys are the ones envelope reads back, so the four ids round-trip; op is written but
     * not read by envelope.
     */
    fun Envelope.fields(operation: String): Map<String, String> = mapOf(
        "op" to operation,
        "requestId" to requestId,
        "pairId" to pairId,
        "senderDeviceId" to senderDeviceId,
        "receiverDeviceId" to receiverDeviceId
    )

    /**
     * A missing field makes requireNotNull throw IllegalArgumentException; blank values pass here
     * and are left to validate or identify.
     */
    fun envelope(text: (String) -> String?): Envelope = Envelope(
        requestId = requireNotNull(text("requestId")),
        pairId = requireNotNull(text("pairId")),
        senderDeviceId = requireNotNull(text("senderDeviceId")),
        receiverDeviceId = requireNotNull(text("receiverDeviceId"))
    )

    /**
     * Trace: attempts 0 gives a 30,000 ms delay, 1 gives 60,000, 2 gives 120,000, 3 gives 240,000,
     * and 4 or more give 480,000, capped to 300,000. Negative attempts count as 0, and the
     * returned count is exponent + 1.
     */
    fun afterFailure(attempts: Int, now: Long): Retry {
        // The upper bound Int.MAX_VALUE - 1 keeps exponent + 1 from overflowing.
        val exponent = attempts.coerceIn(0, Int.MAX_VALUE - 1)
        val delay = (30_000L shl exponent.coerceAtMost(4)).coerceAtMost(300_000L)
        // Clamping now first keeps now + delay from overflowing Long, so the retry time saturates
        // instead of wrapping negative.
        return Retry(exponent + 1, now.coerceAtMost(Long.MAX_VALUE - delay) + delay)
    }

    fun signature(
        e: Envelope,
        operation: String,
        key: ByteArray,
        hmac: (ByteArray, ByteArray) -> ByteArray
    ): String {
        // Only request and ack messages are signed; identify and identity messages are rejected
        // here.
        require(operation == REQUEST || operation == ACK)
        // Because the envelope's own ids serve as the expected values, this checks only their
        // form: a 64-hex pair id, valid ids, and sender different from receiver.
        validate(e, e.pairId, e.receiverDeviceId, e.senderDeviceId)
        // The label and the operation are part of the signed text, so a request and an ack for the
        // same envelope get different signatures.
        return hmac(
            key,
            listOf(
                "obvoto-revoke-mail-v1", operation, e.requestId,
                e.pairId, e.senderDeviceId, e.receiverDeviceId
            ).joinToString("|").encodeToByteArray()
        ).joinToString("") { byte -> (byte.toInt() and 0xff).toString(16).padStart(2, '0') }
    }

    /**
     * local is this device's id and remote is the peer's. The request must come from remote and be
     * addressed to local. The first failing require throws IllegalArgumentException with its
     * message.
     */
    fun validate(request: Envelope, pairId: String, local: String, remote: String) {
        require(
            request.pairId.matches(Regex("[0-9a-f]{64}")) &&
                request.pairId == pairId
        ) { "Pair identity does not match" }
        require(SyncPairIdentity.validId(request.requestId)) { "Invalid unpair request" }
        require(
            SyncPairIdentity.validId(local) &&
                SyncPairIdentity.validId(remote) &&
                local != remote
        ) { "Verified device identities required" }
        require(
            request.senderDeviceId == remote &&
                request.receiverDeviceId == local
        ) { "Device identity does not match" }
    }

    /**
     * Used when the receiver may not be known yet. The sender must not be local and must equal
     * knownRemote unless that is blank. Example: receiverDeviceId "" with local "B" returns a copy
     * whose receiver is "B".
     */
    fun identify(request: Envelope, pairId: String, local: String, knownRemote: String): Envelope {
        require(request.pairId == pairId && request.pairId.matches(Regex("[0-9a-f]{64}"))) {
            "Pair identity does not match"
        }
        require(
            SyncPairIdentity.validId(request.requestId) &&
                SyncPairIdentity.validId(request.senderDeviceId) &&
                SyncPairIdentity.validId(local)
        ) { "Verified device identities required" }
        require(
            request.senderDeviceId != local &&
                (knownRemote.isBlank() || knownRemote == request.senderDeviceId)
        ) { "Device identity does not match" }
        require(
            request.receiverDeviceId.isBlank() ||
                request.receiverDeviceId == local
        ) { "Device identity does not match" }
        return request.copy(receiverDeviceId = local)
    }

    /**
     * A valid identity reply repeats the sent request, pair and sender ids and names a valid
     * receiver other than the sender. That receiver must equal the expected one if that was set.
     */
    fun identified(expected: Envelope, actual: Envelope, operation: String) {
        require(
            operation == IDENTITY &&
                actual.requestId == expected.requestId &&
                actual.pairId == expected.pairId &&
                actual.senderDeviceId == expected.senderDeviceId
        ) { "Unpair identity response does not match" }
        require(
            SyncPairIdentity.validId(actual.receiverDeviceId) &&
                actual.receiverDeviceId != actual.senderDeviceId &&
                (expected.receiverDeviceId.isBlank() ||
                    expected.receiverDeviceId == actual.receiverDeviceId)
        ) { "Device identity does not match" }
    }

    fun acknowledge(
        expected: Envelope,
        actual: Envelope,
        operation: String,
        ok: Boolean,
        removed: Boolean
    ) {
        // Data class equality compares all four ids, so the ack must echo the sent envelope
        // exactly, and ok and removed must both be true.
        require(operation == ACK && ok && removed && expected == actual) {
            "Unpair acknowledgement does not match"
        }
    }

    /**
     * The initiating side gets a fixed text; the other side needs a non-blank verified name, or
     * require throws.
     */
    fun message(initiated: Boolean, verifiedName: String): String {
        if (initiated) return "Unpaired successfully."
        require(verifiedName.isNotBlank())
        return "$verifiedName unpaired."
    }

    /**
     * A removedAt of 0 or less means no removal, and a now earlier than removedAt counts as not
     * alive. Otherwise the record is alive up to TTL - 1 ms after removal.
     */
    fun alive(removedAt: Long, now: Long): Boolean =
        removedAt > 0L && now >= removedAt && now - removedAt < TTL
}
