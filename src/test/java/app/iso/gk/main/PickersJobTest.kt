/*
 * Runs two jobs from a started app on three seeded JPEGs. One is the duplicate finder, held behind
 * an all-files access prompt until the app op is allowed. The other is the viewer's Move, whose
 * intent is handed to MovePickerActivity. Both tests open the Camera album through the first
 * on-screen text starting with "Camera". Access is switched through Robolectric's AppOpsManager
 * shadow, and changed mid-test to stand for the user granting it in Settings.
 */
package app.iso.gk.main

import android.app.Activity
import android.app.AppOpsManager
import android.view.View
import android.view.ViewGroup
import app.iso.gk.R
import app.iso.gk.main.FromStart.idle
import app.iso.gk.ui.MovePickerActivity
import app.iso.gk.ui.viewer.VideoPlayerActivity
import org.robolectric.Robolectric
import android.os.Process
import android.provider.Settings
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The all-files access prompt and the viewer's move picker (which returns the queued move), from the start. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PickersJobTest {
    /**
     * Camera gets two images and Screenshots one, and the final file count in the move test builds
     * on that.
     */
    private fun start() = FromStart.start {
        add(File(storage, "DCIM/Camera/a.jpg"), TestMediaStore.IMAGE, "image/jpeg")
        add(File(storage, "DCIM/Camera/b.jpg"), TestMediaStore.IMAGE, "image/jpeg")
        add(File(storage, "Pictures/Screenshots/s.jpg"), TestMediaStore.IMAGE, "image/jpeg")
    }

    /**
     * Depth-first search for media tiles, marked by an Int tag under R.id.albumLoopIdentity; a
     * tagged view is kept without looking inside it, and tiles come back in child order.
     */
    private fun tiles(view: View): List<View> = when {
        view.getTag(R.id.albumLoopIdentity) is Int -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { tiles(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Sets the MANAGE_EXTERNAL_STORAGE app op for this app's uid and package; MODE_IGNORED stands
     * for denied and MODE_ALLOWED for granted.
     */
    private fun allFilesAccess(mode: Int) = RuntimeEnvironment.getApplication().let {
        shadowOf(it.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), it.packageName, mode)
    }

    @Test
    fun duplicateFinderAsksForAllFilesAccessOpensSettingsAndGoesOnOnceGranted() {
        allFilesAccess(AppOpsManager.MODE_IGNORED)
        val main = start()
        main.tap(await { main.onScreen().keys.firstOrNull { it.startsWith("Camera") } })
        main.tap("Find likely duplicates")
        assertTrue(main.onScreen().keys.toString(), "Allow file access" in main.onScreen())
        main.tap("Open settings")
        // Opening settings must launch the per-app all-files access screen, and while access is
        // still denied the prompt must not let the finder through.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(main).nextStartedActivity.action)
        assertTrue("New duplicate scan" !in main.onScreen())
        // The user allows it in Settings and comes back: the finder opens.
        allFilesAccess(AppOpsManager.MODE_ALLOWED)
        main.tap("Find likely duplicates")
        await { main.onScreen()["Group 1 of 1 · 2 versions"] }
    }

    @Test
    fun viewersMovePickerMovesToTheChosenAlbumAndReturnsTheQueuedMove() {
        val main = start()
        main.tap(await { main.onScreen().keys.firstOrNull { it.startsWith("Camera") } })
        await { tiles(main.window.decorView).firstOrNull() }.performClick()
        val viewer = FromStart.next(main, VideoPlayerActivity::class.java)
        viewer.tap("Move")
        val move = shadowOf(viewer).nextStartedActivityForResult.intent
        val picker = Robolectric.buildActivity(MovePickerActivity::class.java, move).setup().get().also { idle() }
        picker.tap(await { picker.onScreen().keys.firstOrNull { it.startsWith("Screenshots") } })
        // The system asks the user to allow the change (an intent sender); the user allows it.
        val consent = await { shadowOf(picker).lastIntentSenderRequest }
        picker.activityResultRegistry.dispatchResult(consent.requestCode, Activity.RESULT_OK, null)
        // The picker queues the move to the chosen album and hands the queued request back to the viewer.
        await { picker.isFinishing.takeIf { it } }
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // 0 is the default for a missing extra, so a non-zero id shows that a queued request was
        // returned.
        assertTrue(shadowOf(picker).resultIntent.getLongExtra("move_queue_request_id", 0L) != 0L)
        // The folder holds s.jpg plus the moved photo, because TestMediaStore.update renames the
        // file on disk when relative_path changes.
        await { File(storage, "Pictures/Screenshots").list()?.takeIf { it.size == 2 } }
    }
}
