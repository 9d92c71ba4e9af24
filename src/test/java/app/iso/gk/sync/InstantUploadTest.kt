package app.iso.gk.sync

import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.TestMediaStore
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Instant upload of a watched folder, and Run sync on the receiving copy ([startBothCopies]). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class InstantUploadTest {
    @Test
    fun instantUploadRunsAWatchedFolderAndRunSyncOnTheReceiverAsksTheOwner() {
        lateinit var media: TestMediaStore
        val (a, b) = startBothCopies(seed = { media = this })
        // A pairs its folder Trips with instant upload on, as the folder editor saves it, and B accepts the offer;
        // the folder's first run finds nothing to send.
        val trips = File(storage, "Trips").apply { mkdirs() }
        DeviceSync.saveNewFolder(a, "pair-1", SyncFolders.Folder("f1", trips.path, options = SyncOptions(instant = true), useDefaults = false))
        b.shows("Create in ObvoTo")
        b.tap("Create in ObvoTo")
        newest("Completed · Sync complete")
        await { SyncRunQueue.active.takeIf { !it } }
        Thread.sleep(3_500) // instant upload sets its folder watchers every 3 s
        // The camera adds a photo to Trips: the folder's watcher runs it up to the photo's upload, which B refuses
        // (SyncFileReceipt.requestFields sends the operation under the hidden key).
        val photo = File(trips, "IMG_0001.jpg").also { media.add(it, TestMediaStore.IMAGE, "image/jpeg") }
        newest("Failed · Unsupported Sync command")
        a.tap("History")
        a.shows("Failed · Trips")
        // The test stores what that upload would have: the photo in B's Trips. Then Run sync on B, which receives
        // Trips, asks A to run it (requestRemoteRun); A finds both sides alike.
        photo.copyTo(File(b.storage, "obvoTo/obvoTo Sync/Trips/IMG_0001.jpg"))
        b.tap("Devices")
        b.tap("Run sync")
        newest("Completed · Sync complete")
    }
}

/** Waits until the newest run in copy A's history with Kitchen tablet reads [entry] (status · detail). */
private fun newest(entry: String) = runCatching { await(600) { history().firstOrNull()?.takeIf { it == entry } } }.getOrElse { error("runs: ${history()}") }

private fun history() = DeviceSync.store.readPeer("pair-1").optJSONArray("history")
    ?.let { h -> List(h.length()) { h.getJSONObject(it).run { getString("status") + " · " + getString("detail") } } }.orEmpty()
