package app.iso.gk.mainnavigation

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.os.Environment
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.R
import app.iso.gk.main.TestMediaStore
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.mainnavigation.GalleryBottomNavigationView
import app.iso.gk.ui.mainnavigation.MusicAlbumsFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/** Issue 11, job 2: the Music tab groups the device's tracks into albums. */
@RunWith(RobolectricTestRunner::class)
class MusicTabTest {
    private fun <T> await(read: () -> T?): T {
        repeat(300) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            read()?.let { return it }
            Thread.sleep(10)
        }
        error("timed out")
    }

    @Test
    fun musicTabGroupsTheDevicesTracksIntoAlbums() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        ShadowEnvironment.addExternalDir("emulated")
        val store = TestMediaStore.install()
        val music = File(Environment.getExternalStorageDirectory(), "Music").apply { mkdirs() }
        listOf("a" to "Blue", "b" to "Blue", "c" to "Red").forEach { (name, album) ->
            val file = File(music, "$name.mp3").apply { writeBytes(ByteArray(64)) }
            store.insert(MediaStore.Files.getContentUri("external"), ContentValues().apply {
                put("_display_name", file.name); put("_data", file.path); put("_size", 64); put("media_type", 2)
                put("mime_type", "audio/mpeg"); put("title", name); put("album", album); put("artist", "Artist")
            })
        }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<GalleryBottomNavigationView>(R.id.nav_view).selectedItemId = R.id.musicAlbumsFragment
        val tab = await {
            activity.supportFragmentManager.findFragmentById(R.id.main_nav_host_fragment)
                ?.childFragmentManager?.primaryNavigationFragment as? MusicAlbumsFragment
        }
        val albums = await { tab.adapter.albums.takeIf { it.size == 2 } }
        assertEquals(mapOf("Blue" to 2, "Red" to 1), albums.associate { it.name to it.mediaItems.size })
    }
}
