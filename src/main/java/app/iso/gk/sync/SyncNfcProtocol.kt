/*
 * Defines the APDU exchange for one invitation. The reader SELECTs the fixed AID, then repeatedly
 * asks for the bytes at an offset. The card side answers each request with the total length, up to
 * 180 bytes from that offset and the success status. reply() serves the card side, read() the
 * reader side, and payload() checks both what is armed and what arrives.
 */
package app.iso.gk.sync

import java.io.ByteArrayOutputStream

/** Minimal ISO-DEP transaction for one bounded invitation. */
internal object SyncNfcProtocol {
    /**
     * Cap on invitation bytes; it fits the two-byte length and offset fields.
     */
    const val MAX = 4096
    val aid = byteArrayOf(0xF0.toByte(), 0x4A, 0x47, 0x41, 0x4C, 0x4C, 0x45, 0x52, 0x59, 0x01)
    val select = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, aid.size.toByte()) + aid
    val ok = byteArrayOf(0x90.toByte(), 0x00)

    fun payload(invitation: String): ByteArray {
        val bytes = invitation.toByteArray()
        require((invitation.startsWith("JGS2:") || invitation.startsWith("JGQ1:")) && bytes.size in 6..MAX)
        return bytes
    }

    /**
     * The offset is split into high and low bytes; offset 360 becomes 0x01, 0x68.
     */
    fun chunk(offset: Int) = byteArrayOf(0x80.toByte(), 0xCA.toByte(), (offset ushr 8).toByte(), offset.toByte(), 0)

    /** Stateless APDU reply; the service sends no payload until SELECT has succeeded. */
    fun reply(command: ByteArray, payload: ByteArray?): ByteArray {
        // With nothing armed, every command, SELECT included, gets 6985, which read reports as
        // "not ready".
        if (payload == null) return byteArrayOf(0x69, 0x85.toByte())
        if (command.contentEquals(select)) return ok
        if (command.size == 5 && command[0] == 0x80.toByte() && command[1] == 0xCA.toByte() && command[4] == 0.toByte()) {
            val offset = ((command[2].toInt() and 0xFF) shl 8) or (command[3].toInt() and 0xFF)
            if (payload.size !in 6..MAX || offset !in payload.indices) return byteArrayOf(0x6B, 0x00)
            // Example: a 400-byte payload at offset 360 returns 0x01 0x90, 40 bytes, then 90 00.
            return byteArrayOf((payload.size ushr 8).toByte(), payload.size.toByte()) + payload.copyOfRange(offset, minOf(offset + 180, payload.size)) + ok
        }
        return byteArrayOf(0x6D, 0x00)
    }

    fun read(exchange: (ByteArray) -> ByteArray): String {
        require(exchange(select).contentEquals(ok)) { "The other phone is not ready. Choose Cloud there first." }
        val out = ByteArrayOutputStream()
        var total = 0
        do {
            val response = exchange(chunk(out.size()))
            // The size range is 2 length bytes, 1 to 180 data bytes and 2 status bytes.
            require(response.size in 5..184 && response.takeLast(2).toByteArray().contentEquals(ok)) { "NFC connection interrupted. Tap again." }
            val declared = ((response[0].toInt() and 0xFF) shl 8) or (response[1].toInt() and 0xFF)
            require(declared in 6..MAX && (total == 0 || total == declared)) { "Invalid NFC invitation" }
            total = declared
            val length = response.size - 4
            // Chunks that would run past the declared total are rejected, so the loop ends exactly
            // at total; 400 bytes takes offsets 0, 180 and 360.
            require(length > 0 && out.size() + length <= total) { "Invalid NFC invitation" }
            out.write(response, 2, length)
        } while (out.size() < total)
        val invitation = out.toByteArray().toString(Charsets.UTF_8)
        payload(invitation)
        return invitation
    }
}
