package app.iso.gk.edit

import android.graphics.BitmapFactory
import androidx.lifecycle.ViewModelProvider
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.tap
import app.iso.gk.ui.edit.PhotoEditActivity
import app.iso.gk.viewmodel.SaveImageViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Albums tab -> Camera -> long-press a photo -> Edit photo: edits stack in the history, undo steps back, save writes a copy. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoEditJobTest {
    @Test
    fun rotateAddEmojiUndoAndSave() {
        val main = EditorRun.fromCamera(listOf(EditorRun.media("photo.jpg", "color=c=red:size=160x120")), "Edit photo")
        val editor = FromStart.next(main, PhotoEditActivity::class.java)
        FromStart.await { editor.photoHistory.size.takeIf { it == 1 } }
        editor.tap("Rotate")
        FromStart.await { editor.photoHistory.size.takeIf { it == 2 } }
        editor.tap("Emoji")
        editor.tap("\uD83D\uDE00")
        FromStart.await { editor.photoHistory.size.takeIf { it == 3 } }
        editor.tap("Undo")
        assertEquals(1, editor.photoHistoryIndex)
        editor.tap("Save")
        val saves = ViewModelProvider(editor)[SaveImageViewModel::class.java]
        assertEquals(true, FromStart.await { saves.saveImage.value })
        assertNotNull(editor.contentResolver.openInputStream(saves.savedUri!!)!!.use { BitmapFactory.decodeStream(it) })
    }
}
