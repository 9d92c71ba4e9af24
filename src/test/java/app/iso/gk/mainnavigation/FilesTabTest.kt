/*
 * Checks the Files tab end to end: it seeds folders and files under the test storage root, opens
 * MainActivity, switches to the Files tab and reads the shown FilesFragment's rows. One test opens
 * a picture in the viewer, one turns on hidden files from the tab's settings, and one goes from a
 * folder's row actions to a note and then to the folder. Each test must wait for rows to load
 * before reading them.
 */
package app.iso.gk.mainnavigation

import androidx.test.core.app.ApplicationProvider
import app.iso.gk.main.App
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.idle
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.shownFragment
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.TestMediaStore
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.NoteEditorActivity
import app.iso.gk.ui.NoteFolderActivity
import app.iso.gk.ui.mainnavigation.FilesFragment
import app.iso.gk.ui.viewer.VideoPlayerActivity
import app.iso.gk.utils.LibrarySortMode
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The Files tab browses storage, opens a file in the viewer and a note's folder. */
@RunWith(RobolectricTestRunner::class)
class FilesTabTest {
    private val app: App = ApplicationProvider.getApplicationContext()

    /**
     * Waits until rowsLoaded is set, then drops the app's "<package>-cache" folder, so
     * ["Documents", "Pictures", "<package>-cache"] becomes ["Documents", "Pictures"].
     */
    private fun FilesFragment.rows() = await { fileRows.takeIf { rowsLoaded } }.map { it.name } - "${app.packageName}-cache"

    @Test
    fun filesTabListsFoldersByNameAndOpensAFileInTheViewer() {
        // The sort mode is set before start, so Documents comes before Pictures.
        SettingsSharedPrefs.setSortMode(SettingsSortTarget.FILES, LibrarySortMode.NAME_ASCENDING, app)
        val activity = FromStart.start {
            File(storage, "Documents").mkdirs()
            add(File(storage, "Pictures/b.jpg"), TestMediaStore.IMAGE, "image/jpeg")
        }
        activity.tap("Files")
        val files = activity.shownFragment<FilesFragment>()
        // Robolectric keeps the app's external cache folder in the same root.
        assertEquals(listOf("Documents", "Pictures"), files.rows())
        // The folder row's label carries its count, which is 1 for b.jpg.
        activity.tap("Pictures, 1 items")
        // Until "Pictures" is gone, rows() may still return the root listing from before the tap.
        assertEquals(listOf("b.jpg"), await { files.rows().takeIf { "Pictures" !in it } })
        // The row's label starts with the file name and has more text after it.
        activity.tap(await { activity.onScreen().keys.firstOrNull { it.startsWith("b.jpg") } })
        val viewer = FromStart.next(activity, VideoPlayerActivity::class.java)
        // The item's name has no extension, so it is "b" and not "b.jpg".
        assertEquals("b", viewer.intent.getParcelableExtra("MediaKey", MediaItemObj::class.java)!!.name)
    }

    /** The Files settings' folder tools show hidden files. */
    @Test
    fun showHiddenFilesInTheFilesSettingsListsADotFolder() {
        val activity = FromStart.start { File(storage, "Documents").mkdirs(); File(storage, ".private").mkdirs() }
        activity.tap("Files")
        val files = activity.shownFragment<FilesFragment>()
        assertEquals(false, ".private" in files.rows())
        activity.tap("Sort and view")
        // In the screen's key order, a setting's current value comes right after its label.
        assertEquals("Off", activity.onScreen().keys.elementAt(activity.onScreen().keys.indexOf("Show hidden files") + 1))
        activity.tap("Show hidden files")
        assertEquals(true, SettingsSharedPrefs.shouldShowHiddenMedia(app))
        await { files.rows().takeIf { ".private" in it } }
        assertEquals("On", activity.onScreen().keys.elementAt(activity.onScreen().keys.indexOf("Show hidden files") + 1))
    }

    @Test
    fun aNoteMadeFromAFolderOpensThatFolderInTheFilesTab() {
        val activity = FromStart.start { File(storage, "Documents").mkdirs(); File(storage, "Documents/a.txt").writeText("notes") }
        activity.tap("Files")
        val files = activity.shownFragment<FilesFragment>()
        // Called only to wait for loading, so fileRows can be read directly below.
        files.rows()
        // A long press on a row opens its actions.
        files.showItemActions(files.fileRows.first { it.name == "Documents" })
        idle()
        activity.tap("Create note")
        val note = FromStart.next(activity, NoteEditorActivity::class.java)
        note.tap("Documents")
        val folder = FromStart.next(note, NoteFolderActivity::class.java)
        // The folder activity hosts its own FilesFragment, which lists only the folder's contents.
        assertEquals(listOf("a.txt"), folder.shownFragment<FilesFragment>().rows())
    }
}
