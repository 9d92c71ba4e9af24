package app.iso.gk.edit

import android.app.Activity
import androidx.lifecycle.ViewModelProvider
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.tap
import app.iso.gk.ui.edit.TextCompositionActivity
import app.iso.gk.ui.edit.VideoEditActivity
import app.iso.gk.viewmodel.EditVideoViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Albums tab -> Camera -> long-press a clip -> Edit video -> Text: timed words come back as the editor's input, then save. */
@RunWith(RobolectricTestRunner::class)
class TimedTextJobTest {
    @Test
    fun timedTextOverAVideoThenSave() {
        val main = EditorRun.fromCamera(listOf(EditorRun.media("talk.mp4")), "Edit video")
        val editor = FromStart.next(main, VideoEditActivity::class.java)
        val edits = ViewModelProvider(editor)[EditVideoViewModel::class.java]
        FromStart.await { edits.rawVideoReady.value?.takeIf { it } }
        editor.tap("Text")
        val text = FromStart.next(editor, TextCompositionActivity::class.java)
        FromStart.await { text.takeIf { !it.processing && it.width > 0 } }
        EditorRun.type(text, "Hello there")
        text.tap("Words / lines")
        text.tap("Motion")
        text.tap("Save")
        val result = FromStart.await(1000) { shadowOf(text).resultIntent?.takeIf { it.hasExtra("pip_result") } }
        assertEquals(Activity.RESULT_OK, shadowOf(text).resultCode)
        shadowOf(editor).receiveResult(text.intent, Activity.RESULT_OK, result)
        FromStart.await { edits.inputPath.takeIf { it == result.getStringExtra("pip_result") } }
        EditorRun.describe(File(edits.inputPath!!))
        assertEquals(2.0, EditorRun.duration(EditorRun.saveCopy(editor)), 0.3)
    }
}
