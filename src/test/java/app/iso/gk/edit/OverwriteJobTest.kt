package app.iso.gk.edit

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.ui.edit.VerifiedMediaOverwrite
import java.io.File
import java.io.IOException
import java.io.OutputStream
import android.app.Activity
import android.content.Intent
import androidx.core.content.IntentCompat
import app.iso.gk.model.MediaItemObj
import androidx.lifecycle.ViewModelProvider
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.tap
import app.iso.gk.ui.edit.PhotoEditActivity
import app.iso.gk.ui.edit.VideoEditActivity
import app.iso.gk.utils.FFmpegProcessState
import app.iso.gk.viewmodel.EditVideoViewModel
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest
import org.robolectric.shadows.ShadowToast
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Overwriting an original keeps a verified backup and writes it back when the overwrite breaks. */
@RunWith(RobolectricTestRunner::class)
class OverwriteJobTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** Albums tab -> Camera -> long-press a clip -> Edit video -> Rotate -> Save -> Overwrite original -> consent. */
    @Test
    fun rotatedClipOverwritesTheOriginal() {
        val clip = EditorRun.media("clip.mp4")
        val main = EditorRun.fromCamera(listOf(clip), "Edit video")
        val editor = FromStart.next(main, VideoEditActivity::class.java)
        val edits = ViewModelProvider(editor)[EditVideoViewModel::class.java]
        FromStart.await { edits.rawVideoReady.value?.takeIf { it } }
        editor.tap("Rotate")
        FromStart.await { edits.inputPath.takeIf { edits.canSave() && edits.processState.value == FFmpegProcessState.PROCESSED } }
        editor.tap("Save")
        editor.tap("Overwrite")
        editor.tap("Overwrite original")
        EditorRun.describeRendered(editor)
        editor.tap("Overwrite")
        // The system asks the user to let the app change the original; the user allows it.
        val consent = FromStart.await(1000) { shadowOf(editor).lastIntentSenderRequest }
        editor.activityResultRegistry.dispatchResult(consent.requestCode, Activity.RESULT_OK, Intent())
        FromStart.await(1000) { EditorRun.size(clip).takeIf { it == listOf(120, 160) } }
        // The temporary copy goes once the write is done, on the main thread after the file is in place.
        FromStart.await { app.cacheDir.listFiles()!!.none { it.name.startsWith("overwrite-") }.takeIf { it } }
    }

    /**
     * Albums tab -> Camera -> long-press a photo -> Edit photo -> Rotate -> Save -> Overwrite original -> consent:
     * the storage fills up halfway through the first write, and the original is written back; the second overwrite holds.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun rotatedPhotoOverwritesTheOriginalAfterAFailedWrite() {
        val photo = EditorRun.media("photo.jpg", "color=c=0xa0d0f0:size=320x240")
        val before = photo.readBytes()
        val main = EditorRun.fromCamera(listOf(photo), "Edit photo")
        val editor = FromStart.next(main, PhotoEditActivity::class.java)
        val uri = IntentCompat.getParcelableExtra(editor.intent, "MediaKey", MediaItemObj::class.java)!!.uri!!
        // A full disk, as the content resolver's shadow can leave it: the first write to the original breaks after 500 bytes.
        var writes = 0
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) {
            if (writes++ > 0) null else object : OutputStream() {
                val out = app.contentResolver.openOutputStream(uri, "rwt")!!
                var count = 0
                override fun write(b: Int) { if (++count > 500) throw IOException("No space left on device"); out.write(b) }
                override fun close() = out.close()
            }
        }
        FromStart.await { editor.photoHistory.takeIf { it.size == 1 } }
        editor.tap("Rotate")
        FromStart.await { editor.photoHistory.takeIf { it.size == 2 } }
        var consent: IntentSenderRequest? = null
        repeat(2) {
            editor.tap("Save")
            editor.tap("Overwrite")
            editor.tap("Overwrite original")
            editor.tap("Overwrite")
            val asked = consent
            consent = FromStart.await(1000) { shadowOf(editor).lastIntentSenderRequest?.takeIf { it !== asked } }
            editor.activityResultRegistry.dispatchResult(consent!!.requestCode, Activity.RESULT_OK, Intent())
            if (it == 0) {
                FromStart.await(1000) { ShadowToast.getTextOfLatestToast()?.takeIf { text -> text == "No space left on device" } }
                assertArrayEquals(before, photo.readBytes())
            }
        }
        // The original now stands upright.
        FromStart.await(1000) { EditorRun.size(photo).takeIf { (width, height) -> height > 300 && width < 240 } }
        // The temporary copy goes once the write is done, on the main thread after the file is in place.
        FromStart.await { app.cacheDir.listFiles()!!.none { it.name.startsWith("overwrite-") }.takeIf { it } }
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
