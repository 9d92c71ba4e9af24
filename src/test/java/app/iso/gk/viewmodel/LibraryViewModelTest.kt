/*
 * Tests the library index built from MediaStore rows. start() writes four files to storage and
 * registers them with the test MediaStore before the program starts; each test then reads
 * app.libraryViewModel and polls its LiveData until the expected item count appears. The first
 * test covers sort order, album counts and refresh on a change notice; the second covers
 * reconciling with MediaStore after a row is deleted.
 */
package app.iso.gk.viewmodel

import android.provider.MediaStore
import app.iso.gk.main.App
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.TestMediaStore
import app.iso.gk.utils.LibrarySortMode
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The library index that the program builds from MediaStore at its start. */
@RunWith(RobolectricTestRunner::class)
class LibraryViewModelTest {
    private val app: App = ApplicationProvider.getApplicationContext()
    private lateinit var store: TestMediaStore

    /**
     * Writes size zero bytes so the file on disk has the size the sort needs, and makes any
     * missing parent folders first.
     */
    private fun TestMediaStore.add(path: String, type: Int, mime: String, size: Int, modified: Long) =
        add(File(storage, path).apply { parentFile?.mkdirs(); writeBytes(ByteArray(size)) }, type, mime, modified)

    private fun start() = FromStart.start {
        store = this
        add("DCIM/Camera/b.jpg", TestMediaStore.IMAGE, "image/jpeg", 300, 200)
        add("DCIM/Camera/a.jpg", TestMediaStore.IMAGE, "image/jpeg", 100, 100)
        add("Movies/c.mp4", TestMediaStore.VIDEO, "video/mp4", 200, 300)
        add("Music/d.mp3", MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO, "audio/mpeg", 50, 50)
    }

    @Test
    fun indexesMediaStoreSortedAsSettingsSayAndRefreshesOnChange() {
        // Set before start() so the first index is already sorted by name.
        SettingsSharedPrefs.setSortMode(SettingsSortTarget.LIBRARY, LibrarySortMode.NAME_ASCENDING, app)
        start()
        val library = app.libraryViewModel
        // takeIf turns a partial list into null, so a list read before all four files are indexed
        // is not accepted.
        val items = await { library.mediaItems.value?.takeIf { it.size == 4 } }
        assertEquals(listOf("a", "b", "c", "d"), items.map { it.name })
        val albums = await { library.albums.value?.takeIf { it.size == 3 } }
        // DCIM/Camera holds a.jpg and b.jpg; the three albums are Camera, Movies and Music.
        assertEquals(2, albums.single { it.folderPath == File(storage, "DCIM/Camera").path }.photoCount)
        assertEquals(1, albums.single { it.folderPath == File(storage, "Music").path }.audioCount)

        // A new file that MediaStore announces reaches the index through the media observer.
        store.add("DCIM/Camera/0.jpg", TestMediaStore.IMAGE, "image/jpeg", 10, 400)
        app.contentResolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null)
        // Name order puts "0" before "a", since digits sort before letters.
        assertEquals("0", await { library.mediaItems.value?.takeIf { it.size == 5 } }.first().name)

        library.applyLibrarySort(LibrarySortMode.SIZE_DESCENDING)
        // Sizes 300, 200, 100, 50 and 10 give b, c, a, d, 0.
        assertEquals(listOf("b", "c", "a", "d", "0"), library.mediaItems.value!!.map { it.name })
    }

    @Test
    fun reconcileReReadsChangedItemsFromMediaStore() {
        start()
        val library = app.libraryViewModel
        val items = await { library.mediaItems.value?.takeIf { it.size == 4 } }.associateBy { it.name }
        // A row gone from MediaStore leaves the index; one still there comes back after a removal.
        store.delete(MediaStore.Files.getContentUri("external"), "_id = ?", arrayOf(items.getValue("c").id.toString()))
        library.reconcileMediaChanges(listOf(items.getValue("c")))
        assertEquals(setOf("a", "b", "d"), await { library.mediaItems.value?.takeIf { it.size == 3 } }.map { it.name }.toSet())
        // Removes "a" from the index only; its MediaStore row stays, so the next reconcile reads
        // it back.
        library.removeMediaItems(listOf(items.getValue("a")))
        assertEquals(setOf("b", "d"), library.mediaItems.value!!.map { it.name }.toSet())
        library.reconcileMediaChanges(listOf(items.getValue("a")))
        assertEquals(setOf("a", "b", "d"), await { library.mediaItems.value?.takeIf { it.size == 3 } }.map { it.name }.toSet())
    }
}
