/*
 * Tracks, for one credential token, which pair routes were recently refused so callers can skip
 * them for a while. route maps a request path to a pair and an operation. allow resets all state
 * when the token changes. denied and recovered then record outcomes only for that same token.
 */
package app.iso.gk.sync

class SyncPairAccessRetry(private val now: () -> Long) {
  data class Route(val pair: String, val operation: String)

  private var credential: String? = null
  private val deniedUntil = mutableMapOf<Route, Long>()
  private val repairedUntil = mutableMapOf<String, Long>()

  fun route(path: String, signalPair: String?): Route? = when {
    path == "/signals" && !signalPair.isNullOrBlank() -> Route(signalPair, "offer")
    path.startsWith("/pairs/") && path.endsWith("/turn") ->
      Route(path.removePrefix("/pairs/").removeSuffix("/turn"), "relay")
    else -> null
  }

  fun allow(route: Route, token: String): Boolean {
    if (credential != token) {
      credential = token
      deniedUntil.clear()
      repairedUntil.clear()
    }
    val instant = now()
    deniedUntil.entries.removeAll { it.value <= instant }
    repairedUntil.entries.removeAll { it.value <= instant }
    return route !in deniedUntil
  }

  fun denied(route: Route, token: String): Boolean {
    // A token that differs from the current one is ignored, so it cannot mark routes under the
    // newer credential.
    if (credential != token) return false
    val until = now() + 120_000
    deniedUntil[route] = until
    // denied returns true at most once per pair within a window; a repeat denial while the pair's
    // mark is live only extends the route block and returns false.
    if (repairedUntil[route.pair] ?: Long.MIN_VALUE > now()) return false
    repairedUntil[route.pair] = until
    return true
  }

  fun recovered(route: Route, token: String) {
    if (credential == token) deniedUntil.remove(route)
  }
}
