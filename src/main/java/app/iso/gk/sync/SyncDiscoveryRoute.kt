/*
 * Chooses the network endpoints to try when reaching a target device from a set of service
 * advertisements. An advertisement is kept only if it is not this device's own host and port, has
 * a valid port and an IPv4 host, and matches the target. The survivors become endpoints, with
 * duplicates removed in first-seen order.
 */
package app.iso.gk.sync

internal object SyncDiscoveryRoute {
    private val referenceFormat = Regex("")

    data class Advertisement(val host: String, val port: Int, val deviceRef: String)

    fun advertisedReference(value: String): String =
        if (value.isEmpty() || referenceFormat.matches(value)) value else "invalid"

    fun candidates(
        advertisements: Iterable<Advertisement>,
        targetRef: String,
        targetPort: Int,
        ownHost: String?,
        ownPort: Int,
    ): List<SyncConnectionRoute.Endpoint> =
        advertisements.asSequence()
            .filter { advertisement ->
                !(advertisement.host == ownHost && advertisement.port == ownPort) &&
                    SyncNetworkEndpoint.validPort(advertisement.port) &&
                    SyncNetworkEndpoint.ipv4(advertisement.host, "WIFI") != null &&
                    matches(
                        targetRef = targetRef,
                        targetPort = targetPort,
                        advertisedRef = advertisedReference(advertisement.deviceRef),
                        advertisedPort = advertisement.port,
                    )
            }
            .map { advertisement -> SyncConnectionRoute.Endpoint(advertisement.host, advertisement.port) }
            .distinct()
            .toList()

    fun matches(
        targetRef: String,
        targetPort: Int,
        advertisedRef: String,
        advertisedPort: Int,
    ) = if (advertisedRef.isBlank()) {
        advertisedPort == targetPort
    } else {
        targetRef.isNotBlank() && advertisedRef == targetRef
    }
}
