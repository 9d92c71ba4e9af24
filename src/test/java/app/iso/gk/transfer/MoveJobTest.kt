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
import android.net.Uri
import app.iso.gk.utils.DuplicateScanSession
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths

/** A move from the start, in a process of its own: the completion banner's hooks are installed once per process, as on a device. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MoveJobTest {
    /** Albums -> 'Camera' -> hold a photo -> 'Move' -> 'Rome', with the system's write consent, the queue's service, the receipt and Undo. */
    @Test
    fun movedPhotoArrivesInTheChosenAlbumAndUndoPutsItBack() {
        // Shared storage where a device has it (/storage/emulated/<user>), so the scan after a move finds its top folder.
        val device = Files.createDirectories(Paths.get("/storage/emulated/" + ProcessHandle.current().pid()))
        ShadowEnvironment.setExternalStorageDirectory(device)
        try { moveAndScan() } finally { device.toFile().deleteRecursively() }
    }

    private fun moveAndScan() {
        val source = File(storage, "DCIM/Camera/a.jpg")
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("Settings", 0).edit().putBoolean("AutomationScanAfterMove", true).commit()
        val main = FromStart.start {
            add(source, TestMediaStore.IMAGE, "image/jpeg")
            add(File(storage, "Pictures/Trip/Rome/t.jpg"), TestMediaStore.IMAGE, "image/jpeg")
        }
        shadowOf(main.application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        await { main.onScreen()["Camera"] }()
        holdTile(main.shownFragment<AlbumInfoFragment>())
        main.tap("Move")
        await { main.onScreen()["Rome"] }()
        // The system asks to allow the change to the photo; the user allows it.
        val consent = await { shadowOf(main).lastIntentSenderRequest }
        main.activityResultRegistry.dispatchResult(consent.requestCode, Activity.RESULT_OK, null)
        val moved = await { File(storage, "Pictures/Trip/Rome/a.jpg").takeIf { it.isFile && !source.exists() } }
        assertEquals(MoveQueueService::class.java.name, shadowOf(main.application).nextStartedService.component?.className)
        val notifications = shadowOf(main.getSystemService(NotificationManager::class.java))
        await { notifications.allNotifications.firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE) == "Moved 1 file" } }
        await { main.onScreen()["Undo"] }()
        await { source.takeIf { it.isFile && !moved.exists() } }
        // The duplicate scan after the move waits at the top folder; the banner, next after the receipt, offers the exact one.
        val exact = moved.parent
        await { main.onScreen()["Scan exact folder: $exact"] }
        assertEquals(listOf(Uri.fromFile(File(storage, "Pictures/Trip"))), DuplicateScanSession.all().last().trees)
        main.tap("Scan exact folder: $exact")
        assertEquals(listOf(Uri.fromFile(File(exact))), await { DuplicateScanSession.all().last().trees.takeIf { it.single().path == exact } })
    }
}
