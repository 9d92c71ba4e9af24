package app.iso.gk.tools

import androidx.test.core.app.ApplicationProvider
import app.iso.gk.R
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.TestMediaStore
import app.iso.gk.ui.EmptyFoldersActivity
import app.iso.gk.ui.SourceFolderPickerActivity
import app.iso.gk.utils.NavigationCustomization
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Empty folders from the bottom bar (a class of its own: the picker's album grid stays empty in a JVM that ran another Compose test). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class EmptyFoldersJobTest {
    /** Waits until a text starting with [prefix] is on screen. */
    private fun android.app.Activity.shows(prefix: String): String =
        runCatching { await { onScreen().keys.firstOrNull { it.startsWith(prefix) } } }.getOrElse { error("no \"$prefix\" in ${onScreen().keys}") }

    @Test
    fun emptyFoldersOfAPickedAlbumAreScannedAndRecycled() {
        val root = File(storage, "Trips")
        File(root, "2019/empty").mkdirs()
        val shown = setOf(R.id.albumsFragment, R.id.toolsEmptyFolders, R.id.bottomSettings)
        NavigationCustomization.save(ApplicationProvider.getApplicationContext(), NavigationCustomization.getDefaultArrangement().copy(shown = shown))
        val main = FromStart.start { add(File(root, "a.jpg"), TestMediaStore.IMAGE, "image/jpeg") }
        main.tap("Delete Empty Folders")
        val screen = FromStart.next(main, EmptyFoldersActivity::class.java)
        screen.tap("Add folder")
        // The picker is the albums screen in picker mode: a tap on the album hands its folder back.
        val picker = FromStart.next(screen, SourceFolderPickerActivity::class.java)
        await { picker.onScreen()["Trips"] }()
        await { picker.takeIf { it.isFinishing } }
        shadowOf(screen).receiveResult(picker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        screen.tap("Run scan")
        screen.shows("2 folders found")
        screen.tap("Move to Recycle Bin")
        screen.tap("Move")
        screen.shows("2 folders moved to Recycle Bin")
        assertFalse(File(root, "2019").exists())
        assertTrue(File(root, "a.jpg").exists())
    }
}
