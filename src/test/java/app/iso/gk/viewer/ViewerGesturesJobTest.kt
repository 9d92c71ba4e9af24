package app.iso.gk.viewer

import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import app.iso.gk.R
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.idle
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.TestMediaStore
import app.iso.gk.ui.viewer.VideoPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * In the viewer, two fingers zoom the photo, one finger dragged sideways scrubs the
 * clip, which resumes there when it is shown again; taps in the centre: a double tap pauses, a triple
 * tap favourites. A class of its own: the Library grid of GesturesJobTest needs a process without an earlier viewer.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ViewerGesturesJobTest {
    /** Sends the fingers' x positions of each step (y = 800 px) to [view]: downs, moves, then ups. */
    private fun touch(view: View, vararg steps: FloatArray) {
        val time = SystemClock.uptimeMillis()
        var n = 0
        fun send(action: Int, at: FloatArray) {
            val properties = Array(at.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(at.size) { MotionEvent.PointerCoords().apply { x = at[it]; y = 800f } }
            MotionEvent.obtain(time, time + 16L * n++, action, at.size, properties, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
                .also { view.dispatchTouchEvent(it) }.recycle()
        }
        val first = steps.first()
        send(MotionEvent.ACTION_DOWN, first.copyOf(1))
        if (first.size > 1) send(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), first)
        steps.drop(1).forEach { send(MotionEvent.ACTION_MOVE, it) }
        if (first.size > 1) send(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), steps.last())
        send(MotionEvent.ACTION_UP, steps.last().copyOf(1))
    }

    @Test
    fun twoFingersZoomThePhotoAndASidewaysDragScrubsTheClip() {
        val clip = File(storage, "DCIM/Camera/1_clip.mp4").apply { parentFile?.mkdirs() }
        ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=20", "-pix_fmt", "yuv420p", clip.path)
            .inheritIO().start().waitFor()
        val main = FromStart.start {
            add(File(storage, "DCIM/Camera/2_beach.jpg"), TestMediaStore.IMAGE, "image/jpeg", modified = 2_000)
            add(clip, TestMediaStore.VIDEO, "video/mp4", modified = 1_000, duration = 20_000)
        }
        main.tap(await { main.onScreen().keys.firstOrNull { it.startsWith("Camera") } })
        await { tiles(main.window.decorView).firstOrNull() }.performClick()
        val viewer = FromStart.next(main, VideoPlayerActivity::class.java)
        assertEquals("2_beach.jpg", viewer.currentMedia?.nameRaw)
        val screen = viewer.window.decorView
        val photo = viewer.findViewById<com.otaliastudios.zoom.ZoomImageView>(R.id.photoView)
        await { photo.engine.contentWidth.takeIf { it > 0 } }
        // Fingers 200 px apart spread to 300: the photo zooms 1.5x.
        touch(screen, floatArrayOf(500f, 700f), floatArrayOf(475f, 725f), floatArrayOf(450f, 750f))
        idle()
        assertEquals(1.5f, photo.engine.zoom, 0.05f)

        viewer.tap("Next media; double tap to forward 10 seconds")
        val player = viewer.findViewById<androidx.media3.ui.PlayerView>(R.id.playerView).player!!
        await { player.duration.takeIf { it > 0 } }
        player.pause(); player.seekTo(0); idle()
        // Half the screen's width to the right: half of the clip's 20 s.
        val half = screen.width / 2f
        touch(screen, floatArrayOf(100f), floatArrayOf(140f), floatArrayOf(100f + half / 2), floatArrayOf(100f + half))
        assertEquals(10_000f, player.currentPosition.toFloat(), 600f)
        assertTrue("a scrub leaves a paused clip paused", !player.playWhenReady)

        // Over to the photo and back: the clip starts again at the second it was left at.
        viewer.tap("Next media; double tap to forward 10 seconds")
        viewer.tap("Next media; double tap to forward 10 seconds")
        assertEquals("1_clip.mp4", viewer.currentMedia?.nameRaw)
        await { player.duration.takeIf { it > 0 } }
        // (It plays on while the taps settle: at most a few seconds past 10.)
        assertTrue("${player.currentPosition}", player.currentPosition in 9_500L..14_000L)

        // The centre: a double tap pauses the playing clip, a triple tap favourites it.
        player.play(); idle()
        val center = floatArrayOf(screen.width / 2f)
        repeat(2) { touch(screen, center) }
        idle()
        assertTrue("a double tap pauses", !player.playWhenReady)
        repeat(3) { touch(screen, center) }
        await { viewer.findViewById<View>(R.id.btnFavorite).isSelected.takeIf { it } }
    }
}
