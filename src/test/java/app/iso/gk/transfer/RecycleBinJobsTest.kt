package app.iso.gk.transfer

import android.Manifest
import android.view.View
import androidx.lifecycle.ViewModelProvider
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
import app.iso.gk.utils.RecycleBinUtil
import app.iso.gk.viewmodel.FavoritesViewModel
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The recycle bin's jobs (and a favorite's recovery) from the program's start: Albums tab, an album, a long-pressed tile, Delete. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [MediaScanShadow::class])
class RecycleBinJobsTest {
    /** The media tiles the album shows (each hosted row keeps its view holder in its frame's tag). */
    @Test
    fun deletedFavoriteGoesToTheBinAndUndoBringsItBackAsAFavorite() {
        val photo = File(storage, "DCIM/Camera/beach.jpg")
        val activity = FromStart.start { add(photo, TestMediaStore.IMAGE, "image/jpeg") }
        // Notifications were allowed earlier, so the delete starts at once.
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.tap("Camera")
        val album = activity.shownFragment<AlbumInfoFragment>()
        await { tiles(album.requireView()).firstOrNull() }.performLongClick()
        idle()
        val favorites = ViewModelProvider(activity)[FavoritesViewModel::class.java]
        activity.tap("Favorite")
        await { favorites.favorites.value?.takeIf { it.size == 1 } }
        if ("Delete" !in activity.onScreen()) tiles(album.requireView()).first().performLongClick().also { idle() }
        activity.tap("Delete")
        activity.tap("OK")
        await { (!photo.exists()).takeIf { it } }
        assertTrue(File(RecycleBinUtil.recycleBinDirectory, "beach.jpg").isFile)
        // Undo in the dock brings the photo back where it was.
        await { activity.onScreen()["Undo"] }()
        await { photo.isFile.takeIf { it } }
        // The favorite removed with the recycle is recovered with the restore.
        await { favorites.favorites.value?.singleOrNull { it.name == "beach" } }
    }
}
