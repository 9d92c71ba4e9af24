package app.iso.gk.screens

import android.app.Activity
import android.view.View
import app.iso.gk.R
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.destination
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.ScreenLook
import app.iso.gk.main.ScreenLook.look
import app.iso.gk.main.ScreenLook.touch
import app.iso.gk.main.TestMediaStore
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.viewer.VideoPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The screens near the start on a phone of 360 by 740 dp: each is reached by touch and shows every control it uses. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xxhdpi")
class ScreenWalkTest {
    private fun Activity.shows(name: String, meant: Set<String> = emptySet()) = assertEquals(name, emptyList<String>(), look(name) - meant)

    @Test
    fun theScreensNearTheStartAreReachedByTouchAndShowEveryControl() {
        val first = FromStart.start {
            add(File(storage, "DCIM/Camera/0_beach.jpg"), TestMediaStore.IMAGE, "image/jpeg")
            add(File(storage, "Pictures/Screenshots/1_screen.jpg"), TestMediaStore.IMAGE, "image/jpeg")
            add(File(storage, "DCIM/Camera/2_clip.mp4"), TestMediaStore.VIDEO, "video/mp4")
        }
        // The first start asks about the app lock, over the first-time theme sheet.
        first.touch("Not now")
        first.touch("Continue")
        val main = FromStart.resumed<MainActivity>()
        main.shows("albums")
        val bar = main.findViewById<View>(R.id.nav_view)
        for ((tab, id) in listOf(R.string.favorites to R.id.favoritesFragment, R.string.music to R.id.musicAlbumsFragment, R.string.files to R.id.filesFragment)) {
            main.touch(main.getString(tab), bar)
            assertEquals(id, main.destination())
            // The Music tab's category header stands in the toolbar in place of its own title, and shows that title itself.
            main.shows(main.getString(tab), setOf("AppCompatTextView \"Music albums\" is 0x88 px"))
        }
        main.touch(main.getString(R.string.settings), bar)
        main.shows("settings")
        main.touch(main.getString(R.string.close))
        main.touch(main.getString(R.string.albums), bar)
        // On a phone the header keeps its actions in a panel that opens from the toolbar.
        main.touch("Show header actions")
        ScreenLook.touch(main.findViewById<View>(R.id.btnHeaderLibrary))
        assertEquals(R.id.libraryFragment, main.destination())
        main.shows("library")
        main.touch(main.getString(R.string.albums), bar)
        main.touch("Camera")
        assertEquals(R.id.albumInfoFragment, main.destination())
        main.shows("album")
        ScreenLook.touch(main.findViewById<View>(R.id.card))
        FromStart.next(main, VideoPlayerActivity::class.java).shows("viewer")
    }
}
