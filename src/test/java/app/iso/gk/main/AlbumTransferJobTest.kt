package app.iso.gk.main

import android.app.Activity
import app.iso.gk.R
import app.iso.gk.main.FromStart.longTap
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.ui.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The album copy and move, in a process of its own (the album grid stops recomposing in a JVM that ran other starts). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [app.iso.gk.transfer.MediaScanShadow::class])
class AlbumTransferJobTest {
    /** Taps [label] in the album selection drawer once it shows. */
    private fun drawerAction(activity: MainActivity, label: String) {
        FromStart.await { activity.onScreen()[activity.getString(R.string.set_album_cover)] }
        activity.tap(label)
    }

    @Test
    fun albumSelectionCopiesAndMovesIntoAnotherAlbum() {
        val trip = File(storage, "Pictures/Trip")
        val activity = FromStart.start {
            add(File(storage, "DCIM/Camera/0_beach.jpg"), TestMediaStore.IMAGE, "image/jpeg")
            add(File(storage, "Pictures/Screenshots/1_screen.jpg"), TestMediaStore.IMAGE, "image/jpeg")
            add(File(trip, "t.jpg"), TestMediaStore.IMAGE, "image/jpeg")
        }
        // Copy: the album's files also land in the album chosen in the destination sheet.
        activity.longTap("Camera")
        drawerAction(activity, activity.getString(R.string.copy_media))
        FromStart.await { activity.onScreen()["Trip"] }()
        FromStart.await { File(trip, "0_beach.jpg").takeIf { it.isFile } }
        assertTrue(File(storage, "DCIM/Camera/0_beach.jpg").isFile)
        // Move: after the system's write consent the files leave their album.
        activity.longTap("Screenshots")
        drawerAction(activity, activity.getString(R.string.move))
        FromStart.await { activity.onScreen()["Trip"] }()
        val consent = FromStart.await { shadowOf(activity).lastIntentSenderRequest }
        activity.activityResultRegistry.dispatchResult(consent.requestCode, Activity.RESULT_OK, null)
        FromStart.await { File(trip, "1_screen.jpg").takeIf { it.isFile && !File(storage, "Pictures/Screenshots/1_screen.jpg").exists() } }
    }
}
