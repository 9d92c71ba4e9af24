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

/** Overwriting an original keeps a verified backup and writes it back when the overwrite breaks. */
@RunWith(RobolectricTestRunner::class)
class OverwriteJobTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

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
