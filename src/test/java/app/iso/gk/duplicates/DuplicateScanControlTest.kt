package app.iso.gk.duplicates

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.TestMediaStore
import app.iso.gk.ui.MainActivity
import app.iso.gk.utils.DuplicateScanCheckpoint
import app.iso.gk.utils.DuplicateScanOptions
import app.iso.gk.utils.DuplicateScanSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.RandomAccessFile

/** Pausing and resuming a scan (what the dock's controls call) and the free edition's allowance, on the started program. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DuplicateScanControlTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val trip = File(storage, "DCIM/trip")

    private fun photo(file: File, hue: Float, shift: Float = 0f) {
        val bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.HSVToColor(floatArrayOf(hue, 0.6f, 0.9f)))
            drawCircle(50f + shift, 60f, 30f, Paint().apply { color = Color.BLACK })
            drawRect(100f, 10f, 150f, 50f, Paint().apply { color = Color.WHITE })
        }
        file.apply { parentFile!!.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it) }
    }

    /** The trip album: a photo, its exact copy, a re-saved near copy, another photo; beside them two equal notes. */
    private fun start(): MainActivity = FromStart.start {
        photo(File(trip, "beach.jpg"), 200f)
        File(trip, "beach.jpg").copyTo(File(trip, "beach copy.jpg"))
        photo(File(trip, "beach edit.jpg"), 200f, 1f)
        photo(File(trip, "forest.jpg"), 110f)
        listOf("beach.jpg", "beach copy.jpg", "beach edit.jpg", "forest.jpg").forEach { add(File(trip, it), TestMediaStore.IMAGE, "image/jpeg") }
        File(trip, "notes.txt").writeText("same words")
        File(trip, "notes (1).txt").writeText("same words")
    }.also { shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }

    private fun scan(dir: File): DuplicateScanSession.Request {
        assertTrue(DuplicateScanSession.startFolders(app, listOf(Uri.fromFile(dir)), DuplicateScanOptions(files = true)))
        return DuplicateScanSession.all().last()
    }

    private fun names(request: DuplicateScanSession.Request) =
        request.model.state.value!!.groups.map { group -> group.map { it.media.nameRaw }.toSet() }.toSet()

    @Test
    fun pausedScanKeepsItsCheckpointAndFinishesOnResume() {
        start()
        val request = scan(trip)
        request.model.pause()
        await { request.model.state.value!!.let { it.paused && !it.pausing }.takeIf { it } }
        assertTrue(DuplicateScanCheckpoint.loadAll(app).any { it.runId == request.model.diagnosticId && it.resumeOnReopen })
        DuplicateScanSession.select(request.id)
        assertTrue(DuplicateScanSession.resumeSelected())
        await { request.finished.takeIf { it } }
        assertEquals(2, names(request).size)
        assertTrue(DuplicateScanCheckpoint.loadAll(app).none { it.runId == request.model.diagnosticId })
    }

    @Test
    fun freeEditionRefusesAScanOverItsAllowance() {
        start()
        val dir = File(storage, "Backup").apply { mkdirs() }
        RandomAccessFile(File(dir, "disk.img"), "rw").use { it.setLength(1_100_000_000L) }
        File(dir, "disk copy.img").writeText("x")
        val request = scan(dir)
        await { request.model.state.value?.message?.takeIf { "free edition" in it } }
        assertTrue(request.model.state.value!!.groups.isEmpty())
    }
}
