/*
 * Robolectric tests for the file and list rules used by the transfer, rename, recycle and backup
 * jobs. Files are written under the app's files directory, and the pure helpers are called with
 * hand-built inputs. The conflict test runs two coroutines on the main dispatcher and steps the
 * main looper by hand, so it can see which request is pending between answers. The receipt test
 * builds a new store for each simulated app run, and each store reads what the previous run saved.
 */
package app.iso.gk.utils

import androidx.test.core.app.ApplicationProvider
import android.app.Application
import app.iso.gk.model.MediaItemObj
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Rules the transfer, rename, recycle and backup jobs rest on, on real files. */
@RunWith(RobolectricTestRunner::class)
class TransferRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun copyIntoAlbumFolderIsVerifiedAndTakenNamesGetANumber() {
        // Each byte follows its index, so the byte comparison after the copy checks order as well
        // as length.
        val source = File(app.filesDir, "DCIM/Camera/beach.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(200_000) { it.toByte() }) }
        val album = File(app.filesDir, "Pictures/Holiday").apply { mkdirs() }
        File(album, "beach.jpg").writeText("older file")
        // Shared storage ignores case, so "BEACH.JPG" is taken too.
        assertFalse(DirectMoveNames.available(album, "BEACH.JPG"))
        assertTrue(DirectMoveNames.accessible(album))
        // With "beach.jpg" taken, unique adds a space and a two-digit number before the extension,
        // giving "beach 01.jpg".
        val name = MoveFileNames.unique("beach.jpg") { File(album, it).exists() }
        assertEquals("beach 01.jpg", name)
        // The expected size matches the source length, so the copy is accepted and its bytes must
        // equal the source.
        VerifiedFileCopy.copy(source, File(album, name), expectedSize = source.length())
        assertTrue(File(album, name).readBytes().contentEquals(source.readBytes()))
        // A selection whose size changed since it was picked is refused after the copy.
        try {
            // An expected size of 5 against 200 000 real bytes must throw IllegalStateException;
            // any other exception fails the test.
            VerifiedFileCopy.copy(source, File(album, "again.jpg"), expectedSize = 5)
            fail("size change not noticed")
        } catch (expected: IllegalStateException) {
        }
    }

    @Test
    fun scheduledBackupsKeepTheNewestAndOnlyPruneExpiredOnes() {
        // Times are in milliseconds: now is day 100, and the entries are 10 days old, 1 day old
        // and new.
        val day = 86_400_000L
        val now = 100 * day
        val entries = listOf(
            BackupRetention.Entry("old", now - 10 * day),
            BackupRetention.Entry("recent", now - day),
            BackupRetention.Entry("new", now),
        )
        // With 7 days kept and "new" as the newest, replace = false prunes only the entry older
        // than 7 days, while replace = true also drops "recent", so only "new" is left.
        assertEquals(listOf("old"), BackupRetention.expired(entries, "new", now, 7, replace = false))
        assertEquals(listOf("old", "recent"), BackupRetention.expired(entries, "new", now, 7, replace = true))
    }

    @Test
    fun batchRenameNumbersAndKeepsExtensions() {
        // Index 2 becomes the number 03, and fileName adds the extension taken from "clip.mp4".
        assertEquals("Trip 03", RenamePolicy.numbered("Trip", 2))
        assertEquals("Trip 03.mp4", RenamePolicy.fileName(RenamePolicy.numbered("Trip", 2), "clip.mp4"))
        assertFalse(RenamePolicy.isValid("a/b"))
    }

    @Test
    fun recycledMediaIsRecognisedByItsBinFolderOnly() {
        // The exact bin path must match, while a sibling folder that only shares its prefix
        // ("-old") must not.
        val bin = "/storage/emulated/0/Android/data/com.obvoto.app/files/.obvoTo"
        assertTrue(RecycleBinUtil.isRecycleBinMedia(MediaItemObj(id = 1, nameRaw = "a.jpg", folderPath = bin)))
        assertFalse(RecycleBinUtil.isRecycleBinMedia(MediaItemObj(id = 2, nameRaw = "a.jpg", folderPath = "$bin-old")))
    }

    @Test
    fun moveSelectionSurvivesTheSystemFolderPicker() {
        val items = listOf(
            MediaItemObj(id = 7, nameRaw = "a.jpg", folderPath = "/storage/emulated/0/DCIM", size = 10),
            MediaItemObj(id = 8, nameRaw = "b.mp4", folderPath = "/storage/emulated/0/DCIM", size = 20),
        )
        // save returns an id; load must give back an equal Selection, and after clear, loading the
        // same id throws IOException.
        val id = SystemMoveDraft.save(app, SystemMoveDraft.Selection(items, copy = true))
        assertEquals(SystemMoveDraft.Selection(items, true), SystemMoveDraft.load(app, id))
        SystemMoveDraft.clear(app, id)
        try {
            SystemMoveDraft.load(app, id)
            fail("cleared draft still loads")
        } catch (expected: java.io.IOException) {
        }
    }

    @Test
    fun conflictsAskedTogetherAreShownOneAfterTheOther() {
        // idle runs everything queued on the main looper, so each ask can reach its waiting point
        // before the next check.
        val idle = { shadowOf(android.os.Looper.getMainLooper()).idle() }
        val first = TransferConflicts.Request(1, "a.jpg", 10, 20, 0, 0)
        val second = TransferConflicts.Request(2, "b.jpg", 10, 20, 0, 0)
        // Both asks start together, but only the first may be pending; the second takes its place
        // only after the first is answered.
        val decisions = listOf(first, second).map { CoroutineScope(Dispatchers.Main).async { TransferConflicts.ask(it) } }
        idle()
        assertSame(first, TransferConflicts.pending.value)
        TransferConflicts.answer(first, TransferConflicts.Decision(TransferConflicts.Action.SKIP))
        idle()
        assertSame(second, TransferConflicts.pending.value)
        TransferConflicts.answer(second, TransferConflicts.Decision(TransferConflicts.Action.RENAME))
        idle()
        // getCompleted throws if either ask is still waiting, so this also checks that both
        // finished, in request order.
        assertEquals(listOf(TransferConflicts.Action.SKIP, TransferConflicts.Action.RENAME), decisions.map { it.getCompleted().action })
    }

    @Test
    fun anInterruptedQueueIsReviewedOnlyAfterTheNextStart() {
        // Each store stands for one run of the app; the first run ends with a move still queued.
        TransferQueueReceiptStore(app).writeSnapshot("Move a.jpg to Pictures")
        // The second run reports what the first run left queued, even after it writes an empty
        // snapshot itself; a third run then sees only that empty snapshot.
        val next = TransferQueueReceiptStore(app).apply { writeSnapshot("") }
        assertEquals("Move a.jpg to Pictures", next.interrupted)
        assertEquals("", TransferQueueReceiptStore(app).apply { writeSnapshot("") }.interrupted)
    }
}
