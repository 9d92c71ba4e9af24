/*
 * Advertises this device as a DNS-SD service on the local network and discovers other devices
 * offering the same service type, reporting them as Peer records through changed. Discovery and
 * resolve callbacks are posted to the main thread, and each carries the generation value from the
 * watch() call that created it, so callbacks from a stopped session are ignored. Found services
 * wait in a queue and are resolved one at a time, and each result is checked before it becomes a
 * peer. Peers are keyed by service name, pruned when expired and reduced to one per id before each
 * report.
 */
package app.iso.gk.sync

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import java.util.ArrayDeque
import java.util.Base64
import kotlin.text.Charsets

/**
 * failed gets a message either later on the main thread, from a listener callback, or at once on
 * the calling thread, when a register or discover call throws.
 */
class NearbyShareLan(
    c: Context,
    private val changed: (List<Peer>) -> Unit,
    private val failed: (String) -> Unit,
) {
    /**
     * until is an absolute expiry time in epoch milliseconds, and publish() drops the peer once it
     * passes; bluetooth is never set in this class.
     */
    data class Peer(
        val id: String,
        val name: String,
        val host: String,
        val port: Int,
        val publicKey: ByteArray,
        val until: Long,
        val bluetooth: String? = null,
    )

    private val manager = c.getSystemService(NsdManager::class.java)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Keyed by DNS-SD service name. Replacing an existing key keeps its original position, so the
     * published order follows when each name was first resolved.
     */
    private val peers = LinkedHashMap<String, Peer>()
    private val queued = ArrayDeque<NsdServiceInfo>()
    private var advertiser: NsdManager.RegistrationListener? = null
    private var scanner: NsdManager.DiscoveryListener? = null
    /**
     * True while one resolveService call is in flight; it keeps resolves strictly serial.
     */
    private var resolving = false
    /**
     * Incremented on every watch() and stopWatching(); a callback whose token differs belongs to
     * an older session and does nothing.
     */
    private var generation = 0
    /**
     * until is absolute, but it is sent as remaining milliseconds clamped to 1..86,400,000. For
     * example, until five minutes ahead sends "300000", and an until already past sends "1".
     */
    fun advertise(
        id: String,
        name: String,
        port: Int,
        key: ByteArray,
        until: Long,
    ) {
        // Drops any earlier registration so only one advertisement is live at a time.
        stopAdvertising()
        val listener =
            object : NsdManager.RegistrationListener {
                override fun onServiceRegistered(
                    info: NsdServiceInfo,
                ) {
                }

                override fun onRegistrationFailed(
                    info: NsdServiceInfo,
                    error: Int,
                ) {
                    main.post {
                        // Reports the failure only if this listener is still the current one, so a
                        // stale failure cannot reach a newer advertise() call.
                        if (advertiser === this) failed("Nearby discovery could not start ($error)")
                    }
                }

                override fun onServiceUnregistered(
                    info: NsdServiceInfo,
                ) {
                }

                override fun onUnregistrationFailed(
                    info: NsdServiceInfo,
                    error: Int,
                ) {
                }
            }
        // Set before registerService so the identity check in onRegistrationFailed matches even if
        // the callback arrives quickly.
        advertiser = listener
        try {
            manager.registerService(
                NsdServiceInfo().apply {
                    serviceName = "obvoTo-$id"
                    serviceType = TYPE
                    setPort(port)
                    setAttribute("", "1")
                    setAttribute("", id)
                    setAttribute("name", name.take(60))
                    setAttribute(
                        "key",
                        Base64.getEncoder().encodeToString(key),
                    )
                    setAttribute(
                        "ttl",
                        (until - System.currentTimeMillis())
                            .coerceIn(1L, 86_400_000L)
                            .toString(),
                    )
                },
                NsdManager.PROTOCOL_DNS_SD,
                listener,
            )
        } catch (e: RuntimeException) {
            // A synchronous throw means nothing was registered, so there is nothing to unregister
            // later.
            advertiser = null
            failed(e.message ?: "Nearby discovery unavailable")
        }
    }

    fun stopAdvertising() {
        // runCatching swallows exceptions from unregisterService, so stopping never throws.
        advertiser?.let { runCatching { manager.unregisterService(it) } }
        advertiser = null
    }

    /**
     * Does nothing while a scan is active; otherwise it starts a new generation for this
     * listener's callbacks.
     */
    fun watch() {
        if (scanner != null) return
        val token = ++generation
        val listener =
            object : NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(
                    type: String,
                ) {
                }

                override fun onServiceFound(
                    info: NsdServiceInfo,
                ) {
                    // Accepts a service only for the current session and only while fewer than 32
                    // are waiting. Further found services are dropped while the queue is full.
                    main.post {
                        if (
                            token == generation &&
                            info.serviceType.trimEnd(*charArrayOf()) == TYPE.trimEnd(*charArrayOf()) &&
                            queued.size < 32
                        ) {
                            queued.add(info)
                            resolve(token)
                        }
                    }
                }

                override fun onServiceLost(
                    info: NsdServiceInfo,
                ) {
                    main.post {
                        if (token == generation) {
                            // Removes by service name, the same key used when storing resolved
                            // peers.
                            peers.remove(info.serviceName)
                            publish()
                        }
                    }
                }

                override fun onDiscoveryStopped(
                    type: String,
                ) {
                }

                override fun onStartDiscoveryFailed(
                    type: String,
                    error: Int,
                ) {
                    main.post {
                        if (token == generation) {
                            // Clearing scanner lets a later watch() try again.
                            scanner = null
                            failed("Nearby search could not start ($error)")
                        }
                    }
                }

                override fun onStopDiscoveryFailed(
                    type: String,
                    error: Int,
                ) {
                }
            }
        scanner = listener
        try {
            manager.discoverServices(
                TYPE,
                NsdManager.PROTOCOL_DNS_SD,
                listener,
            )
        } catch (e: RuntimeException) {
            scanner = null
            failed(e.message ?: "Nearby search unavailable")
        }
    }

    /**
     * Returns at once if a resolve is already running, the queue is empty or the token is stale.
     * Otherwise it takes the oldest queued service.
     */
    private fun resolve(token: Int) {
        if (resolving || queued.isEmpty() || token != generation) return
        val info = queued.removeFirst()
        resolving = true
        try {
            manager.resolveService(
                info,
                object : NsdManager.ResolveListener {
                    override fun onResolveFailed(
                        s: NsdServiceInfo,
                        error: Int,
                    ) {
                        // A failed resolve still releases the slot so the next queued service is
                        // tried.
                        main.post { resolveFinish(token) }
                    }

                    override fun onServiceResolved(
                        s: NsdServiceInfo,
                    ) {
                        main.post {
                            if (token == generation) {
                                // Any failed check, null host, bad number or bad Base64 throws
                                // inside runCatching, and the service is skipped without an error
                                // report.
                                runCatching {
                                    val host = checkNotNull(s.host)
                                    val id = attr(s, "")
                                    val name = attr(s, "name")
                                    // The remaining time is turned back into an absolute expiry:
                                    // "300000" received at time T gives T + 300000. Values outside
                                    // 1..86,400,000 reject the service.
                                    val until =
                                        attr(s, "ttl").toLong().also {
                                            require(it in 1L..86_400_000L)
                                        }.let { System.currentTimeMillis() + it }
                                    require(
                                        attr(s, "") == "1" &&
                                            SyncPairIdentity.validId(id) &&
                                            name.isNotBlank() &&
                                            name.length <= 80 &&
                                            s.port in 1024..65535 &&
                                            SyncTransport.validIp(host, SyncTransport.Mode.WIFI),
                                    )
                                    val key =
                                        Base64.getDecoder().decode(
                                            attr(s, "key"),
                                        )
                                    // The decoded key must be 80 to 128 bytes long.
                                    require(key.size in 80..128)
                                    // Limits the map to 64 service names, but a name already
                                    // stored can still be refreshed.
                                    if (peers.size < 64 || peers.containsKey(s.serviceName)) {
                                        peers[s.serviceName] =
                                            Peer(
                                                id,
                                                SyncFolderReplyState.safeName(
                                                    name,
                                                    "Nearby device",
                                                ),
                                                checkNotNull(host.hostAddress),
                                                s.port,
                                                key,
                                                until,
                                            )
                                    }
                                    publish()
                                }
                            }
                            // Runs after the checks whether they passed or not, so the queue keeps
                            // moving.
                            resolveFinish(token)
                        }
                    }
                },
            )
        } catch (e: RuntimeException) {
            // If resolveService throws synchronously, no callback will come, so the slot is
            // released here.
            resolveFinish(token)
        }
    }

    /**
     * A stale token leaves resolving untouched; stopWatching() resets it for the new session.
     */
    private fun resolveFinish(token: Int) {
        if (token != generation) return
        resolving = false
        resolve(token)
    }

    /**
     * A missing attribute gives an empty string, which then fails the checks that use it, such as
     * toLong or isNotBlank.
     */
    private fun attr(
        info: NsdServiceInfo,
        key: String,
    ): String = info.attributes[key]?.toString(Charsets.UTF_8).orEmpty()

    /**
     * Expired peers are removed from the map before each report. distinctBy keeps the first entry
     * for each id, so an older service name wins over a newer one with the same id.
     */
    private fun publish() {
        peers.entries.removeAll { it.value.until <= System.currentTimeMillis() }
        changed(
            peers.values
                .distinctBy { it.id }
                .toList(),
        )
    }

    /**
     * Bumping generation first makes any callbacks still posted from the old listener do nothing.
     * Listeners are always sent an empty list.
     */
    fun stopWatching() {
        generation++
        scanner?.let { runCatching { manager.stopServiceDiscovery(it) } }
        scanner = null
        queued.clear()
        peers.clear()
        resolving = false
        changed(emptyList())
    }

    companion object {
        const val TYPE = "_obvoto-share._tcp."
    }
}
