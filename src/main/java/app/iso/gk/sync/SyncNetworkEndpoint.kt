/*
 * Checks sync endpoints. It parses dotted IPv4 text, accepting only addresses in the range a route
 * allows: private LAN blocks for Wi-Fi and 100.64/10 for Tailscale. It checks ports against
 * 1024..65535 and builds a peer's advertisement from raw values, letting a verified observed Wi-Fi
 * endpoint override the advertised Wi-Fi host and port.
 */
package app.iso.gk.sync

internal object SyncNetworkEndpoint {
    fun ipv4(host: String, mode: String): ByteArray? {
        if (host.length < 7 || host.length >= 16) return null
        val parts = host.split('.')
        if (parts.size != 4) return null
        val bytes = ByteArray(4)
        parts.forEachIndexed { index, part ->
            if (part.isEmpty() || part.length >= 4 || part.any { it !in '0'..'9' }) {
                return null
            }
            val value = part.toIntOrNull() ?: return null
            if (value !in 0..255) return null
            bytes[index] = value.toByte()
        }
        return bytes.takeIf { allows(it, mode) }
    }

    fun allows(address: ByteArray, mode: String): Boolean {
        if (address.size != 4) return false
        val first = address[0].toInt() and 0xff
        val second = address[1].toInt() and 0xff
        // Carrier-grade NAT range 100.64.0.0/10
        val tailscale = first == 100 && second in 64..127
        // Private ranges 10/8, 172.16/12 and 192.168/16
        val wifi = first == 10 ||
            (first == 172 && second in 16..31) ||
            (first == 192 && second == 168)
        return when (mode) {
            "TAILSCALE" -> tailscale
            "WIFI" -> wifi
            "ANY" -> tailscale || wifi
            else -> false
        }
    }

    fun advertisedHost(host: String, mode: String): Boolean =
        if (mode == "INTERNET") host == "peer" else ipv4(host, mode) != null

    fun advertisedPort(value: Any?): Int? {
        val number = value as? Number ?: return null
        // Example: 8080.0 becomes 8080 and passes, while 8080.5 truncates to 8080 but fails the
        // equality check, so fractional ports are rejected.
        val port = number.toDouble().toInt()
        return port.takeIf { validPort(it) && number.toDouble() == port.toDouble() }
    }

    internal data class Advertisement(val hosts: Map<String, String>, val port: Int?)

    fun advertisement(
        value: (String) -> Any?,
        observedWifi: SyncConnectionRoute.Endpoint? = null,
    ): Advertisement {
        val hosts = listOf(
            "WIFI",
            "TAILSCALE",
            "INTERNET",
        ).mapNotNull { route ->
            (value(route) as? String)
                ?.takeIf { advertisedHost(it, route) }
                ?.let { route to it }
        }.toMap()
        val verifiedWifi = observedWifi
            ?.takeIf { advertisedHost(it.host, "WIFI") && validPort(it.port) }
        return Advertisement(
            hosts = verifiedWifi?.let { hosts + ("WIFI" to it.host) } ?: hosts,
            port = verifiedWifi?.port ?: advertisedPort(value("port")),
        )
    }

    fun validPort(port: Int): Boolean = port in 1024..65535
}
