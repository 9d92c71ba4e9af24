package app.iso.gk.edit

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.tap
import app.iso.gk.ui.edit.VideoEditActivity
import app.iso.gk.utils.FFmpegProcessState
import app.iso.gk.viewmodel.EditVideoViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Albums tab -> Camera -> long-press a clip -> Edit video: every edit runs FFmpeg and chains, then a copy is saved. */
@RunWith(RobolectricTestRunner::class)
class VideoEditJobTest {
    @Test
    fun trimCutSpeedTurnFlipReverseMuteFadeMusicUndoRedoThenSaveACopy() {
        val song = EditorRun.media("song.m4a", "sine=frequency=440:duration=5")
        val main = EditorRun.fromCamera(listOf(EditorRun.media("clip.mp4", "testsrc=size=160x120:rate=10:duration=4")), "Edit video")
        val editor = FromStart.next(main, VideoEditActivity::class.java)
        val edits = ViewModelProvider(editor)[EditVideoViewModel::class.java]
        FromStart.await { edits.rawVideoReady.value?.takeIf { it } }
        fun edit(vararg taps: String): File {
            val before = edits.inputPath
            taps.forEach { editor.tap(it) }
            return File(FromStart.await { edits.inputPath.takeIf { it != before && edits.processState.value == FFmpegProcessState.PROCESSED } })
                .also(EditorRun::describe)
        }
        edit("Trim", "Done")
        edit("Trim", "Cut out", "Done")
        edit("Faster", "Done")
        assertEquals(listOf(120, 160), EditorRun.size(edit("Rotate")))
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
        val saved = EditorRun.saveCopy(editor).readBytes()
        assertTrue(saved.isNotEmpty() && !saved.contentEquals(mixed.readBytes()))
    }
}
