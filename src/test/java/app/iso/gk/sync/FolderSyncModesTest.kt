package app.iso.gk.sync

import android.app.Activity
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.ui.MainActivity
import app.iso.gk.utils.RecycleBinUtil
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Each sync method, set in A's folder editor and approved on B, between two copies. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [app.iso.gk.transfer.MediaScanShadow::class])
class FolderSyncModesTest {
    @Test
    fun eachSyncMethodGivesWhatItsNameSays() {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true)
        val (a, b) = startBothCopies()
        val trips = File(storage, "Pictures/Trips").apply { mkdirs() }
        val received = share(a, b, trips)
        // B's acceptance runs the empty folder pair at once.
        assertEquals("Completed", FromStart.await { statuses().ifEmpty { null } })
        fun photo(n: Int) = ByteArray(2000 + n) { (it * n).toByte() }
        fun run(): String { a.shows("Run Sync for Trips"); a.tap("Run Sync for Trips"); return finished(a) }
        // Trips' options (Edit, Remove) stay open from here on, through each save and run.
        a.tap("Options for Trips")
        // Upload only: A's new photo goes to B (B refuses the upload; the test stores it there), B's own photo stays on B.
        File(trips, "u.jpg").writeBytes(photo(1))
        File(received, "x.jpg").writeBytes(photo(2))
        assertEquals("Failed Unsupported Sync command", method(a, b, SyncPlan.Mode.UPLOAD))
        File(b.storage, "arrive.txt").writeText("${File(trips, "u.jpg").path}\tu.jpg")
        b.call("app.iso.gk.sync.FolderSyncJobsTestKt#arrive")
        assertEquals("Completed Sync complete", run())
        assertFalse(File(trips, "x.jpg").exists())
        // Download only: B's photo comes to A (the test stores the refused download in A), A's own photo stays on A.
        File(trips, "keep.jpg").writeBytes(photo(3))
        assertEquals("Failed Unsupported Sync command", method(a, b, SyncPlan.Mode.DOWNLOAD))
        File(storage, "arrive.txt").writeText("${File(received, "x.jpg").path}\tx.jpg")
        arrive(a)
        assertEquals("Completed Sync complete", run())
        assertArrayEquals(photo(2), File(trips, "x.jpg").readBytes())
        assertFalse(File(received, "keep.jpg").exists())
        // Download mirror with "Delete permanently": A's photo that B lacks is deleted here, not kept in the Recycle Bin.
        assertEquals("Completed Sync complete", method(a, b, SyncPlan.Mode.MIRROR_DOWNLOAD, permanent = true))
        assertFalse(File(trips, "keep.jpg").exists())
        assertFalse(File(RecycleBinUtil.getRecycleBinDirectory(), "keep.jpg").exists())
        // Backup: A's new photo goes to B; A's edit of u.jpg and deletion of x.jpg leave B's copies as they were.
        File(trips, "n.jpg").writeBytes(photo(4))
        File(trips, "u.jpg").writeBytes(photo(5))
        File(trips, "x.jpg").delete()
        assertEquals("Failed Unsupported Sync command", method(a, b, SyncPlan.Mode.BACKUP))
        File(b.storage, "arrive.txt").writeText("${File(trips, "n.jpg").path}\tn.jpg")
        b.call("app.iso.gk.sync.FolderSyncJobsTestKt#arrive")
        assertEquals("Completed Sync complete", run())
        assertArrayEquals(photo(1), File(received, "u.jpg").readBytes())
        assertTrue(File(received, "x.jpg").exists())
        // Upload mirror: B's photo that A lacks is removed on B (B refuses the recycle step; the test stores it there).
        File(trips, "u.jpg").writeBytes(photo(1))
        assertEquals("Failed Unsupported Sync command", method(a, b, SyncPlan.Mode.MIRROR_UPLOAD))
        b.call("app.iso.gk.sync.FolderSyncModesTestKt#recycle", "x.jpg")
        assertEquals("Completed Sync complete", run())
        assertFalse(File(received, "x.jpg").exists())
        // History lists each run, the newest first: the first after the offer was accepted, then per method the run
        // that B's approval starts and the run tapped after the test stored the refused step.
        a.tap("History")
        a.shows("Failed · Trips")
        assertEquals("Completed Failed Completed Failed Completed Completed Failed Completed Failed Completed", statuses())
    }
}

private fun statuses() = DeviceSync.store.readPeer("pair-1").getJSONArray("history").let { h -> List(h.length()) { h.getJSONObject(it).getString("status") }.joinToString(" ") }

/**
 * A chooses [mode] (and permanent deletion) for Trips in its folder editor and saves; B approves the change, and the
 * approval runs Trips on A at once: that run's history status and detail.
 */
private fun method(a: MainActivity, b: OtherCopy, mode: SyncPlan.Mode, permanent: Boolean = false): String {
    val runs = statuses()
    a.tap("Edit")
    a.tap(SyncPlan.Mode.valueOf(pairs().single().mode).label)
    a.tap("${mode.label}\n${mode.description}")
    if (permanent) {
        a.tap("Use default sync options")
        a.tap("Delete permanently — Skip Recycle Bin")
    }
    a.tap("Save")
    a.shows("Folder shared")
    a.tap("OK")
    b.shows("Approve folder changes")
    b.tap("Accept")
    FromStart.await { statuses().takeIf { it != runs } }
    assertEquals(mode.name, pairs().single().mode)
    return finished(a)
}

/** What the refused recycle step does in B's folder pair: [path] is removed as the pair's options say. */
fun recycle(a: Activity, path: String): String {
    val folder = pairs().single()
    SyncFolder(a, folder.path, {}, SyncOptionsJson.effective(DeviceSync.store.readPeer("pair-1"), folder)).use {
        it.recycle(path, java.security.MessageDigest.getInstance("SHA-256").digest(File(folder.path, path).readBytes()).joinToString("") { b -> "%02x".format(b) })
    }
    return path
}
