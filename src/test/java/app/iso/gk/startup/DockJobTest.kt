package app.iso.gk.startup

import android.content.Intent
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
import app.iso.gk.ui.album.AlbumInfoFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The progress dock from the start: a copy that waits on a name clash runs on screen, the dock opens it, its receipt undoes it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [app.iso.gk.transfer.MediaScanShadow::class])
class DockJobTest {
    @Test
    fun runningCopyShowsInTheDockWhichOpensItAndItsReceiptUndoesIt() {
        val trip = File(storage, "Pictures/Trip")
        val activity = FromStart.start {
            add(File(storage, "DCIM/Camera/beach.jpg"), TestMediaStore.IMAGE, "image/jpeg")
            add(File(trip, "beach.jpg"), TestMediaStore.IMAGE, "image/jpeg", modified = 1_600_000_000L)
        }
        activity.tap("Camera")
        await { tiles(activity.shownFragment<AlbumInfoFragment>().requireView()).firstOrNull() }.performLongClick()
        idle()
        activity.tap("Copy")
        activity.tap("Trip")
        // The copy waits for the user's choice on the name clash; meanwhile the dock shows it running.
        await { activity.onScreen()["beach.jpg already exists"] }
        await { activity.onScreen()["Hide progress"] }()
        idle()
        // Its panel hidden, the copy stays in the strip above the tabs; a tap there brings the panel back.
        activity.tap("Copying 0 / 1")
        await { activity.onScreen()["Hide progress"] }
        // A tap on the panel's file opens it.
        activity.tap("beach.jpg")
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "beach.jpg", open.action to open.data?.lastPathSegment)
        activity.tap("Keep both")
        await { activity.onScreen()["Copy complete"] }
        // The receipt acts: Undo removes the copy.
        assertEquals(2, trip.list()!!.size)
        activity.tap("Undo")
        await { trip.list()!!.size.takeIf { it == 1 } }
    }
}
