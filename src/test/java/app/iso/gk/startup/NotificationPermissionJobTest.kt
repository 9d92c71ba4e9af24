package app.iso.gk.startup

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.view.View
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.idle
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.shownFragment
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.FromStart.tiles
import app.iso.gk.main.TestMediaStore
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.album.AlbumInfoFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Notifications are posted only with permission: a recycle from the Camera album, first refused, then allowed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class NotificationPermissionJobTest {
    /** Opens [album] from the Albums tab, long-presses its photo and confirms Delete. */
    private fun MainActivity.recycleIn(album: String) {
        await { onScreen()[album] }()
        idle()
        await { tiles(shownFragment<AlbumInfoFragment>().requireView()).firstOrNull() }.performLongClick()
        idle()
        tap("Delete")
        tap("OK")
    }

    @Test
    fun deleteAsksForNotificationsAndPostsItsNoticeOnlyOnceAllowed() {
        val beach = File(storage, "DCIM/Camera/beach.jpg")
        val forest = File(storage, "Pictures/Trip/forest.jpg")
        val activity = FromStart.start {
            add(beach, TestMediaStore.IMAGE, "image/jpeg")
            add(forest, TestMediaStore.IMAGE, "image/jpeg")
        }
        val notices = shadowOf(activity.getSystemService(NotificationManager::class.java))
        activity.recycleIn("Camera")
        // Not allowed yet: the app asks; the user refuses; the photo is recycled all the same, with no notification.
        val ask = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), ask.requestedPermissions.toList())
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        await { (!beach.exists()).takeIf { it } }
        // The delete's banner shows on screen with its Undo.
        await { activity.onScreen()["Delete complete"] }
        assertTrue(activity.onScreen().keys.toString(), "Undo" in activity.onScreen())
        assertTrue(notices.allNotifications.toString(), notices.allNotifications.isEmpty())
        // Allowed: the next delete asks nothing and posts its notice.
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        activity.recycleIn("Trip")
        await { (!forest.exists()).takeIf { it } }
        assertSame(ask, shadowOf(activity).lastRequestedPermission)
        await { notices.allNotifications.takeIf { it.isNotEmpty() } }
    }
}
