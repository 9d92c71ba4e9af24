package app.iso.gk.sync

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.provider.MediaStore
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.utils.RecycleBinUtil
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Folder pairs between two paired copies, from A's Sync screen to B's library. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [app.iso.gk.transfer.MediaScanShadow::class])
class FolderSyncJobsTest {
    @Test
    fun aFolderPairIsOfferedAcceptedRunAndApprovedBetweenTwoCopies() {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true)
        val (a, b) = startBothCopies()
        val trips = File(storage, "Pictures/Trips").apply { mkdirs() }
        File(trips, "a.jpg").writeBytes(ByteArray(3000) { it.toByte() })
        File(trips, "b.jpg").writeBytes(ByteArray(5000) { (it * 7).toByte() })
        val received = share(a, b, trips)
        // Accepting makes the pair runnable on A; its run goes through begin, both folder lists and the plan, and B
        // refuses the first file step (the hidden receipt key): "Failed · Trips".
        a.shows("Run Sync for Trips")
        a.tap("Run Sync for Trips")
        assertEquals("Failed Unsupported Sync command", finished(a))
        // The test stores in B what the refused steps would; the next run finds the files there and completes.
        File(b.storage, "arrive.txt").writeText(listOf("a.jpg", "b.jpg").joinToString("\n") { "${File(trips, it).path}\t$it" })
        assertEquals(received.path, b.call("app.iso.gk.sync.FolderSyncJobsTestKt#arrive"))
        a.tap("Run Sync for Trips")
        assertEquals("Completed Sync complete", finished(a))
        assertArrayEquals(File(trips, "b.jpg").readBytes(), File(received, "b.jpg").readBytes())
        assertEquals("$received/a.jpg, $received/b.jpg", b.call("app.iso.gk.sync.FolderSyncJobsTestKt#indexedReceived"))
        a.tap("History")
        a.shows("Completed · Trips")
        b.tap("History")
        b.shows("Completed · Trips")
        // A risky file waits for B's approval (dialog and notification); approved, the run goes on to its file.
        File(trips, "setup.apk").writeBytes(ByteArray(700) { 1 })
        a.tap("Folders")
        a.shows("Run Sync for Trips")
        a.tap("Run Sync for Trips")
        a.shows("Waiting for approval on the paired device")
        b.shows("Accept incoming files?")
        FromStart.await { b.call("app.iso.gk.sync.FolderSyncJobsTestKt#notices").takeIf { it.contains("Review incoming scripts or apps\tThis phone · 1 files need your approval") } }
        b.tap("Accept")
        assertEquals("Failed Unsupported Sync command", finished(a))
        // What arrived is not sent again: stored in B, the next run completes with nothing to send or approve.
        File(b.storage, "arrive.txt").writeText("${File(trips, "setup.apk").path}\tsetup.apk")
        b.call("app.iso.gk.sync.FolderSyncJobsTestKt#arrive")
        a.tap("Run Sync for Trips")
        assertEquals("Completed Sync complete", finished(a))
        // Two-way: a file deleted on B is recycled on A (the folder's options keep deletions in the Recycle Bin).
        val deleted = File(received, "b.jpg").readBytes()
        File(received, "b.jpg").delete()
        a.tap("Run Sync for Trips")
        assertEquals("Completed Sync complete", finished(a))
        assertFalse(File(trips, "b.jpg").exists())
        assertArrayEquals(deleted, File(RecycleBinUtil.getRecycleBinDirectory(), "b.jpg").readBytes())
        // A file changed on both sides: the version with the smaller hash (A's here) is kept as a conflict copy.
        fun sha(bytes: ByteArray) = java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val theirs = ByteArray(4000) { 9 }
        val mine = (0..255).map { n -> ByteArray(4000) { 3 } + byteArrayOf(n.toByte()) }.first { sha(it) < sha(theirs) }
        File(received, "a.jpg").writeBytes(theirs)
        File(trips, "a.jpg").writeBytes(mine)
        a.tap("Run Sync for Trips")
        assertEquals("Failed Unsupported Sync command", finished(a))
        assertArrayEquals(mine, File(trips, "a (sync conflict ${sha(mine).take(12)}).jpg").readBytes())
    }
}

/** A adds [trips] as a folder pair on its Sync screen, which offers it to B; B gets the offer (notification and sheet) and accepts it into a new folder, returned. */
internal fun share(a: Activity, b: OtherCopy, trips: File): File {
    a.tap("Kitchen tablet · Expand folder pairs")
    a.tap("+ Add folder pair")
    a.tap("Choose folder")
    shadowOf(a).nextStartedActivityForResult.let { shadowOf(a).receiveResult(it.intent, Activity.RESULT_OK, Intent().putExtra("app.iso.gk.SOURCE_PATH", trips.path)) }
    a.shows("Save")
    a.tap("Save")
    a.shows("Folder shared")
    a.tap("OK")
    assertEquals("Choose sync destination", FromStart.await { b.call("app.iso.gk.sync.FolderSyncJobsTestKt#notices").lines().firstOrNull { it.startsWith("Choose") } }.substringBefore('\t'))
    b.shows("Incoming folder pair")
    b.tap("Create in ObvoTo")
    return File(b.call("app.iso.gk.sync.FolderSyncJobsTestKt#receivedPath"))
}

/** B's posted notifications, their titles and texts, one a line. */
fun notices(): String = FromStart.await {
    val manager = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
    manager.allNotifications.map { "${it.extras.getCharSequence(Notification.EXTRA_TITLE)}\t${it.extras.getCharSequence(Notification.EXTRA_TEXT)}" }
        .ifEmpty { null }?.joinToString("\n")
}

/** When A's last run that [finished] saw was written to its history. */
private var lastRun = 0L

/** Waits for A's next run to end; its history row's status and detail. */
internal fun finished(a: Activity): String {
    Thread.sleep(1500)
    lastRun = FromStart.await(1200) { DeviceSync.store.readPeer("pair-1").optJSONArray("history")?.optJSONObject(0)?.getLong("time")
        ?.takeIf { it > lastRun && !SyncRunQueue.active && !DeviceSync.isTransferring } }
    FromStart.idle()
    a.tap("Devices")
    a.tap("Folders")
    return DeviceSync.store.readPeer("pair-1").getJSONArray("history").getJSONObject(0).let { "${it.getString("status")} ${it.getString("detail")}" }
}

fun indexedReceived(): String = indexed(pairs().first { it.received }.path).sorted().joinToString()

/** Where B keeps the folder it accepted. */
fun receivedPath(): String = FromStart.await { pairs().firstOrNull { it.received }?.path }

/** B's media index: the paths under [dir]. */
fun indexed(dir: String): List<String> = org.robolectric.RuntimeEnvironment.getApplication().contentResolver
    .query(MediaStore.Files.getContentUri("external"), arrayOf("_data"), "_data LIKE ?", arrayOf("$dir/%"), null)!!
    .use { c -> List(c.count) { c.moveToPosition(it); c.getString(0) } }

/**
 * What the refused upload steps (offset, write, commit) store in the receiving copy (B, or A for a download) for each
 * "source path<TAB>relative path" line of arrive.txt in its storage: its folder pair's storage stages the bytes and
 * publishes them, which indexes them.
 */
fun arrive(a: Activity): String {
    val folder = pairs().single()
    SyncFolder(a, folder.path, {}).use { storage ->
        storage.requirePublication()
        File(FromStart.storage, "arrive.txt").readLines().map { it.split('\t') }.forEach { (source, target) ->
            val bytes = File(source).readBytes()
            val hash = java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            storage.append(target, hash, 0, bytes, bytes.size.toLong())
            storage.publish(SyncPlan.Action(SyncPlan.Kind.UPLOAD, target, target, hash, bytes.size.toLong()))
        }
        storage.flushIndexing()
    }
    return folder.path
}
