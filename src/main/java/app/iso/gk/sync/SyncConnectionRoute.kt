/*
 * Picks a sync route name (WIFI, TAILSCALE, BLUETOOTH or INTERNET) and opens a session over it.
 * preferred and forFolder take the first of folder override, inherited default and saved peer
 * route, and keep it only if SyncConnectionChoices.items lists it. open dispatches on the route.
 * For endpoint routes it tries the known endpoint and then, on Wi-Fi only, freshly discovered
 * ones. It may fall back to the internet session and rethrows cancellation and compatibility
 * errors at once.
 */
package app.iso.gk.sync

import java.util.concurrent.CancellationException

internal object SyncConnectionRoute {
    data class Endpoint(val host: String, val port: Int)

    /**
     * Only TAILSCALE and BLUETOOTH are kept; null or anything else, INTERNET included, becomes
     * WIFI.
     */
    fun automaticDefault(saved: String?) = when (saved) {
        "TAILSCALE", "BLUETOOTH" -> saved
        else -> "WIFI"
    }

    /**
     * With saved null, no Wi-Fi and internet up, this gives "INTERNET"; with Wi-Fi up it gives
     * "WIFI".
     */
    fun displayedDefault(saved: String?, wifiAvailable: Boolean, internetAvailable: Boolean): String =
        if (automaticDefault(saved) == "WIFI" && !wifiAvailable && internetAvailable) "INTERNET"
        else automaticDefault(saved)

    fun preferred(
        folderOverride: String?,
        localCloud: Boolean?,
        cloudDefault: String?,
        localDefault: String?,
        savedPeerRoute: String?,
    ): String {
        // A null localCloud counts as local: only an explicit false selects cloudDefault.
        val inheritedDefault = if (localCloud == false) cloudDefault else localDefault
        // Only the override is checked for blankness; the first non-null of the remaining values
        // wins even when it is not a listed choice.
        val preference = folderOverride?.takeIf { it.isNotBlank() }
            ?: inheritedDefault
            ?: savedPeerRoute
        // Any id not found in the choices, including null, resolves to "WIFI".
        return SyncConnectionChoices.items.firstOrNull { it.id == preference }?.id ?: "WIFI"
    }

    /**
     * A received folder passes localCloud = false and so inherits cloudDefault; other folders
     * inherit localDefault.
     */
    fun forFolder(
        received: Boolean,
        folderOverride: String?,
        cloudDefault: String?,
        localDefault: String?,
        savedPeerRoute: String?,
    ): String = preferred(folderOverride, localCloud = !received, cloudDefault, localDefault, savedPeerRoute)

    /** A failure that another route, or queueing the request, may get past. */
    fun isFallbackError(error: Exception): Boolean =
        error !is CancellationException && error !is SyncTransferCompatibilityException

    /**
     * For example, [TAILSCALE, WIFI] gives "TAILSCALE", all-BLUETOOTH gives "BLUETOOTH", and an
     * empty, mixed or INTERNET-containing list gives null.
     */
    fun localRequestRoute(routes: List<String>): String? = when {
        routes.isNotEmpty() && routes.all { it == "BLUETOOTH" } -> "BLUETOOTH"
        // The firstOrNull check rejects the empty list, which all { } alone would accept.
        routes.firstOrNull()?.takeIf { routes.all { it == "WIFI" || it == "TAILSCALE" } } != null ->
            routes.first()
        else -> null
    }

    fun <Session> open(
        route: String,
        known: Endpoint?,
        wifiAvailable: () -> Boolean,
        internetFallback: () -> Boolean,
        discover: (Set<Endpoint>) -> Iterable<Endpoint>,
        beforeDiscoveryAttempt: () -> Unit = {},
        connect: (Endpoint, fresh: Boolean) -> Session,
        internet: () -> Session,
        unavailable: () -> Exception,
        bluetooth: () -> Session? = { null },
    ): Session {
        // The default bluetooth lambda returns null, so without one this route always throws
        // unavailable().
        if (route == "BLUETOOTH") return bluetooth() ?: throw unavailable()
        if (route == "INTERNET") return internet()
        // Wi-Fi down skips every endpoint attempt; only the internet fallback can still succeed.
        if (route == "WIFI" && !wifiAvailable()) {
            return if (internetFallback()) internet() else throw unavailable()
        }

        // The known endpoint is tried first; on Wi-Fi a second pass tries freshly discovered endpoints.
        val attempted = mutableSetOf<Endpoint>()
        var failure: Exception? = null
        // TAILSCALE and other endpoint routes get a single pass with the known endpoint only.
        val passes = if (route == "WIFI") listOf(false, true) else listOf(false)
        for (fresh in passes) {
            val candidates = if (fresh) discover(attempted.toSet()) else listOfNotNull(known)
            for (candidate in candidates) {
                // add is false for a repeat, so each endpoint is connected at most once across
                // both passes.
                if (!attempted.add(candidate)) continue
                if (fresh) beforeDiscoveryAttempt()
                try {
                    return connect(candidate, fresh)
                } catch (caught: Exception) {
                    // These abort at once without further endpoints or internet fallback, matching
                    // isFallbackError.
                    if (caught is CancellationException ||
                        caught is SyncTransferCompatibilityException
                    ) throw caught
                    // Only the latest failure is kept and later rethrown.
                    failure = caught
                }
            }
        }

        if (route == "WIFI" && internetFallback()) return internet()
        // When no endpoint was attempted at all, unavailable() supplies the error.
        throw failure ?: unavailable()
    }
}
