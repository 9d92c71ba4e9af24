/*
 * Lists the fixed sync transport choices with their labels and the status text shown for each. The
 * folder options put an empty-id "device default" entry ahead of the transports. Restoring prefers
 * a saved default, then a saved transport, and otherwise falls back to WIFI.
 */
package app.iso.gk.sync

object SyncConnectionChoices {
    data class Choice(val id: String, val label: String)

    val bluetooth = Choice("BLUETOOTH", "Bluetooth")

    val items = listOf(
        Choice("WIFI", "Wi-Fi / hotspot"),
        Choice("INTERNET", "Internet / cellular"),
        Choice("TAILSCALE", "Tailscale"),
        bluetooth
    )

    val folderOptions = listOf(Choice("", "Use device default")) + items

    /**
     * Any unknown value, including the empty default id, gets the Wi-Fi label.
     */
    fun statusLabel(value: String): String = when (value) {
        "BLUETOOTH" -> "Bluetooth · nearby"
        "TAILSCALE" -> "Tailscale · remote"
        "INTERNET" -> "Internet · direct peer-to-peer"
        else -> "Wi-Fi / hotspot · nearby"
    }

    fun allowsFolderOverride(value: String): Boolean {
        return folderOptions.any { it.id == value }
    }

    /**
     * Null or unknown ids are skipped. For example, (null, "TAILSCALE") gives "TAILSCALE".
     */
    fun restored(defaultTransport: String?, transport: String?): String {
        return items.firstOrNull { it.id == defaultTransport }?.id
            ?: items.firstOrNull { it.id == transport }?.id
            ?: "WIFI"
    }
}
