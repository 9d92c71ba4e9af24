package app.iso.gk.edit

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.utils.FFmpegProcessState
import app.iso.gk.utils.FFmpegTypeAction
import app.iso.gk.viewmodel.EditVideoViewModel
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import androidx.lifecycle.ViewModelProvider
import app.iso.gk.R
import app.iso.gk.ui.edit.VideoEditActivity
import app.iso.gk.utils.SelectionActions
import app.iso.gk.viewmodel.SaveVideoViewModel
import org.robolectric.Shadows.shadowOf

/** Video editor edits run FFmpeg for real and chain: each result is the next edit's input. */
@RunWith(RobolectricTestRunner::class)
class VideoEditJobTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun editFromSelectionAndSaveACopy() {
        val item = EditorRun.media("clip.mp4")
        val host = EditorRun.host()
        SelectionActions.editOrMerge(host, listOf(item))
        val editor = EditorRun.opened<VideoEditActivity>(host)
        val edits = ViewModelProvider(editor)[EditVideoViewModel::class.java]
        EditorRun.idleUntil { edits.rawVideoReady.value == true }
        editor.performVideoTool(R.id.btnRotate)
        EditorRun.idleUntil { edits.processState.value == FFmpegProcessState.PROCESSED }
        editor.performVideoTool(R.id.btnSilent)
        EditorRun.idleUntil { edits.processState.value == FFmpegProcessState.PROCESSED && edits.pathEdited.value != null }
        EditorRun.describe(File(edits.inputPath!!))
        editor.performVideoSave()
        EditorRun.tap(ShadowDialog.getLatestDialog().window!!.decorView, "Save copy")
        val saves = ViewModelProvider(editor)[SaveVideoViewModel::class.java]
        EditorRun.idleUntil { saves.saveVideo.value != null }
        assertEquals(true, saves.saveVideo.value)
        // The free edition's copy carries the signature: it is a new encode, not the edit's bytes.
        val saved = app.contentResolver.openInputStream(saves.savedUri!!)!!.use { it.readBytes() }
        assertTrue(saved.isNotEmpty() && !saved.contentEquals(File(edits.inputPath!!).readBytes()))
    }

    private fun clip(): File = File(app.cacheDir, "clip.mp4").also {
        val made = FFmpegKit.executeWithArguments(arrayOf("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=2",
            "-pix_fmt", "yuv420p", "-y", it.path))
        assertTrue(ReturnCode.isSuccess(made.returnCode))
    }

    private fun EditVideoViewModel.await(): FFmpegProcessState {
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            processState.value?.takeIf { it != FFmpegProcessState.ON_START }?.let { return it }
            Thread.sleep(50)
        }
        error("edit did not finish")
    }

    @Test
    fun trimThenRotateWritesNewFiles() {
        val source = clip()
        val model = EditVideoViewModel(app)
        model.sourceFilePath = source.path
        model.videoUri = Uri.fromFile(source)
        while (model.rawVideoReady.value != true) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(!model.canSave())

        model.startTimeMs = 500
        model.endTimeMs = 1500
        model.trimVideo()
        assertEquals(FFmpegProcessState.PROCESSED, model.await())
        val trimmed = File(model.pathEdited.value!!)
        assertTrue(trimmed.length() > 0 && trimmed != source)

        model.execute(FFmpegTypeAction.ROTATE)
        assertEquals(FFmpegProcessState.PROCESSED, model.await())
        assertNotEquals(trimmed.path, model.pathEdited.value)
        assertEquals(model.pathEdited.value, model.inputPath)
        assertTrue(model.canSave())
        val rotated = model.inputPath

        model.undo()
        assertEquals(trimmed.path, model.pathEdited.value)
        model.redo()
        assertEquals(rotated, model.inputPath)
        model.resetEdits()
        assertEquals(source.path, model.inputPath)
        assertTrue(!model.canSave())
    }

    @Test
    fun overlappingCutoutFails() {
        val source = clip()
        val model = EditVideoViewModel(app)
        model.sourceFilePath = source.path
        model.videoUri = Uri.fromFile(source)
        while (model.rawVideoReady.value != true) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        model.cutoutStartOneMs = 0; model.cutoutEndOneMs = 1000
        model.cutoutStartTwoMs = 500; model.cutoutEndTwoMs = 1500
        model.cutoutVideo()
        assertEquals(FFmpegProcessState.ERROR, model.processState.value)
        assertTrue(!model.canSave())
    }
}
