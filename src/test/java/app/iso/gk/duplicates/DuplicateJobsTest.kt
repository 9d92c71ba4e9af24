package app.iso.gk.duplicates

import java.io.RandomAccessFile
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.main.TestMediaStore
import app.iso.gk.ui.DuplicateHistoryActivity
import app.iso.gk.utils.DuplicateActivityHistory
import app.iso.gk.utils.DuplicateScanCheckpoint
import app.iso.gk.utils.DuplicateScanOptions
import app.iso.gk.utils.DuplicateScanSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The duplicate finder's jobs, started the way the Duplicates screens start them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DuplicateJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun photo(file: File, hue: Float, shift: Float = 0f) {
        val bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.HSVToColor(floatArrayOf(hue, 0.6f, 0.9f)))
            drawCircle(50f + shift, 60f, 30f, Paint().apply { color = Color.BLACK })
            drawRect(100f, 10f, 150f, 50f, Paint().apply { color = Color.WHITE })
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it) }
    }

    /** A chosen folder: a photo, its exact copy, a re-saved near copy, another photo, two equal notes. */
    private fun folder(): File {
        val store = TestMediaStore.install()
        val dir = File(app.getExternalFilesDir(null), "DCIM/trip").apply { mkdirs() }
        photo(File(dir, "beach.jpg"), 200f)
        File(dir, "beach.jpg").copyTo(File(dir, "beach copy.jpg"))
        photo(File(dir, "beach edit.jpg"), 200f, 1f)
        photo(File(dir, "forest.jpg"), 110f)
        listOf("beach.jpg", "beach copy.jpg", "beach edit.jpg", "forest.jpg")
            .forEach { store.add(File(dir, it), TestMediaStore.IMAGE, "image/jpeg") }
        File(dir, "notes.txt").writeText("same words")
        File(dir, "notes (1).txt").writeText("same words")
        return dir
    }

    private fun waitFor(done: () -> Boolean) {
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        error("timed out")
    }

    private fun scan(dir: File): DuplicateScanSession.Request {
        DuplicateScanSession.setEnabled(app, true)
        assertTrue(DuplicateScanSession.startFolders(app, listOf(Uri.fromFile(dir)), DuplicateScanOptions(files = true)))
        return DuplicateScanSession.all().last()
    }

    private fun names(request: DuplicateScanSession.Request) =
        request.model.state.value!!.groups.map { group -> group.map { it.media.nameRaw }.toSet() }.toSet()

    @Test
    fun scanOfAChosenFolderGroupsExactAndSimilarCopies() {
        val request = scan(folder())
        waitFor { request.finished }
        assertEquals(
            setOf(setOf("beach.jpg", "beach copy.jpg", "beach edit.jpg"), setOf("notes.txt", "notes (1).txt")),
            names(request),
        )
    }

    @Test
    fun freeEditionRefusesAScanOverItsAllowance() {
        val dir = File(app.getExternalFilesDir(null), "Backup").apply { mkdirs() }
        RandomAccessFile(File(dir, "disk.img"), "rw").use { it.setLength(1_100_000_000L) }
        File(dir, "disk copy.img").writeText("x")
        val request = scan(dir)
        waitFor { request.model.state.value?.message?.contains("free edition") == true }
        assertTrue(request.model.state.value!!.groups.isEmpty())
    }

    @Test
    fun pausedScanKeepsItsCheckpointAndFinishesOnResume() {
        val request = scan(folder())
        request.model.pause()
        waitFor { request.model.state.value!!.paused && !request.model.state.value!!.pausing }
        assertTrue(DuplicateScanCheckpoint.loadAll(app).any { it.runId == request.model.diagnosticId && it.resumeOnReopen })
        DuplicateScanSession.select(request.id)
        assertTrue(DuplicateScanSession.resumeSelected())
        waitFor { request.finished }
        assertEquals(2, names(request).size)
        assertTrue(DuplicateScanCheckpoint.loadAll(app).none { it.runId == request.model.diagnosticId })
    }

    @Test
    fun historyShowsTheFinishedScan() {
        val request = scan(folder())
        waitFor { request.finished }
        var titles = emptyList<String>()
        DuplicateActivityHistory.list(app) { result -> titles = result.getOrThrow().map { it.title } }
        waitFor { "Scan complete" in titles }
        assertFalse(Robolectric.buildActivity(DuplicateHistoryActivity::class.java).setup().get().isFinishing)
    }
}
