package app.iso.gk.edit

import android.app.Activity
import android.graphics.BitmapFactory
import androidx.lifecycle.ViewModelProvider
import app.iso.gk.R
import app.iso.gk.edit.EditorRun.app
import app.iso.gk.ui.edit.PhotoEditActivity
import app.iso.gk.ui.edit.TextCompositionActivity
import app.iso.gk.ui.edit.VideoEditActivity
import app.iso.gk.utils.SelectionActions
import app.iso.gk.viewmodel.EditVideoViewModel
import app.iso.gk.viewmodel.SaveImageViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Photo editor and timed text over a video, opened from the selection as the app does. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoEditJobTest {
    @Test
    fun rotateAddEmojiUndoAndSave() {
        val host = EditorRun.host()
        SelectionActions.editOrMerge(host, listOf(EditorRun.media("photo.jpg", "color=c=red:size=160x120")))
        val editor = EditorRun.opened<PhotoEditActivity>(host)
        EditorRun.idleUntil { editor.photoHistory.size == 1 }
        editor.performPhotoTool(R.id.btnPhotoRotate)
        EditorRun.idleUntil { editor.photoHistory.size == 2 }
        editor.onEmojiClicked("\uD83D\uDE00")
        EditorRun.idleUntil { editor.photoHistory.size == 3 }
        EditorRun.tap(editor.window.decorView, app.getString(R.string.editor_undo))
        assertEquals(1, editor.photoHistoryIndex)
        EditorRun.tap(editor.window.decorView, app.getString(R.string.save))
        val saves = ViewModelProvider(editor)[SaveImageViewModel::class.java]
        EditorRun.idleUntil(60) { saves.saveImage.value != null }
        assertEquals(true, saves.saveImage.value)
        assertNotNull(app.contentResolver.openInputStream(saves.savedUri!!)!!.use { BitmapFactory.decodeStream(it) })
    }

    @Test
    fun timedTextOverAVideo() {
        val host = EditorRun.host()
        SelectionActions.editOrMerge(host, listOf(EditorRun.media("talk.mp4")))
        val editor = EditorRun.opened<VideoEditActivity>(host)
        val edits = ViewModelProvider(editor)[EditVideoViewModel::class.java]
        EditorRun.idleUntil { edits.rawVideoReady.value == true }
        EditorRun.describe(File(edits.inputPath!!))
        editor.performVideoTool(R.id.btnText)
        val request = shadowOf(editor).nextStartedActivityForResult.intent
        val text = Robolectric.buildActivity(TextCompositionActivity::class.java, request).setup().get()
        EditorRun.idleUntil { !text.processing && text.width > 0 }
        EditorRun.type(text.window.decorView, "Hello there")
        EditorRun.click(text.window.decorView, "Words / lines")
        EditorRun.click(text.window.decorView, "Motion")
        EditorRun.click(text.window.decorView, "Save")
        EditorRun.idleUntil(60) { shadowOf(text).resultIntent?.getStringExtra("pip_result") != null }
        val result = shadowOf(text).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(text).resultCode)
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, result)
        EditorRun.idleUntil { edits.inputPath == result.getStringExtra("pip_result") }
        assertEquals(2.0, EditorRun.duration(File(edits.inputPath!!)), 0.3)
    }
}
