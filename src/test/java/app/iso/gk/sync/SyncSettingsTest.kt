package app.iso.gk.sync

import androidx.test.core.app.ApplicationProvider
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SyncSettingsTest {
    @Test
    fun syncSettingsStoreTransportScheduleRetriesAndAppOpen() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val main = startPaired(folderPair("f1", "Trips"))
        main.tap("Devices")
        main.tap("Tailscale")
        await { SyncTransport.Mode.TAILSCALE.name.takeIf { DeviceSync.config(app).optString("defaultTransport") == it } }
        main.tap("Settings")
        main.shows("Sync settings")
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
