/*
 * Starts the app on three seeded media files, two images and one MP4, and checks what startup
 * registers with the system.
 */
package app.iso.gk.main

import android.app.NotificationManager
import app.iso.gk.main.FromStart.storage
import app.iso.gk.ui.MainActivity
import app.iso.gk.utils.AppNotifications
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** The main screen's jobs from the program's start, on the media StartProgram seeds. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartJobsTest {
    private fun start(): MainActivity = FromStart.start {
        add(File(storage, "DCIM/Camera/0_beach.jpg"), TestMediaStore.IMAGE, "image/jpeg")
        add(File(storage, "Pictures/Screenshots/1_screen.jpg"), TestMediaStore.IMAGE, "image/jpeg")
        add(File(storage, "DCIM/Camera/2_clip.mp4"), TestMediaStore.VIDEO, "video/mp4")
    }

    @Test
    fun appStartRegistersNotificationChannels() {
        val activity = start()
        // The channel ids come from the activity's NotificationManager after start returns. The
        // list is printed in the failure message, and both the scan-complete and delete-complete
        // ids must be present.
        val channels = activity.getSystemService(NotificationManager::class.java)!!.notificationChannels.map { it.id }
        assertTrue(channels.toString(), AppNotifications.SCAN_COMPLETE in channels && AppNotifications.DELETE_COMPLETE in channels)
    }
}
