/*
 * Turns a green still into a video with the photo editor's Fade in tool, then saves it from the
 * video editor. The new video's path reaches that editor in its intent, and ffprobe checks the
 * lengths of the made and saved files.
 */
package app.iso.gk.edit

import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.tap
import app.iso.gk.ui.edit.PhotoEditActivity
import app.iso.gk.ui.edit.VideoEditActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Albums tab -> Camera -> long-press a photo -> Edit photo -> Fade in: the photo becomes a video the video editor saves. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoToVideoJobTest {
    @Test
    fun photoWithAFadeBecomesAVideo() {
        val main = EditorRun.fromCamera(listOf(EditorRun.media("still.jpg", "color=c=green:size=160x120")), "Edit photo")
        val editor = FromStart.next(main, PhotoEditActivity::class.java)
        // A first history entry shows the photo has loaded before any tool is tapped.
        FromStart.await { editor.photoHistory.size.takeIf { it == 1 } }
        editor.tap("Fade in")
        FromStart.await { shadowOf(editor).peekNextStartedActivity() }
        val video = FromStart.next(editor, VideoEditActivity::class.java)
        val made = File(video.intent.getStringExtra("created_photo_video_path")!!)
        assertEquals(5.0, EditorRun.duration(made), 0.3)
        // Robolectric's retriever is told the made video's size and length before the editor saves
        // it.
        EditorRun.describe(made)
        // The saved copy keeps more than 4.5 of the 5 s.
        assertTrue(EditorRun.duration(EditorRun.saveCopy(video)) > 4.5)
    }
}
