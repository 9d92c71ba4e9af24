package app.iso.gk.sync

import android.app.Activity
import android.content.Intent
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sync.example.SyncServerStandIn

/**
 * Two copies with a grant and no shared LAN route (neither has a Wi-Fi address) meet only through
 * the sync server stand-in. A offers its folder pair Trips, set to Internet / cellular in the folder editor; offer,
 * acceptance and runs each go over a data channel that the server signals. B's Run sync queues a run request that
 * reaches A through its events stream.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [app.iso.gk.transfer.MediaScanShadow::class])
class InternetSyncServerJobTest {
    @Test
    fun aFolderPairRunsThroughTheSyncServer(): Unit = SyncServerStandIn().use { server ->
        // The progress dock's frames follow the test's clock (else they run it ahead, past the channel's 45 s wait).
        org.robolectric.shadows.ShadowChoreographer.setPaused(true)
        System.setProperty("obvoto.sync.server", server.origin)
        grant()
        val (a, b) = startBothCopies(seedB = "app.iso.gk.sync.InternetSyncJobsTestKt#granted", wifi = false)
        val trips = File(storage, "Trips").apply { mkdirs() }
        val photo = ByteArray(3000) { it.toByte() }.also { File(trips, "a.jpg").writeBytes(it) }
        // A adds Trips in the folder editor, over Internet / cellular with instant upload; saving offers it to Kitchen tablet.
        a.tap("Kitchen tablet · Expand folder pairs")
        a.tap("+ Add folder pair")
        a.tap("Choose folder")
        shadowOf(a).nextStartedActivityForResult.let { shadowOf(a).receiveResult(it.intent, Activity.RESULT_OK, Intent().putExtra("app.iso.gk.SOURCE_PATH", trips.path)) }
        a.shows("Save")
        a.tap("Internet / cellular")
        a.tap("Use default sync options")
        a.tap("Instant upload")
        a.tap("Save")
        a.shows("Folder shared")
        a.tap("OK")
        // The offer reaches B over a data channel (A signals, B answers), and B accepts it into a new folder.
        await(1200) { b.screen().takeIf { s -> s.any { it.startsWith("Incoming folder pair") } } }
        b.tap("Create in ObvoTo")
        val received = File(b.call("app.iso.gk.sync.FolderSyncJobsTestKt#receivedPath"))
        // The acceptance returns over a channel that B signals, and A's first run of Trips goes over one to its first
        // file, which B refuses (the hidden receipt key).
        latest("Failed · Unsupported Sync command")
        await(1200) { server.served.toList().takeIf { s -> s.count { it == "POST /signals/{id}/answer" } >= 3 } }
        // The test stores in B what the refused upload would; a photo saved to Trips and removed again runs it
        // (instant upload) over a new channel, which finds both sides alike.
        File(b.storage, "arrive.txt").writeText("${File(trips, "a.jpg").path}\ta.jpg")
        assertEquals(received.path, b.call("app.iso.gk.sync.FolderSyncJobsTestKt#arrive"))
        File(trips, "b.jpg").apply { writeBytes(photo) }.delete()
        latest("Completed · Sync complete")
        assertArrayEquals(photo, File(received, "a.jpg").readBytes())
        assertEquals("$received/a.jpg", b.call("app.iso.gk.sync.FolderSyncJobsTestKt#indexedReceived"))
        // B's Run sync queues a request for A, the runner of Trips; A's events stream has it fetch the queue. The row's
        // id is read under the hidden key (SyncInternetRunInboxRow.read), so A drops the row and does not run it.
        val queued = server.served.size
        b.tap("Devices")
        b.tap("Run sync")
        await(1200) { server.served.toList().drop(queued).takeIf { "POST /requests" in it && it.count { r -> r == "GET /requests" } >= 2 } }
        val row = SyncPush.api(a, "/requests").getJSONArray("requests").getJSONObject(0)
        val folders = SyncPush.decrypt(DeviceSync.store.readPeer("pair-1"), row.getString("id"), row.getString("payload")).getJSONArray("folders")
        assertEquals("cloud [\"${pairs().single().id}\"]", "${row.getString("role")} $folders")
        assertNull(SyncInternetRunInboxRow.read { row.opt(it) as? String })
        Thread.sleep(3000)
        assertTrue(server.served.toList().drop(queued).none { it.startsWith("POST /requests/") } && runs().size == 2)
    }
}

/** Waits until the newest run in A's history with Kitchen tablet reads [entry] (status · detail). */
private fun latest(entry: String) = runCatching { await(1200) { runs().firstOrNull()?.takeIf { it == entry } } }.getOrElse { error("runs: ${runs()}") }

private fun runs() = DeviceSync.store.readPeer("pair-1").optJSONArray("history")
    ?.let { h -> List(h.length()) { h.getJSONObject(it).run { getString("status") + " · " + getString("detail") } } }.orEmpty()
