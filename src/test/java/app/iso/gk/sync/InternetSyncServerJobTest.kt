package app.iso.gk.sync

import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.TestMediaStore
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import sync.example.SyncServerStandIn

/**
 * Issue 29, job 2: two copies with a grant, whose folder pair Trips goes over the Internet, meet through the sync
 * server stand-in: both register the pair and listen to its events; A's run signals B, B answers, and the data
 * channel opens. A's "Run Sync" then queues a run request on the server, and B, told by its events
 * stream, fetches the queue.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [app.iso.gk.transfer.MediaScanShadow::class])
class InternetSyncServerJobTest {
    @Test
    fun aFolderPairRunsThroughTheSyncServer(): Unit = SyncServerStandIn().use { server ->
        System.setProperty("obvoto.sync.server", server.origin)
        grant()
        val (a, b) = startBothCopies(folderPair("f1", "Trips").copy(connection = "INTERNET"), seedB = "app.iso.gk.sync.InternetSyncServerJobTestKt#receivesTrips")
        File(FromStart.storage, "Trips/a.jpg").writeBytes(ByteArray(3000) { it.toByte() })
        // A's due run of Trips signals B through the server; B answers and its end of the data channel opens.
        await(1200) { server.served.takeIf { "POST /signals" in it } }
        await(1200) { b.call("app.iso.gk.sync.InternetSyncServerJobTestKt#channels").toInt().takeIf { it >= 1 } }
        assertTrue(server.served.count { it == "POST /pairs" } >= 2 && server.served.count { it == "GET /events" } >= 2)
        // A run request queued through the server reaches B's events stream, and B drains the queue.
        a.tap("Kitchen tablet · Expand folder pairs")
        a.tap("Run Sync for Trips")
        await(1200) { server.served.takeIf { "POST /requests" in it } }
        val queued = server.served.lastIndexOf("POST /requests")
        await(1200) { server.served.takeIf { it.drop(queued).contains("GET /requests") } }
        Unit
    }
}

/** B: a grant, and Trips received from A as an accepted offer leaves it. */
fun TestMediaStore.receivesTrips() {
    grant()
    val path = File(FromStart.storage, "obvoTo/Trips").apply { mkdirs() }.path
    DeviceSync.configurePeer(RuntimeEnvironment.getApplication(), "pair-1") { SyncFolders.write(it, listOf(SyncFolders.Folder("r-f1", path, remoteId = "f1", received = true))) }
}

/** B's data channels that opened (each side of one connection logs its own). */
fun channels(): String = SyncDiagnostics.exportFiles().sumOf { f -> f.readLines().count { "event=connection.p2p_channel" in it && "state=OPEN" in it } }.toString()
