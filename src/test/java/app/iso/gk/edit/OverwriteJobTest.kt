package app.iso.gk.edit

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.ui.edit.VerifiedMediaOverwrite
import java.io.File
import java.io.IOException
import java.io.OutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.app.Activity
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import app.iso.gk.R
import app.iso.gk.ui.edit.VideoEditActivity
import app.iso.gk.utils.FFmpegProcessState
import app.iso.gk.utils.SelectionActions
import app.iso.gk.viewmodel.EditVideoViewModel

/** Overwriting an original keeps a verified backup and writes it back when the overwrite breaks. */
@RunWith(RobolectricTestRunner::class)
class OverwriteJobTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun editorOverwritesTheGalleryOriginal() {
        val item = EditorRun.media("keep.mp4")
        val original = File(item.folderPath, "keep.mp4")
        val before = original.readBytes()
        val host = EditorRun.host()
        SelectionActions.editOrMerge(host, listOf(item))
        val editor = EditorRun.opened<VideoEditActivity>(host)
        val edits = ViewModelProvider(editor)[EditVideoViewModel::class.java]
        EditorRun.idleUntil { edits.rawVideoReady.value == true }
        editor.performVideoTool(R.id.btnFlipHorizontal)
        EditorRun.idleUntil { edits.processState.value == FFmpegProcessState.PROCESSED }
        editor.performVideoSave()
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        EditorRun.tap(sheet, "Overwrite")
        EditorRun.tap(sheet, "Overwrite original")
        EditorRun.tap(ShadowDialog.getLatestDialog().window!!.decorView, "Overwrite")
        // Android asks the user to allow the write, and the user allows it.
        EditorRun.idleUntil(120) { shadowOf(editor).lastIntentSenderRequest != null }
        editor.activityResultRegistry.dispatchResult(shadowOf(editor).lastIntentSenderRequest.requestCode, Activity.RESULT_OK, Intent())
        EditorRun.idleUntil(120) {
            !original.readBytes().contentEquals(before) && runCatching { EditorRun.duration(original) }.getOrNull()?.let { it > 1.7 } == true
        }
        assertEquals(2.0, EditorRun.duration(original), 0.3)
    }

    @Test
    fun editReplacesTheOriginal() = runBlocking {
        val original = File(app.filesDir, "photo.jpg").apply { writeBytes(ByteArray(4096) { 1 }) }
        val edited = File(app.cacheDir, "edited.jpg").apply { writeBytes(ByteArray(1000) { 2 }) }
        VerifiedMediaOverwrite.replace(app, Uri.fromFile(original), edited)
        assertArrayEquals(edited.readBytes(), original.readBytes())
    }

    @Test
    fun failedWriteRestoresTheOriginal() = runBlocking {
        val original = File(app.filesDir, "clip.mp4").apply { writeBytes(ByteArray(2048) { 7 }) }
        val before = original.readBytes()
        val edited = File(app.cacheDir, "clip-edit.mp4").apply { writeBytes(ByteArray(3000) { 9 }) }
        var writes = 0
        val failed = runCatching {
            VerifiedMediaOverwrite.replaceStreams(app.filesDir, "content://test/clip", edited, { original.inputStream() }) {
                // The first write breaks halfway; the restore that follows writes normally.
                if (writes++ == 0) object : OutputStream() {
                    val out = original.outputStream()
                    var count = 0
                    override fun write(b: Int) { if (++count > 500) throw IOException("disk full"); out.write(b) }
                    override fun close() = out.close()
                } else original.outputStream()
            }
        }
        assertTrue(failed.isFailure)
        assertEquals(2, writes)
        assertArrayEquals(before, original.readBytes())
    }
}
