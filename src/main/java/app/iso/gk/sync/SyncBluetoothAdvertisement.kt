/*
 * Packs a 16-hex-digit device reference, a port and an L2CAP PSM into a UUID-shaped string. It
 * recovers the PSM and multiplexed flag from such a string only when it re-encodes exactly.
 */
package app.iso.gk.sync

internal object SyncBluetoothAdvertisement {
    private const val PREFIX = "9d662c19"

    // Encodes the device reference, port and PSM into a service UUID.
    fun encode(deviceRef: String, port: Int, psm: Int, multiplexed: Boolean = false): String {
        require(identity(deviceRef) && port in 1024..65535 && psm in 128..255)
        // Eight prefix digits, sixteen reference digits, four port digits and four flag digits
        // make 32 hex characters; e.g. port 8080 gives 1f90, and PSM 200 multiplexed gives 0x01c8,
        // so 01c8.
        val suffix = "$PREFIX$deviceRef${port.toString(16).padStart(4, '0')}${(if (multiplexed) 0x0100 + psm else psm).toString(16).padStart(4, '0')}"
        // Hyphens split the 32 digits into the standard 8-4-4-4-12 UUID text groups.
        return buildString {
            append(suffix, 0, 8)
            append('-')
            append(suffix, 8, 12)
            append('-')
            append(suffix, 12, 16)
            append('-')
            append(suffix, 16, 20)
            append('-')
            append(suffix, 20, suffix.length)
        }
    }

    fun endpoint(uuid: String, deviceRef: String, port: Int): Endpoint? {
        // Only a UUID that re-encodes exactly for the expected device and
        // port is accepted.
        if (!identity(deviceRef) || port !in 1024..65535 || uuid.length != 36) return null
        val normalized = uuid.lowercase()
        val flags = normalized.takeLast(4).toIntOrNull(16) ?: return null
        // The low byte is the PSM and bit 0x0100 is the multiplexed flag.
        val endpoint = Endpoint(flags and 0xff, flags and 0x0100 != 0)
        // Re-encoding rejects stray flag bits: 02c8 decodes to PSM 200 unmultiplexed, which
        // encodes as 00c8 and so fails.
        if (endpoint.psm !in 128..255 || encode(deviceRef, port, endpoint.psm, endpoint.multiplexed) != normalized) return null
        return endpoint
    }

    private fun identity(value: String) = value.length == 16 && value.all { it in "0123456789abcdef" }

    data class Endpoint(val psm: Int, val multiplexed: Boolean)
}
