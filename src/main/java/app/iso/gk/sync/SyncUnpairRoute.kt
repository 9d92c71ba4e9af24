/*
 * Finds a reachable peer endpoint for an unpair exchange and returns the first successful connect
 * result. The local address must be an advertisable Wi-Fi host. The saved endpoint (current host,
 * else legacy host) is tried first, then endpoints from discover, skipping this device's own host
 * and port and anything already tried. A failed endpoint moves the search on, except for
 * cancellation and compatibility errors, which are rethrown at once. If every endpoint fails, the
 * last error is thrown, or a generic message if nothing was tried.
 */
package app.iso.gk.sync

import java.util.concurrent.CancellationException

internal object SyncUnpairRoute {
    const val WIFI = "WIFI"

    fun <Reply> exchange(
        localWifi: String?,
        localPort: Int,
        savedWifi: String?,
        legacyWifi: String?,
        savedPort: Int,
        discover: (Set<SyncConnectionRoute.Endpoint>) -> Iterable<SyncConnectionRoute.Endpoint>,
        connect: (SyncConnectionRoute.Endpoint) -> Reply
    ): Reply {
        check(
            localWifi != null &&
                SyncNetworkEndpoint.advertisedHost(localWifi, WIFI)
        ) { "Unpair pending · reconnect both devices on Wi-Fi" }
        // The saved host must differ from this device's own host:port and be an advertisable Wi-Fi
        // host. The port check applies to both hosts, so an invalid saved port drops the saved
        // endpoint entirely.
        val saved = listOfNotNull(savedWifi, legacyWifi)
            .firstOrNull { host ->
                (host != localWifi || savedPort != localPort) &&
                    SyncNetworkEndpoint.advertisedHost(host, WIFI)
            }
            ?.takeIf { SyncNetworkEndpoint.validPort(savedPort) }
            ?.let { SyncConnectionRoute.Endpoint(it, savedPort) }
        val transport = WIFI
        if (transport == "BLUETOOTH") {
            throw IllegalStateException("Unpair pending · open obvoTo on the paired device")
        }
        check(transport != "INTERNET") { "Unpair uses the local Wi-Fi network" }
        // The insertion-ordered set records every endpoint attempted, so discover can skip them
        // and repeats are never reconnected.
        val tried = LinkedHashSet<SyncConnectionRoute.Endpoint>()
        var failure: Exception? = null
        // First the remembered endpoint, then freshly discovered ones on Wi-Fi.
        for (wireless in if (transport == WIFI) listOf(false, true) else listOf(false)) {
            val candidates = if (wireless) {
                // toSet hands discover a copy of what was tried so far, which at this point is at
                // most the saved endpoint.
                discover(tried.toSet()).filter { endpoint ->
                    (endpoint.host != localWifi || endpoint.port != localPort) &&
                        SyncNetworkEndpoint.advertisedHost(endpoint.host, WIFI) &&
                        SyncNetworkEndpoint.validPort(endpoint.port)
                }
            } else {
                listOfNotNull(saved)
            }
            for (endpoint in candidates) {
                // add returns false for a repeat, for example when discovery returns the saved
                // endpoint again.
                if (!tried.add(endpoint)) continue
                try {
                    return connect(endpoint)
                } catch (e: Exception) {
                    // Only the most recent ordinary failure is kept, and it is the one thrown if
                    // no endpoint succeeds.
                    failure = e
                    // These two stop the search instead of moving on to the next endpoint.
                    if (e is CancellationException || e is SyncTransferCompatibilityException) throw e
                }
            }
        }
        throw failure ?: IllegalStateException("Unpair pending · open obvoTo on the paired device")
    }
}
