package app.iso.gk.mainnavigation

import android.app.Application
import android.os.Environment
import android.os.UserHandle
import android.os.storage.StorageManager
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.R
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.mainnavigation.FilesFragment
import app.iso.gk.ui.mainnavigation.GalleryBottomNavigationView
import app.iso.gk.utils.LibrarySortMode
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FilesTabTest {
    private fun <T> await(read: () -> T?): T {
        repeat(300) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            read()?.let { return it }
            Thread.sleep(10)
        }
        error("timed out")
    }

    @Test
    fun filesTabListsTheStorageFoldersByNameAndOpensOne() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        ShadowEnvironment.addExternalDir("emulated")
        val root = Environment.getExternalStorageDirectory().apply { mkdirs() }
        File(root, "Pictures").mkdirs(); File(root, "Pictures/b.jpg").writeBytes(ByteArray(10))
        File(root, "Documents").mkdirs(); File(root, "Documents/a.txt").writeText("notes")
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder("primary", root, "Internal storage", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).build()
        )
        SettingsSharedPrefs.setSortMode(SettingsSortTarget.FILES, LibrarySortMode.NAME_ASCENDING, app)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<GalleryBottomNavigationView>(R.id.nav_view).selectedItemId = R.id.filesFragment
        val files = await {
            activity.supportFragmentManager.findFragmentById(R.id.main_nav_host_fragment)
                ?.childFragmentManager?.primaryNavigationFragment as? FilesFragment
        }
        // Robolectric keeps the app's external cache folder in the same root.
        assertEquals(listOf("Documents", "Pictures"), await { files.fileRows.takeIf { files.rowsLoaded } }.map { it.name } - "${app.packageName}-cache")

        files.open(files.fileRows.first { it.name == "Pictures" })
        assertEquals(listOf("b.jpg"), await { files.fileRows.takeIf { files.rowsLoaded && it.none { row -> row.directory } } }.map { it.name })
    }
}
