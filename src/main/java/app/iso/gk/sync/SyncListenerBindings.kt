/*
 * Works out which sync listeners to open and which to retire. It rebuilds the required bindings
 * from Bluetooth, when enabled, and from the current Wi-Fi and Tailscale addresses, keeping only
 * valid ports, then diffs that set against the active one.
 */
package app.iso.gk.sync

internal object SyncListenerBindings {
    data class Binding(val transport: String, val host: String, val port: Int)
    data class Change(val retire: Set<Binding>, val open: Set<Binding>)

    fun wifiAdvertisement(active: Iterable<Binding>, dataPort: Int): Binding? =
        active.firstOrNull { it.transport == "WIFI" && it.port == dataPort }

    fun changes(
        active: Set<Binding>,
        ports: List<Int>,
        bluetoothEnabled: Boolean = false,
        address: (String) -> String?,
    ): Change {
        val required = buildSet {
            if (bluetoothEnabled) {
                ports.filter(SyncNetworkEndpoint::validPort).forEach { port ->
                    add(Binding("BLUETOOTH", "bluetooth", port))
                }
            }
            listOf("WIFI", "TAILSCALE").forEach { mode ->
                val host = address(mode) ?: return@forEach
                // A mode is skipped when its address is missing or falls outside that mode's
                // allowed IPv4 range.
                if (SyncNetworkEndpoint.ipv4(host, mode) == null) return@forEach
                ports.forEach { port ->
                    if (SyncNetworkEndpoint.validPort(port)) add(Binding(mode, host, port))
                }
            }
        }
        return Change(active - required, required - active)
    }
}
