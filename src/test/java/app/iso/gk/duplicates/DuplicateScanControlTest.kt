package app.iso.gk.duplicates

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.storage
import app.iso.gk.utils.DuplicateScanCheckpoint
import app.iso.gk.utils.DuplicateScanOptions
import app.iso.gk.utils.DuplicateScanSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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

    private fun scan(dir: File): DuplicateScanSession.Request {
        assertTrue(DuplicateScanSession.startFolders(app, listOf(Uri.fromFile(dir)), DuplicateScanOptions(files = true)))
        return DuplicateScanSession.all().last()
    }

    private fun names(request: DuplicateScanSession.Request) =
        request.model.state.value!!.groups.map { group -> group.map { it.media.nameRaw }.toSet() }.toSet()

    @Test
    fun pausedScanKeepsItsCheckpointAndFinishesOnResume() {
        startOnTrip()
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
        startOnTrip()
        val dir = File(storage, "Backup").apply { mkdirs() }
        RandomAccessFile(File(dir, "disk.img"), "rw").use { it.setLength(1_100_000_000L) }
        File(dir, "disk copy.img").writeText("x")
        val request = scan(dir)
        await { request.model.state.value?.message?.takeIf { "free edition" in it } }
        assertTrue(request.model.state.value!!.groups.isEmpty())
    }
}
