package app.iso.gk.main

import app.iso.gk.R
import app.iso.gk.main.FromStart.destination
import app.iso.gk.main.FromStart.navHost
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** Issue 10: the main screen, its Library and Albums tabs, album contents and the recycle bin, from the start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MainScreenJobsTest {
    private fun start(): MainActivity = FromStart.start {
        add(File(storage, "DCIM/Camera/0_beach.jpg"), TestMediaStore.IMAGE, "image/jpeg")
        add(File(storage, "Pictures/Screenshots/1_screen.jpg"), TestMediaStore.IMAGE, "image/jpeg")
        add(File(storage, "DCIM/Camera/2_clip.mp4"), TestMediaStore.VIDEO, "video/mp4")
    }

    @Test
    fun landingTabShowsSeededAlbumsAndTabsSwitch() {
        val activity = start()
        assertEquals(R.id.albumsFragment, activity.destination())
        val screen = activity.onScreen().keys
        assertTrue(screen.toString(), "Camera" in screen && "Screenshots" in screen)
        activity.tap(activity.getString(R.string.favorites))
        assertEquals(R.id.favoritesFragment, activity.destination())
        activity.tap(activity.getString(R.string.albums))
        assertEquals(R.id.albumsFragment, activity.destination())
    }

    @Test
    fun openingAnAlbumShowsItsMedia() {
        val activity = start()
        activity.tap("Camera")
        assertEquals(R.id.albumInfoFragment, activity.destination())
        val fragment = activity.navHost().childFragmentManager.primaryNavigationFragment!!
        assertEquals("Camera", fragment.requireArguments().getString("albumNameKey"))
        // The album's clip shows its length on its tile.
        assertTrue(activity.onScreen().keys.toString(), "0:00" in activity.onScreen())
    }
}
