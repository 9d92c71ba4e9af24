/*
 * Starts a paired copy, replays the SyncService start it made and checks that the service posts a
 * foreground notification. It then finds the periodic schedule job and calls onStartJob directly,
 * and waits for the run to reach history. Last, switching sync off in Settings must stop the
 * service and leave sync disabled.
 */
package app.iso.gk.sync

import android.app.job.JobParameters
import android.app.job.JobScheduler
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SyncServiceTest {
    @Test
    fun syncServiceRunsWithItsNotificationAndTheScheduleRunsDueFolders() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val main = startPaired(folderPair("f1", "Trips"))
        val started = await { shadowOf(app).nextStartedService?.takeIf { it.component?.className == SyncService::class.java.name } }
        // Robolectric runs no started service by itself, so the captured start intent is built and
        // started here.
        val service = Robolectric.buildService(SyncService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // The schedule asks Android for its periodic job; Android then runs it with its parameters.
        await { app.getSystemService(JobScheduler::class.java).allPendingJobs.firstOrNull { it.service.className == SyncScheduleJobService::class.java.name } }
        // JobParameters has no public constructor. Unsafe.allocateInstance makes one without
        // running any constructor, so its fields keep their default values.
        val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        Robolectric.buildService(SyncScheduleJobService::class.java).create().get().onStartJob(unsafe.allocateInstance(JobParameters::class.java) as JobParameters)
        // Entry 0 is the newest in the history list.
        val run = await { DeviceSync.store.readPeer("pair-1").optJSONArray("history")?.optJSONObject(0) }
        assertEquals("Trips", run.getString("folder"))
        // Switching sync off in its settings stops the service.
        main.tap("Settings")
        // Sync was on after the paired start, so this tap turns it off.
        main.tap("Enable all device syncs")
        await { shadowOf(app).nextStoppedService?.takeIf { it.component?.className == SyncService::class.java.name } }
        assertFalse(DeviceSync.enabled(app))
    }
}
