/*
 * Advertises this device and discovers peers on the local network as a DNS-SD service through
 * NsdManager. After start, each found service of the matching type is queued and resolved one at a
 * time, and every valid Wi-Fi address it resolves to is recorded with the time it was seen.
 * pairedEndpoints polls that record until matching candidates appear or its deadline passes.
 * updateAdvertisement replaces this device's own registration, and stop tears down discovery and
 * the advertisement and clears all shared state.
 */
package app.iso.gk.sync

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.SystemClock
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

internal object SyncLanDiscovery {
    private const val TYPE = "_obvoto-sync._tcp."
    /**
     * A non-null value means discovery is running; resolve callbacks compare against it by
     * identity to drop results that arrive after stop or a restart.
     */
    @Volatile private var manager: NsdManager? = null
    private var discovery: NsdManager.DiscoveryListener? = null
    private var registration: Registration? = null
    /**
     * Maps each resolved advertisement to the elapsedRealtime of its latest sighting, so resolving
     * the same one again only refreshes its timestamp.
     */
    private val addresses = ConcurrentHashMap<SyncDiscoveryRoute.Advertisement, Long>()
    private val queue = ConcurrentLinkedQueue<NsdServiceInfo>()
    /**
     * Ensures only one resolveService call is in flight: resolveNext sets it and
     * resolveNextFinished clears it.
     */
    private val resolving = AtomicBoolean(false)

    @Synchronized fun start(context: Context) {
        // A second start is a no-op until stop clears manager.
        if (manager != null) return
        val nsd = context.getSystemService(NsdManager::class.java)
        manager = nsd
        val listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                SyncDiagnostics.event("lan.discovery_failed", mapOf("code" to errorCode))
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit

            override fun onDiscoveryStarted(serviceType: String) = Unit

            override fun onDiscoveryStopped(serviceType: String) = Unit

            override fun onServiceLost(serviceInfo: NsdServiceInfo) = Unit

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                if (serviceInfo.serviceType != TYPE) return
                // At most 20 services wait to be resolved and later ones are dropped, but
                // resolveNext still runs so the queue keeps draining.
                if (queue.size < 20) queue.add(serviceInfo)
                resolveNext()
            }
        }
        discovery = listener
        // A failing discoverServices is swallowed, so manager stays set and pairedEndpoints waits
        // out its full deadline.
        runCatching { nsd.discoverServices(TYPE, NsdManager.PROTOCOL_DNS_SD, listener) }
    }

    @Synchronized fun updateAdvertisement(context: Context, binding: SyncListenerBindings.Binding?) {
        // Unchanged bindings keep the current registration; a null binding with no registration
        // also returns here.
        if (registration?.binding == binding) return
        withdrawAdvertisement()
        if (binding == null) return
        val nsd = context.getSystemService(NsdManager::class.java)
        val callback = object : NsdManager.RegistrationListener {
            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = Unit

            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = Unit

            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) = Unit

            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) = Unit
        }
        val info = NsdServiceInfo().apply {
            // A random suffix gives every registration a new service name.
            serviceName = "obvoTo-" + UUID.randomUUID().toString().take(8)
            serviceType = TYPE
            port = binding.port
            setAttribute("deviceRef", SyncDiagnostics.ref(SyncPush.deviceId(context)))
        }
        // Set before registerService so a throwing call can clear it again.
        registration = Registration(nsd, binding, callback)
        try {
            nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, callback)
        } catch (e: RuntimeException) {
            registration = null
            SyncDiagnostics.event("lan.advertise_failed", error = e)
        }
    }

    private fun withdrawAdvertisement() {
        val old = registration ?: return
        registration = null
        runCatching { old.manager.unregisterService(old.listener) }
            .onSuccess { SyncDiagnostics.event("lan.withdraw_requested") }
            .onFailure { SyncDiagnostics.event("lan.withdraw_failed", error = it) }
    }

    private fun resolveNext() {
        val nsd = manager ?: return
        // If a resolve is already running, the item stays queued and is picked up when that
        // resolve finishes.
        if (!resolving.compareAndSet(false, true)) return
        val item = queue.poll()
        if (item == null) {
            resolving.set(false)
            return
        }
        val callback = object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                resolveNextFinished()
            }

            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                // Results are recorded only if discovery has not been stopped or restarted with
                // another manager, and the port is valid.
                if (manager === nsd && SyncNetworkEndpoint.validPort(serviceInfo.port)) {
                    val attrs = serviceInfo.attributes
                    val raw = attrs
                        .filterKeys { it.equals("deviceRef", ignoreCase = true) }
                    // No ref gives an empty one; several or a valueless one count as invalid.
                    val ref = when (raw.size) {
                        // No deviceRef key yields "", while keys "deviceRef" and "DEVICEREF"
                        // together yield "invalid".
                        0 -> ""
                        1 -> raw.values.single()?.toString(Charsets.UTF_8) ?: "invalid"
                        else -> "invalid"
                    }
                    @Suppress("DEPRECATION")
                    val addrs = if (Build.VERSION.SDK_INT >= 34) serviceInfo.hostAddresses else listOfNotNull(serviceInfo.host)
                    val now = SystemClock.elapsedRealtime()
                    addrs.forEach { address ->
                        val selected = SyncTransport.validIp(address, SyncTransport.Mode.WIFI)
                        if (selected) {
                            // An address without a textual host address is skipped.
                            addresses[SyncDiscoveryRoute.Advertisement(address.hostAddress ?: return@forEach, serviceInfo.port, ref)] = now
                        }
                    }
                }
                resolveNextFinished()
            }
        }
        // A throwing resolveService is treated as finished so the queue still drains.
        runCatching { nsd.resolveService(item, callback) }
            .onFailure { resolveNextFinished() }
    }

    private fun resolveNextFinished() {
        resolving.set(false)
        resolveNext()
    }

    @Throws(InterruptedException::class)
    fun pairedEndpoints(
        waitMillis: Long,
        targetRef: String,
        targetPort: Int,
        ownHost: String?,
        excluded: Set<SyncConnectionRoute.Endpoint> = emptySet(),
        beforeWait: () -> Unit = DeviceSync::guard,
    ): List<SyncConnectionRoute.Endpoint> {
        // With waitMillis 350, the loop sleeps 100, 100, 100 and then 50 ms before returning,
        // possibly with an empty list.
        val deadline = SystemClock.elapsedRealtime() + waitMillis
        while (true) {
            val now = SystemClock.elapsedRealtime()
            // Only advertisements seen within the last ten minutes count.
            val alive = addresses.filterValues { now - it < 600_000L }
            val candidates = SyncDiscoveryRoute.candidates(
                alive.keys,
                targetRef,
                targetPort,
                ownHost,
                DeviceSync.PORT,
            ).filterNot(excluded::contains)
            // Returns at once, with at most ten endpoints, once any candidate exists, discovery
            // has stopped, or the deadline has passed.
            if (candidates.isNotEmpty() || manager == null || now >= deadline) return candidates.take(10)
            // Runs before each sleep; any exception it throws ends the wait.
            beforeWait()
            Thread.sleep((deadline - now).coerceAtMost(100L))
        }
    }

    @Synchronized fun stop() {
        withdrawAdvertisement()
        val nsd = manager ?: return
        manager = null
        discovery?.let { runCatching { nsd.stopServiceDiscovery(it) } }
        discovery = null
        // Resetting the queue, the addresses and the resolving flag lets a later start begin
        // fresh, even if a callback from the old session never arrives.
        queue.clear()
        addresses.clear()
        resolving.set(false)
    }

    /**
     * Keeps the manager and listener used for registration so that unregisterService goes to the
     * same pair.
     */
    private data class Registration(
        val manager: NsdManager,
        val binding: SyncListenerBindings.Binding,
        val listener: NsdManager.RegistrationListener,
    )
}
