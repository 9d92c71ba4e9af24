package app.iso.gk.edit

import android.app.Activity
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.lifecycle.ViewModelProvider
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.node
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.tap
import app.iso.gk.ui.edit.TextCompositionActivity
import app.iso.gk.ui.edit.TextResizeHandle
import app.iso.gk.ui.edit.TextSelectionOutline
import app.iso.gk.ui.edit.VideoEditActivity
import app.iso.gk.viewmodel.EditVideoViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Albums tab -> Camera -> long-press a clip -> Edit video -> Text: two sections, the first word by word at a faster
 * rate, the second dragged to the top, resized and timed from 2 s to 4 s with "Set at playhead"; they come back as
 * the editor's input, then save.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TimedTextJobTest {
    @Test
    fun timedTextOverAVideoThenSave() {
        val main = EditorRun.fromCamera(listOf(EditorRun.media("talk.mp4", "color=c=blue:size=160x120:rate=10:duration=5")), "Edit video")
        val editor = FromStart.next(main, VideoEditActivity::class.java)
        val edits = ViewModelProvider(editor)[EditVideoViewModel::class.java]
        FromStart.await { edits.rawVideoReady.value?.takeIf { it } }
        editor.tap("Text")
        val text = FromStart.next(editor, TextCompositionActivity::class.java)
        FromStart.await { text.takeIf { !it.processing && it.width > 0 } }
        EditorRun.type(text, "Hello there")
        text.tap("Word captions")
        text.tap("Show words faster")
        text.tap("Show words faster")
        // A section added and removed again while selected, as the last one.
        text.tap("Add text section")
        text.tap("Remove selected text section")
        text.tap("Add text section")
        EditorRun.type(text, "Big")
        val outline = EditorRun.views(text.window.decorView).first { it.background is TextSelectionOutline } as ViewGroup
        EditorRun.dragBy(outline, 0f, -150f)
        EditorRun.dragBy(EditorRun.views(outline).first { it is TextResizeHandle }, 0f, 40f)
        text.tap("Undo text edit")
        text.tap("Redo text edit")
        // The preview's playhead at 2 s and at 4 s sets the second section's start and end.
        listOf(0.4f to "Set start to the current position", 0.8f to "Set end to the current position").forEach { (at, capture) ->
            text.node("Text preview timeline").config[SemanticsActions.SetProgress].action!!(at)
            FromStart.idle()
            text.tap(capture)
        }
        assertEquals(listOf("In · Start\n0:02.0", "Out · End\n0:04.0"), text.onScreen().keys.filter { it.startsWith("In ·") || it.startsWith("Out ·") })
        text.tap("Apply text")
        val result = FromStart.await(1000) { shadowOf(text).resultIntent?.takeIf { it.hasExtra("pip_result") } }
        assertEquals(Activity.RESULT_OK, shadowOf(text).resultCode)
        shadowOf(editor).receiveResult(text.intent, Activity.RESULT_OK, result)
        FromStart.await { edits.inputPath.takeIf { it == result.getStringExtra("pip_result") } }
        val made = File(edits.inputPath!!)
        // Rows of white text: the first section's words are over by 0.57 s at 3.5 words a second (at 2.5 the second
        // word would still show at 0.7 s); the second section shows from 2 s to 4 s at the top, taller than the
        // default 10 px text.
        val (early, late, timed, over) = listOf(0.1, 0.7, 3.0, 4.5).map { bright(made, it) }
        assertTrue(early.drop(60).sum() > 0)
        assertEquals(0, late.sum())
        assertTrue(timed.take(60).count { it > 0 } > 14)
        assertEquals(0, over.sum())
        EditorRun.describe(made)
        assertEquals(5.0, EditorRun.duration(EditorRun.saveCopy(editor)), 0.3)
    }

    /** Text-white pixels in each row of [file]'s picture at [seconds]. */
    private fun bright(file: File, seconds: Double): List<Int> {
        val (width, height) = EditorRun.size(file)
        val gray = ProcessBuilder("ffmpeg", "-v", "error", "-ss", "$seconds", "-i", file.path, "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "gray", "-")
            .start().inputStream.readBytes()
        return (0 until height).map { y -> (0 until width).count { x -> (gray[y * width + x].toInt() and 0xFF) > 150 } }
    }
}
