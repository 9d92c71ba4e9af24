package app.iso.gk.transfer

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.shownFragment
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.TestMediaStore
import app.iso.gk.offcanvas.holdTile
import app.iso.gk.ui.album.AlbumInfoFragment
import app.iso.gk.utils.MoveQueueService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** A move from the start, in a process of its own: the completion banner's hooks are installed once per process, as on a device. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MoveJobTest {
    /** Issue 7 job 1: Albums -> 'Camera' -> hold a photo -> 'Move' -> 'Trip', with the system's write consent, the queue's service, the receipt and Undo. */
    @Test
    fun movedPhotoArrivesInTheChosenAlbumAndUndoPutsItBack() {
        val source = File(storage, "DCIM/Camera/a.jpg")
        val main = FromStart.start {
            add(source, TestMediaStore.IMAGE, "image/jpeg")
            add(File(storage, "Pictures/Trip/t.jpg"), TestMediaStore.IMAGE, "image/jpeg")
        }
        shadowOf(main.application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        await { main.onScreen()["Camera"] }()
        holdTile(main.shownFragment<AlbumInfoFragment>())
        main.tap("Move")
        await { main.onScreen()["Trip"] }()
        // The system asks to allow the change to the photo; the user allows it.
        val consent = await { shadowOf(main).lastIntentSenderRequest }
        main.activityResultRegistry.dispatchResult(consent.requestCode, Activity.RESULT_OK, null)
        val moved = await { File(storage, "Pictures/Trip/a.jpg").takeIf { it.isFile && !source.exists() } }
        assertEquals(MoveQueueService::class.java.name, shadowOf(main.application).nextStartedService.component?.className)
        val notifications = shadowOf(main.getSystemService(NotificationManager::class.java))
        await { notifications.allNotifications.firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE) == "Moved 1 file" } }
        await { main.onScreen()["Undo"] }()
        await { source.takeIf { it.isFile && !moved.exists() } }
    }
}
