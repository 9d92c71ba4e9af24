package app.iso.gk.duplicates

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.longTap
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.tap
import app.iso.gk.R
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.DuplicateHistoryActivity
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.storage
import app.iso.gk.utils.DuplicateScanCheckpoint
import app.iso.gk.utils.DuplicateScanHistory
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

/** Pausing and resuming a scan (what the dock's controls call), the free edition's allowance, and the Duplicates tab's queue, sections and history, on the started program. */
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

    /** Shows the Duplicates tab in the bottom bar (a long press on the bar opens its organisation sheet) and opens it. */
    private fun MainActivity.openDuplicatesTab() {
        longTap(getString(R.string.albums))
        tap("Duplicates")
        tap("Save arrangement")
        tap("Duplicates")
    }

    private fun MainActivity.findInTrip(): DuplicateScanSession.Request {
        await { onScreen()["trip"] }()
        FromStart.idle()
        tap("Find likely duplicates")
        await { onScreen()["Group 1 of 1 · 3 versions"] }
        return DuplicateScanSession.all().last()
    }

    @Test
    fun scansRerunReorderInTheQueueAndAreRemoved() {
        // A second folder under DCIM, so the DCIM scan publishes a batch for each folder.
        val activity = startOnTrip { File(storage, "DCIM/notes").mkdirs(); File(storage, "DCIM/notes/a.txt").writeText("same words") }
        val album = activity.findInTrip()
        val firstRun = album.lastRunAt
        activity.tap("Find duplicates again")
        await { (album.finished && album.lastRunAt > firstRun).takeIf { it } }
        activity.tap("Close")
        activity.openDuplicatesTab()
        // One scan is queued behind another; turning scanning off keeps both waiting.
        val first = scan(trip)
        val second = scan(File(storage, "DCIM"))
        activity.tap("Enable duplicate scanning")
        await { (DuplicateScanSession.isWaiting(first) && DuplicateScanSession.isWaiting(second)).takeIf { it } }
        activity.tap(activity.onScreen().keys.first { it.startsWith("Scan Queue,") })
        assertTrue("Drag queued scan DCIM" in activity.onScreen())
        // Robolectric can't drag: the handle's drop calls what the list's move callback calls, and the queue shows DCIM next.
        assertTrue(DuplicateScanSession.moveQueued(second.id, first.id))
        FromStart.idle()
        assertTrue(activity.onScreen().keys.toString(), "Next: DCIM" in activity.onScreen())
        activity.tap("Back")
        activity.tap("Enable duplicate scanning")
        await { (first.finished && second.finished).takeIf { it } }
        assertTrue(second.completedAt < first.completedAt)
        // A finished scan with matches waits under Needs attention, the newest completion first; its × removes it.
        activity.tap(activity.onScreen().keys.first { it.startsWith("Needs attention,") })
        assertEquals("Remove duplicate scan trip", activity.onScreen().keys.first { it.startsWith("Remove duplicate scan ") })
        // Finding duplicates again discards the old batches from the saved scans too.
        val batches = DuplicateScanSession.all().filter { it.parentId == second.id }.map { it.id }
        await { DuplicateScanHistory.summaries(app).map { it.id }.takeIf { batches.isNotEmpty() && it.containsAll(batches) } }
        val lastRun = second.lastRunAt
        // What the finder sheet's "Find duplicates again" calls.
        DuplicateScanSession.rerun(app, second.id) { assertEquals(null, it) }
        await { (second.finished && second.lastRunAt > lastRun).takeIf { it } }
        assertTrue(DuplicateScanHistory.summaries(app).none { it.id in batches })
        activity.tap("Remove duplicate scan DCIM")
        activity.tap("Confirm")
        await { DuplicateScanSession.all().none { it.id == second.id }.takeIf { it } }
    }

    @Test
    fun scanHistoryAndActivityLogOpenFromTheDuplicatesTab() {
        val activity = startOnTrip()
        val album = activity.findInTrip()
        activity.tap("Done")
        activity.openDuplicatesTab()
        // The completed scan opens its history: the activity log of that scan, newest first.
        activity.tap(activity.onScreen().keys.first { it.startsWith("Completed Scans,") })
        activity.tap(activity.onScreen().keys.first { it.startsWith("Open duplicate scan ${album.label}") })
        val history = FromStart.next(activity, DuplicateHistoryActivity::class.java)
        val log = listOf("Scan marked done", "Scan complete", "Scan started", "Scan queued")
        assertEquals(log, await { history.onScreen().keys.filter { it in log }.takeIf { it.size == log.size } })
        // An expanded event shows the scan's locations.
        history.tap("Scan complete")
        assertTrue(history.onScreen().keys.toString(), listOf("Scan locations", trip.path).all { it in history.onScreen() })
    }
}
