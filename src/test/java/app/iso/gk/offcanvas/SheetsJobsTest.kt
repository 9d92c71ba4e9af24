package app.iso.gk.offcanvas

import android.provider.MediaStore
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.shownFragment
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.FromStart.type
import app.iso.gk.main.TestMediaStore
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.album.AlbumInfoFragment
import app.iso.gk.utils.AlbumCoverChoices
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** The album, photo and favourites sheets, reached from the Albums and Favorites tabs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SheetsJobsTest {
    private lateinit var store: TestMediaStore

    private fun start(): MainActivity = FromStart.start {
        store = this
        add(File(storage, "DCIM/Camera/a.jpg"), TestMediaStore.IMAGE, "image/jpeg")
        add(File(storage, "DCIM/Camera/b.jpg"), TestMediaStore.IMAGE, "image/jpeg")
        add(File(storage, "Pictures/Screenshots/c.jpg"), TestMediaStore.IMAGE, "image/jpeg")
    }

    @Test
    fun albumDetailsAndCoverFromTheSelectionDrawer() {
        val activity = start()
        val camera = File(storage, "DCIM/Camera").path
        activity.holdView("Camera")
        activity.tap("Details")
        await { activity.onScreen().keys.firstOrNull { camera in it } }
        activity.tap("Close")
        activity.holdView("Camera")
        activity.tap("Set album cover")
        activity.tap("b.jpg")
        activity.tap("OK")
        // The chosen photo is saved as the album's cover.
        await { AlbumCoverChoices.load(activity, camera).takeIf { it.isNotEmpty() } }
    }

    @Test
    fun photoIsRenamedFromItsSheet() {
        val activity = start()
        activity.tap("Camera")
        holdTile(activity.shownFragment<AlbumInfoFragment>())
        activity.tap("Rename")
        activity.type("beach.jpg")
        activity.tap("OK")
        // The rename runs in the background; the index then holds the new name.
        val names = { store.query(MediaStore.Files.getContentUri("external"), arrayOf("_display_name"), "_data LIKE '%/Camera/%'", null, null)
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet() } }
        await { names().takeIf { "beach.jpg" in it } }
        assertEquals(2, names().size)
    }

    @Test
    fun copyConflictsAreSettledBySkipKeepBothAndOverwrite() {
        val source = File(storage, "DCIM/Camera/a.jpg")
        val target = File(storage, "Pictures/Screenshots/a.jpg").apply { parentFile!!.mkdirs(); writeText("older") }
        val activity = FromStart.start {
            add(source, TestMediaStore.IMAGE, "image/jpeg")
            add(target, TestMediaStore.IMAGE, "image/jpeg")
        }
        activity.tap("Camera")
        val album = activity.shownFragment<AlbumInfoFragment>()
        // Copy a.jpg into Screenshots, which has an a.jpg of its own, and answer the conflict sheet.
        fun copy(answer: String) {
            holdTile(album)
            activity.tap("Copy")
            await { activity.onScreen()["Screenshots"] }()
            await { activity.onScreen()[answer] }()
            await { activity.onScreen().takeIf { "a.jpg already exists" !in it } }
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

    @Test
    fun favouriteCollectionIsCreatedFromTheFavoritesTab() {
        val activity = start()
        activity.tap("Favorites")
        activity.tap("Collections")
        activity.tap("Create collection")
        activity.type("Collection name", "Trips")
        activity.press("Create")
        await { activity.onScreen().takeIf { "Trips" in it } }
    }
}
