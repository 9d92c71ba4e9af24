package app.iso.gk.edit

import app.iso.gk.main.FromStart
import app.iso.gk.ui.edit.MergeActivity
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Create video from a clip without sound and a photo (a class of its own: a merge leaves process-wide state, as on a device). */
@RunWith(RobolectricTestRunner::class)
class MergeSoundTrackJobTest {
    @Test
    fun aClipWithoutSoundBeforeAPhotoLeavesTheVideoItsSoundTrack() {
        val quiet = File(FromStart.storage, "DCIM/Camera/quiet.mp4").apply { parentFile?.mkdirs() }
        val args = arrayOf("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=2", "-g", "5", "-pix_fmt", "yuv420p", "-y", quiet.path)
        assertTrue(ReturnCode.isSuccess(FFmpegKit.executeWithArguments(args).returnCode))
        EditorRun.describe(quiet)
        val main = EditorRun.fromCamera(listOf(quiet, EditorRun.media("b.jpg", "color=c=red:size=160x120")), "Create video")
        FromStart.await { shadowOf(main).peekNextStartedActivity() }
        val saved = EditorRun.saveCopy(FromStart.next(main, MergeActivity::class.java))
        // The photo's silent track reaches the join only when the clip before it has a sound track too.
        assertTrue(EditorRun.hasAudio(saved))
        assertEquals(5.0, EditorRun.duration(saved), 0.5)
    }
}
