package app.iso.gk.viewmodel

import android.os.Environment
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.main.App
import app.iso.gk.main.TestMediaStore
import app.iso.gk.ui.MainActivity
import app.iso.gk.utils.LibrarySortMode
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/** Issue 3, job 1: the library index that the program builds from MediaStore at its start. */
@RunWith(RobolectricTestRunner::class)
class LibraryViewModelTest {
    private val app: App = ApplicationProvider.getApplicationContext()
    private val storage = Environment.getExternalStorageDirectory()
    private lateinit var store: TestMediaStore

    private fun add(path: String, type: Int, mime: String, size: Int, modified: Long) =
        store.add(File(storage, path).apply { parentFile?.mkdirs(); writeBytes(ByteArray(size)) }, type, mime, modified)

    @Before
    fun media() {
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO")
        ShadowEnvironment.addExternalDir("emulated")
        store = TestMediaStore.install()
        add("DCIM/Camera/b.jpg", TestMediaStore.IMAGE, "image/jpeg", 300, 200)
        add("DCIM/Camera/a.jpg", TestMediaStore.IMAGE, "image/jpeg", 100, 100)
        add("Movies/c.mp4", TestMediaStore.VIDEO, "video/mp4", 200, 300)
        add("Music/d.mp3", MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO, "audio/mpeg", 50, 50)
    }

    private fun <T> await(read: () -> T?, done: (T) -> Boolean): T {
        repeat(200) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            read()?.takeIf(done)?.let { return it }
            Thread.sleep(10)
        }
        error("timed out")
    }

    @Test
    fun indexesMediaStoreSortedAsSettingsSayAndRefreshesOnChange() {
        SettingsSharedPrefs.setSortMode(SettingsSortTarget.LIBRARY, LibrarySortMode.NAME_ASCENDING, app)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val library = app.libraryViewModel
        val items = await({ library.mediaItems.value }) { it.size == 4 }
        assertEquals(listOf("a", "b", "c", "d"), items.map { it.name })
        val albums = await({ library.albums.value }) { it.size == 3 }
        assertEquals(2, albums.single { it.folderPath == File(storage, "DCIM/Camera").path }.photoCount)
        assertEquals(1, albums.single { it.folderPath == File(storage, "Music").path }.audioCount)

        // A new file that MediaStore announces reaches the index through the media observer.
        add("DCIM/Camera/0.jpg", TestMediaStore.IMAGE, "image/jpeg", 10, 400)
        app.contentResolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null)
        assertEquals("0", await({ library.mediaItems.value }) { it.size == 5 }.first().name)

        library.applyLibrarySort(LibrarySortMode.SIZE_DESCENDING)
        assertEquals(listOf("b", "c", "a", "d", "0"), library.mediaItems.value!!.map { it.name })
    }

    @Test
    fun reconcileReReadsChangedItemsFromMediaStore() {
        val library = app.libraryViewModel
        library.loadMediaItems()
        val items = await({ library.mediaItems.value }) { it.size == 4 }.associateBy { it.name }
        // A row gone from MediaStore leaves the index; one still there comes back after a removal.
        store.delete(MediaStore.Files.getContentUri("external"), "_id = ?", arrayOf(items.getValue("c").id.toString()))
        library.reconcileMediaChanges(listOf(items.getValue("c")))
        assertEquals(setOf("a", "b", "d"), await({ library.mediaItems.value }) { it.size == 3 }.map { it.name }.toSet())
        library.removeMediaItems(listOf(items.getValue("a")))
        assertEquals(setOf("b", "d"), library.mediaItems.value!!.map { it.name }.toSet())
        library.reconcileMediaChanges(listOf(items.getValue("a")))
        assertEquals(setOf("a", "b", "d"), await({ library.mediaItems.value }) { it.size == 3 }.map { it.name }.toSet())
    }
}
