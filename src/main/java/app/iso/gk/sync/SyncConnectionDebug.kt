/*
 * Tracks whether any activity is started and describes the default network's transports and flags,
 * logging changes as diagnostic events. install registers activity lifecycle and default-network
 * callbacks and records the starting network description. When a network becomes available or its
 * description changes, a debounced pairing refresh is posted on the main looper. That refresh runs
 * only while the sync service is running, is not background restricted and sync is enabled.
 * fields() builds the shared state snapshot attached to most events.
 */
package app.iso.gk.sync

import android.app.Activity
import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import java.util.concurrent.atomic.AtomicInteger

internal object SyncConnectionDebug {
    /**
     * Count of started minus stopped activities. Zero means no activity is visible.
     */
    private val visibleActivities = AtomicInteger()
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance lets removeCallbacks cancel a refresh that is still pending.
     */
    private val retry = Runnable { retryRefresh() }
    private var application: Application? = null
    /**
     * Written from network callbacks and read by fields() on other threads.
     */
    @Volatile
    private var network = "unknown"

    val appVisible get() = visibleActivities.get() > 0

    fun install(app: Application) {
        // Repeat calls are ignored, so the callbacks are registered only once per process.
        if (application != null) return
        application = app
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                // Only the change from 0 to 1 logs foreground. Switching activities usually starts
                // the new one before stopping the old, so the count goes 1→2→1 and logs nothing.
                if (visibleActivities.incrementAndGet() == 1) {
                    SyncDiagnostics.event("connection.app_foreground", fields())
                }
            }

            override fun onActivityStopped(activity: Activity) {
                if (visibleActivities.decrementAndGet() == 0) {
                    SyncDiagnostics.event("connection.app_background", fields())
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })

        val manager = app.getSystemService(ConnectivityManager::class.java)
        // Seeds the description before any callback fires. Any exception leaves "unknown".
        network = runCatching { describe(manager.getNetworkCapabilities(manager.activeNetwork)) }
            .getOrDefault("unknown")
        // A registration failure is logged as an event instead of being thrown from install.
        runCatching {
            manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    networkChanged()
                    SyncDiagnostics.event(
                        "connection.network_available",
                        mapOf("network" to SyncDiagnostics.ref(network.toString()))
                    )
                }

                override fun onLost(network: Network) {
                    // Re-reads the current active network, which may differ from the lost one. It
                    // becomes "none" if there is none or the lookup throws.
                    this@SyncConnectionDebug.network = runCatching {
                        describe(manager.getNetworkCapabilities(manager.activeNetwork))
                    }.getOrDefault("none")
                    SyncDiagnostics.event(
                        "connection.network_lost",
                        fields() + mapOf("networkRef" to SyncDiagnostics.ref(network.toString()))
                    )
                }

                override fun onCapabilitiesChanged(
                    network: Network,
                    capabilities: NetworkCapabilities
                ) {
                    val next = describe(capabilities)
                    // Capability callbacks can repeat with the same flags. Only a changed
                    // description updates state and schedules a refresh.
                    if (this@SyncConnectionDebug.network == next) return
                    this@SyncConnectionDebug.network = next
                    networkChanged()
                    SyncDiagnostics.event(
                        "connection.network_changed",
                        fields() + mapOf("networkRef" to SyncDiagnostics.ref(network.toString()))
                    )
                }

                override fun onLosing(network: Network, maxMsToLive: Int) {
                    SyncDiagnostics.event(
                        "connection.network_losing",
                        mapOf(
                            "network" to SyncDiagnostics.ref(network.toString()),
                            "remainingMs" to maxMsToLive
                        )
                    )
                }

                override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
                    SyncDiagnostics.event(
                        "connection.network_blocked",
                        mapOf(
                            "network" to SyncDiagnostics.ref(network.toString()),
                            "blocked" to blocked
                        )
                    )
                }
            })
        }.getOrElse {
            SyncDiagnostics.event("connection.network_monitor_unavailable", error = it)
        }
        SyncDiagnostics.event("connection.context_ready", fields())
    }

    // Debounces bursts of network changes into a single pairing refresh.
    private fun networkChanged() {
        main.removeCallbacks(retry)
        // Each change inside the window restarts the 1000 ms timer. Changes at 0 ms and 600 ms
        // give one refresh at about 1600 ms.
        main.postDelayed(retry, 1_000)
    }

    private fun retryRefresh() {
        val app = application ?: return
        // This checks before waiting for DeviceSync. The state is checked again inside the
        // callback because it may change meanwhile.
        if (!SyncService.running || SyncService.backgroundRestricted) return
        DeviceSync.whenReady(app) {
            if (SyncService.running && DeviceSync.enabled(app)) {
                SyncDiagnostics.event("connection.network_refresh", fields())
                SyncPairing.refresh(app, true)
            }
        }
    }

    fun fields(): Map<String, Any?> {
        val app = application
        // Before install, app is null. Then power and every power-related field are null.
        val power = app?.getSystemService(PowerManager::class.java)
        return mapOf(
            "foreground" to appVisible,
            "network" to network,
            "powerSave" to power?.isPowerSaveMode,
            "deviceIdle" to power?.isDeviceIdleMode,
            "batteryExempt" to if (app != null && power != null) {
                power.isIgnoringBatteryOptimizations(app.packageName)
            } else null,
            "syncBusy" to DeviceSync.isTransferring(),
            "service" to SyncService.running
        )
    }

    /**
     * A null capability set, such as when there is no active network, is described as "none".
     */
    private fun describe(capabilities: NetworkCapabilities?): String {
        if (capabilities == null) return "none"
        val values = listOf(
            "wifi=${capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)}",
            "cellular=${capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)}",
            "vpn=${capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)}",
            "validated=${
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }",
            "suspended=${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
            } else "unknown"}",
            "metered=${!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)}"
        )
        // This gives, for example,
        // "wifi=true,cellular=false,vpn=false,validated=true,suspended=false,metered=false".
        return values.joinToString(",")
    }
}
