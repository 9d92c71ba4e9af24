package app.iso.gk.edit

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.lifecycle.ViewModelProvider
import app.iso.gk.R
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.tap
import app.iso.gk.ui.edit.VideoEditActivity
import app.iso.gk.utils.FFmpegProcessState
import app.iso.gk.viewmodel.EditVideoViewModel
import java.io.File
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** Albums tab -> Camera -> long-press a clip -> Edit video: the preview's sound button, then every edit (a trim dragged on the filmstrip, crop and filter through their panels) runs FFmpeg and chains, then a copy is saved. */
@RunWith(RobolectricTestRunner::class)
class VideoEditJobTest {
    @Test
    fun cropTrimCutSpeedTurnFilterFlipReverseMuteFadeMusicUndoRedoThenSaveACopy() {
        val song = EditorRun.media("song.m4a", "sine=frequency=440:duration=5")
        val main = EditorRun.fromCamera(listOf(EditorRun.media("clip.mp4", "testsrc=size=160x120:rate=10:duration=4")), "Edit video")
        val editor = FromStart.next(main, VideoEditActivity::class.java)
        val edits = ViewModelProvider(editor)[EditVideoViewModel::class.java]
        FromStart.await { edits.rawVideoReady.value?.takeIf { it } }
        // The preview's sound button, on the player's controller: off, then on again.
        val player = editor.binding.playerView.player!!
        val sound = FromStart.await { editor.binding.playerView.findViewById<View>(R.id.btnVolumeControl).takeIf { it.isShown && it.width > 0 } }
        sound.performClick()
        assertEquals(0f, player.volume)
        sound.performClick()
        assertEquals(1f, player.volume)
        fun edit(vararg taps: String): File {
            val before = edits.inputPath
            taps.forEach { editor.tap(it) }
            return File(FromStart.await { edits.inputPath.takeIf { it != before && edits.processState.value == FFmpegProcessState.PROCESSED } })
                .also(EditorRun::describe)
        }
        // Done pulses (an endless Compose animation) once the crop window is set: frames come every 16 ms
        // of the test clock, as on a device, instead of each vsync moving the clock on (an endless idle).
        ShadowChoreographer.setPaused(true)
        editor.tap("Crop")
        FromStart.await { editor.onScreen()["4:5"] }
        editor.tap("4:5")
        assertEquals(listOf(96, 120), EditorRun.size(edit("Done")))
        // The trim panel's start handle dragged along the filmstrip to its middle: 2 s to 4 s of the clip.
        editor.tap("Trim")
        val strip = editor.binding.layoutTrimVideo.trimFilmstrip
        EditorRun.drag(strip, 7 * editor.resources.displayMetrics.density / strip.width, 0.75f, 0.5f, 0.75f)
        assertEquals(2.0, EditorRun.duration(edit("Done")), 0.3)
        edit("Trim", "Cut out", "Done")
        edit("Faster", "Done")
        // Slowed down, the video grows longer: the trim range is reset to all of it.
        val slow = EditorRun.duration(edit("Slower", "Slower", "Done")) * 1000
        FromStart.await { edits.endTimeMs.takeIf { abs(it - slow) < 300 } }
        assertEquals(listOf(120, 96), EditorRun.size(edit("Rotate")))
        editor.tap("Filters")
        editor.tap("Gray")
        FromStart.await { editor.onScreen()["Preview frame • full-resolution video on Apply"] }
        assertTrue(colorSpread(edits.inputPath!!) > 100)
        assertTrue(colorSpread(edit("应用滤镜").path) < 10)
        edit("Flip horizontally")
        edit("Reverse")
        assertFalse(EditorRun.hasAudio(edit("Remove audio")))
        edit("Fade in")
        editor.tap("Music")
        editor.tap("Add background music")
        val pick = shadowOf(editor).nextStartedActivityForResult
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(song)))
        FromStart.idle()
        val mixed = edit("Done")
        assertTrue(EditorRun.hasAudio(mixed))
        editor.tap("Undo")
        assertEquals(false, EditorRun.hasAudio(File(edits.inputPath!!)))
        editor.tap("Redo")
        assertEquals(mixed.path, edits.inputPath)
        // The free edition's copy carries the signature: it is a new encode, not the edit's bytes.
        val copy = EditorRun.saveCopy(editor)
        val saved = copy.readBytes()
        assertTrue(saved.isNotEmpty() && !saved.contentEquals(mixed.readBytes()))
        // The copy keeps the crop (turned a quarter since).
        assertEquals(listOf(120, 96), EditorRun.size(copy))
    }

    /** How far apart the red, green and blue of one pixel of [path]'s first frame lie at most: 0 for gray. */
    private fun colorSpread(path: String): Int = ProcessBuilder("ffmpeg", "-v", "error", "-i", path, "-frames:v", "1", "-f", "rawvideo",
        "-pix_fmt", "rgb24", "-").start().inputStream.readBytes().map { it.toInt() and 0xFF }.chunked(3).maxOf { it.max() - it.min() }
}
