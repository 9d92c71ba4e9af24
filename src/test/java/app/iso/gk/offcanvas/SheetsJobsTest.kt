package app.iso.gk.offcanvas

import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.TestMediaStore
import app.iso.gk.ui.MainActivity
import app.iso.gk.utils.AlbumCoverChoices
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** The album sheets (details, cover) from the Albums tab. Each sheet job has a class (a process) of its own: the app keeps state in objects that outlive a test. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SheetsJobsTest {
    private fun start(): MainActivity = FromStart.start {
        add(File(storage, "DCIM/Camera/a.jpg"), TestMediaStore.IMAGE, "image/jpeg")
        add(File(storage, "DCIM/Camera/b.jpg"), TestMediaStore.IMAGE, "image/jpeg")
        add(File(storage, "Pictures/Screenshots/c.jpg"), TestMediaStore.IMAGE, "image/jpeg")
    }

    @Test
    fun albumDetailsAndCoverFromTheSelectionDrawer() {
        val activity = start()
        val camera = File(storage, "DCIM/Camera").path
        activity.holdView("Camera")
        activity.tap("Details")
        await { activity.onScreen().keys.firstOrNull { camera in it } }
        activity.tap("Close")
        activity.holdView("Camera")
        activity.tap("Set album cover")
        activity.tap("b.jpg")
        activity.tap("OK")
        // The chosen photo is saved as the album's cover.
        await { AlbumCoverChoices.load(activity, camera).takeIf { it.isNotEmpty() } }
    }
}
