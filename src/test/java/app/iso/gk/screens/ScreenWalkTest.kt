package app.iso.gk.screens

import app.iso.gk.R
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.ScreenLook.look
import app.iso.gk.main.ScreenLook.touch
import app.iso.gk.main.TestMediaStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The screens within a few touches of the start, on a phone of 360 by 740 dp, reached by touch. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xxhdpi")
class ScreenWalkTest {
    @Test
    fun walk() {
        val main = FromStart.start {
            add(File(storage, "DCIM/Camera/0_beach.jpg"), TestMediaStore.IMAGE, "image/jpeg")
            add(File(storage, "Pictures/Screenshots/1_screen.jpg"), TestMediaStore.IMAGE, "image/jpeg")
            add(File(storage, "DCIM/Camera/2_clip.mp4"), TestMediaStore.VIDEO, "video/mp4")
        }
        val problems = mutableListOf<String>()
        problems += main.look("first")
        main.touch("Not now")
        main.touch("Continue")
        val albums = FromStart.resumed<app.iso.gk.ui.MainActivity>()
        problems += albums.look("albums")
        albums.touch(main.getString(R.string.library))
        problems += albums.look("library")
        albums.touch(main.getString(R.string.albums))
        albums.touch("Camera")
        problems += albums.look("album")
        println("PROBLEMS\n" + problems.joinToString("\n"))
    }
}
