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
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** Rename from a photo's selection drawer in an album. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RenameJobTest {
    private lateinit var store: TestMediaStore

    private fun start(): MainActivity = FromStart.start {
        store = this
        add(File(storage, "DCIM/Camera/a.jpg"), TestMediaStore.IMAGE, "image/jpeg")
        add(File(storage, "DCIM/Camera/b.jpg"), TestMediaStore.IMAGE, "image/jpeg")
        add(File(storage, "Pictures/Screenshots/c.jpg"), TestMediaStore.IMAGE, "image/jpeg")
    }

    @Test
    fun photoIsRenamedFromItsSheet() {
        val activity = start()
        // The albums fill in from background work: wait for the tile as a user would.
        await { activity.onScreen()["Camera"] }()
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
}
