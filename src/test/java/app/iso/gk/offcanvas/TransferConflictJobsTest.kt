package app.iso.gk.offcanvas

import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.shownFragment
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.TestMediaStore
import app.iso.gk.ui.album.AlbumInfoFragment
import app.iso.gk.utils.MoveQueue
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** The transfer conflict sheet, from a copy into an album that holds a file of the same name (a process of its own: transfers outlive a test). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [app.iso.gk.transfer.MediaScanShadow::class])
class TransferConflictJobsTest {
    @Test
    fun copyConflictsAreSettledBySkipKeepBothAndOverwrite() {
        val source = File(storage, "DCIM/Camera/a.jpg")
        val target = File(storage, "Pictures/Screenshots/a.jpg").apply { parentFile!!.mkdirs(); writeText("older") }
        val activity = FromStart.start {
            add(source, TestMediaStore.IMAGE, "image/jpeg")
            add(target, TestMediaStore.IMAGE, "image/jpeg")
        }
        // The albums fill in from background work: wait for the tile as a user would.
        await { activity.onScreen()["Camera"] }()
        val album = activity.shownFragment<AlbumInfoFragment>()
        // Copy a.jpg into Screenshots, which has an a.jpg of its own, and answer the conflict sheet.
        fun copy(answer: String) {
            holdTile(album)
            activity.tap("Copy")
            await { activity.onScreen()["Screenshots"] }()
            await { activity.onScreen()[answer] }()
            await { activity.onScreen().takeIf { "a.jpg already exists" !in it } }
            // The copy's job ends by deselecting what it copied (its batch end indexes first): the next hold waits for it.
            await { MoveQueue.pendingCount.takeIf { it == 0 } }
        }
        val kept = File(target.parentFile, "a 01.jpg")
        copy("Skip")
        copy("Keep both")
        await { kept.takeIf { it.isFile } }
        assertEquals("older", target.readText())
        assertEquals(2, target.parentFile!!.list()!!.size)
        copy("Overwrite")
        await { target.takeIf { it.readBytes().contentEquals(source.readBytes()) } }
        assertArrayEquals(source.readBytes(), kept.readBytes())
    }
}
