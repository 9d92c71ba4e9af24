package app.iso.gk.screens

import app.iso.gk.R
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.ScreenLook.look
import app.iso.gk.main.ScreenLook.touch
import app.iso.gk.main.TestMediaStore
import app.iso.gk.ui.MainActivity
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
        val a = FromStart.resumed<MainActivity>()
        problems += a.look("albums")
        fun step(name: String, block: () -> Unit) = runCatching { block(); problems += "-- $name"; problems += FromStart.resumed<android.app.Activity>().look(name) }.onFailure { problems += "STEP $name failed: $it" }
        step("favorites") { a.touch(a.getString(R.string.favorites)) }
        step("music") { a.touch(a.getString(R.string.music)) }
        step("files") { a.touch(a.getString(R.string.files)) }
        step("settings") { a.touch(a.getString(R.string.settings)) }
        step("albums2") { a.onBackPressedDispatcher.onBackPressed(); FromStart.idle(); a.touch(a.getString(R.string.albums)) }
        step("album") { a.touch("Camera") }
        println("PROBLEMS\n" + problems.joinToString("\n"))
    }
}
