package app.iso.gk.sync

/** Which address an invitation names, and when pairing must go through the Internet relay. */
internal object SyncPairingRoute {
    data class Route(val transport: String, val host: String)

    /** Tailscale when it was asked for, else Wi-Fi, else the relay when signed in to Internet sync. */
    fun choose(wifi: String?, tailscale: String?, internet: Boolean): Route = when {
        tailscale != null -> Route("TAILSCALE", tailscale)
        wifi != null -> Route("WIFI", wifi)
        internet -> Route("INTERNET", "peer")
        else -> throw IllegalStateException("Connect to Wi-Fi or Tailscale, or sign in to Internet sync, to create an invitation.")
    }

    /** Bluetooth pairs only nearby; other routes may use the relay when the invitation and this device allow it. */
    fun mayRelay(transport: String, relay: Boolean, authorized: Boolean): Boolean =
        relay && authorized && transport != "BLUETOOTH"

    fun requiresRelay(transport: String, hasLocalAddress: Boolean): Boolean =
        transport == "INTERNET" || (!hasLocalAddress && transport != "BLUETOOTH")
}

/** Whether the sync service must run to finish or keep a pairing. */
internal object SyncPairingResume {
    fun needed(now: Long, paired: Boolean, requestExpires: Long?, inviteExpires: Long?, copied: Boolean): Boolean =
        paired || (requestExpires ?: 0L) > now || (copied && (inviteExpires ?: 0L) > now)
}

/** Milliseconds left of an invitation, as a socket timeout (never 0, which would mean no timeout). */
internal object SyncPairingWindow {
    fun remaining(expires: Long, now: Long): Int = (expires - now).coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
}
