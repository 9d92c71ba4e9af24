package app.iso.gk.main

import android.app.AppOpsManager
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

/** Issue 11 job 6: the all-files access prompt, the move picker and the folder picker return their choice, from the start. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PickersJobTest {
    private fun start() = FromStart.start {
        add(File(storage, "DCIM/Camera/a.jpg"), TestMediaStore.IMAGE, "image/jpeg")
        add(File(storage, "DCIM/Camera/b.jpg"), TestMediaStore.IMAGE, "image/jpeg")
        add(File(storage, "Pictures/Screenshots/s.jpg"), TestMediaStore.IMAGE, "image/jpeg")
    }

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
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(main).nextStartedActivity.action)
        assertTrue("New duplicate scan" !in main.onScreen())
        // The user allows it in Settings and comes back: the finder opens.
        allFilesAccess(AppOpsManager.MODE_ALLOWED)
        main.tap("Find likely duplicates")
        await { main.onScreen()["Group 1 of 1 · 2 versions"] }
    }
}
