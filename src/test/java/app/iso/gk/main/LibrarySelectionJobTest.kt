/*
 * Runs one selection job through the Library grid from a fresh start with two images and one clip.
 * The clip's tile is found by its "0:00" length label and long-pressed to open a selection. Each
 * action is checked by its effect, not by what is drawn: favourite through FavoritesViewModel, pin
 * through PinStore, select all through the "3 items" count, share and details through the next
 * started activity, and delete through the file arriving in the recycle bin and leaving storage.
 * Each action ends the selection, so every step begins with a new long press.
 */
package app.iso.gk.main

import android.content.Intent
import android.view.View
import app.iso.gk.R
import app.iso.gk.main.FromStart.idle
import app.iso.gk.main.FromStart.longTap
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.shownFragment
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.ui.QuickSendActivity
import app.iso.gk.ui.info.DetailsMediaActivity
import app.iso.gk.ui.mainnavigation.AlbumsFragment
import app.iso.gk.utils.MediaArrivals
import app.iso.gk.utils.PinStore
import app.iso.gk.utils.RecycleBinUtil
import app.iso.gk.viewmodel.FavoritesViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The Library tab's selection, from the start. A class of its own: after an earlier
 * test in the same process, Compose under Robolectric no longer recomposes the Library grid.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LibrarySelectionJobTest {
    @Test
    fun librarySelectionFavouritesPinsSelectsAllSharesShowsDetailsAndDeletesToTheBin() {
        val activity = FromStart.start {
            add(File(storage, "DCIM/Camera/0_beach.jpg"), TestMediaStore.IMAGE, "image/jpeg")
            add(File(storage, "Pictures/Screenshots/1_screen.jpg"), TestMediaStore.IMAGE, "image/jpeg")
            add(File(storage, "DCIM/Camera/2_clip.mp4"), TestMediaStore.VIDEO, "video/mp4")
        }
        // Notifications were allowed earlier, so the delete starts at once.
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val app = RuntimeEnvironment.getApplication() as App
        activity.shownFragment<AlbumsFragment>().requireView().findViewById<View>(R.id.btnHeaderLibrary).performClick()
        idle()
        // The clip's tile shows its length.
        FromStart.await { activity.onScreen()["0:00"] }
        // Taken before any action, so the favourite and pin checks compare against this clip's own
        // id and identity. The item's name is matched without its extension, and single fails if
        // no item, or more than one, is named 2_clip.
        val clip = app.libraryViewModel.mediaItems.value!!.single { it.name == "2_clip" }
        activity.longTap("0:00")
        activity.tap(activity.getString(R.string.selection_favorite))
        val favourites = androidx.lifecycle.ViewModelProvider(activity)[FavoritesViewModel::class.java].favorites
        // An empty observer keeps the LiveData active, so its value is filled in and the await
        // below can see the favourite arrive.
        favourites.observeForever { }
        assertEquals(listOf(clip.id), FromStart.await { favourites.value?.takeIf { it.isNotEmpty() } }.map { it.id })
        activity.longTap("0:00")
        activity.tap(activity.getString(R.string.pin))
        FromStart.await { PinStore.media(activity).takeIf { MediaArrivals.identity(clip) in it } }
        activity.longTap("0:00")
        activity.tap(activity.getString(R.string.select_all))
        // The visible keys are passed as the message, so a failure reports what text was on screen
        // instead of only a missing count.
        assertTrue(activity.onScreen().keys.toString(), "3 items" in activity.onScreen())
        activity.tap(activity.getString(R.string.share))
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(QuickSendActivity::class.java.name, share.component?.className)
        // Select all is still in effect when share is tapped, so all three items are sent as
        // stream URIs.
        assertEquals(3, share.getParcelableArrayListExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.size)
        activity.longTap("0:00")
        activity.tap(activity.getString(R.string.details))
        assertEquals(DetailsMediaActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        activity.longTap("0:00")
        activity.tap(activity.getString(R.string.delete))
        activity.tap(activity.getString(android.R.string.ok))
        FromStart.await { File(RecycleBinUtil.recycleBinDirectory, "2_clip.mp4").takeIf { it.isFile } }
        // The move to the bin leaves nothing behind, so the original path must be gone as well.
        assertTrue(File(storage, "DCIM/Camera/2_clip.mp4").exists().not())
    }
}
