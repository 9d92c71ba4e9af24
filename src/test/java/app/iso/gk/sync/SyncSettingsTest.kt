package app.iso.gk.sync

import androidx.test.core.app.ApplicationProvider
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.navHost
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.FromStart.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SyncSettingsTest {
    @Test
    fun syncSettingsStoreTransportScheduleRetriesAndAppOpen() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // This copy is on Wi-Fi (the README's test settings); its sync service serves, as Android runs it.
        val loopback = "127.${(2..250).random()}.${(2..250).random()}"
        System.setProperty("obvoto.sync.wifi", "10.0.2.1")
        System.setProperty("obvoto.sync.hosts", "10.0.2.1=$loopback.1,10.0.2.2=$loopback.2")
        val main = startPaired(folderPair("f1", "Trips"))
        val service = runSyncService(app)
        shadowOf(app).clearStartedServices()
        main.tap("Devices")
        main.tap("Tailscale")
        // The change stops sync and its service (Android then ends it); the new transport is stored and sync starts again.
        await { shadowOf(app).nextStoppedService }
        service.destroy()
        runSyncService(app)
        assertEquals("TAILSCALE", DeviceSync.config(app).getString("transport"))
        assertEquals("TAILSCALE", DeviceSync.config(app).getString("defaultTransport"))
        // The sync screen's own Settings, not the bottom bar's tab of the same name.
        main.navHost().requireView().tap("Settings")
        main.shows("Sync settings")
        // Opened from the sync screen, the page closes rather than going back.
        val header = main.navHost().childFragmentManager.findFragmentByTag("settings")!!.requireView().texts()
        assertTrue("$header", "Close" in header && "Back" !in header)
        main.shows("Every 24 hours")
        main.tap("Decrease sync interval")
        main.shows("Every 23 hours")
        assertEquals(23, SyncSchedule.hours(app))
        // The schedule moves the folder's next run to 23 hours from now.
        val next = pairs().single().nextScheduledAt - System.currentTimeMillis()
        assertTrue("next run in $next ms", next in 22 * SyncSchedule.HOUR..23 * SyncSchedule.HOUR)
        main.tap("Increase connection retry delay")
        main.shows("Retry after 45 seconds")
        assertEquals(45_000L, SyncRetry.delay(app))
        main.tap("When app opens")
        await { SyncSchedule.whenAppOpens(app).takeIf { !it } }
        // No paired device syncs on app open any more.
        assertFalse(AutoSchedule.from(DeviceSync.config(app)).peers.getValue("pair-1").onOpen)
    }
}

/** Runs the sync service that the app last started (Robolectric runs none by itself), once it serves. */
private fun runSyncService(app: android.app.Application): ServiceController<SyncService> {
    val started = await { shadowOf(app).nextStartedService?.takeIf { it.component?.className == SyncService::class.java.name } }
    val service = Robolectric.buildService(SyncService::class.java, started).create().startCommand(0, 1)
    await { DeviceSync.isRunning.takeIf { it } }
    return service
}
