package app.iso.gk.transfer

import android.provider.MediaStore
import android.view.View
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.longTap
import app.iso.gk.main.FromStart.shownFragment
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.FromStart.tiles
import app.iso.gk.main.FromStart.type
import app.iso.gk.main.TestMediaStore
import app.iso.gk.ui.album.AlbumInfoFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** Batch rename from the start: two photos of an album renamed with one base name, then the album's folder (a class of its own: the folder rename's process-wide lease ends after the test sees the folder). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class BatchRenameJobTest {
    @Test
    fun batchIsRenamedWithABaseNameAndAFolderIsRenamed() {
        val camera = File(storage, "DCIM/Camera")
        lateinit var store: TestMediaStore
        val main = FromStart.start {
            store = this
            add(File(camera, "a.jpg"), TestMediaStore.IMAGE, "image/jpeg")
            add(File(camera, "b.jpg"), TestMediaStore.IMAGE, "image/jpeg")
        }
        main.tap("Camera")
        val album = main.shownFragment<AlbumInfoFragment>()
        val shown = await { tiles(album.requireView()).takeIf { it.size == 2 } }
        shown[0].performLongClick()
        FromStart.idle()
        shown[1].performClick()
        FromStart.idle()
        main.tap("Rename")
        main.type("Trip")
        main.tap("OK")
        val names = { store.query(MediaStore.Files.getContentUri("external"), arrayOf("_display_name"), "_data LIKE '%/Camera/%'", null, null)
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() } }
        // The index takes the new names (the test's MediaStore, unlike Android's, leaves the files where they are).
        await { names().sorted().takeIf { it == listOf("Trip 01.jpg", "Trip 02.jpg") } }
        // The folder: back on the Albums tab, the held album is renamed.
        main.tap("Albums")
        main.longTap("Camera")
        main.tap("Rename")
        main.type("Holiday")
        main.tap("OK")
        await { File(storage, "DCIM/Holiday").list()?.takeIf { it.size == 2 } }
    }

}
