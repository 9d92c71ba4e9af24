package app.iso.gk.main

import android.app.Activity
import app.iso.gk.R
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.longTap
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.SourceFolderPickerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The source-folder picker returns the album
 * tapped. A class of its own: after it, the Albums grid of another test in the process stays empty.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SourceFolderPickerJobTest {
    @Test
    fun sourceFolderPickerReturnsTheAlbumTappedToTheRuleEditor() {
        val main = FromStart.start {
            add(File(storage, "DCIM/Camera/a.jpg"), TestMediaStore.IMAGE, "image/jpeg")
            add(File(storage, "Pictures/Screenshots/s.jpg"), TestMediaStore.IMAGE, "image/jpeg")
        }
        // The organizer tab is put on the bar through its long-press sheet, then a rule asks for its source.
        main.longTap(main.getString(R.string.albums))
        main.tap("Auto Organize"); main.tap("Save arrangement"); main.tap("Auto Organize")
        main.tap("Add rule")
        main.tap("Choose source folder")
        val request = shadowOf(main).peekNextStartedActivityForResult()
        val picker = FromStart.next(main, SourceFolderPickerActivity::class.java)
        picker.tap(await { picker.onScreen().keys.firstOrNull { it.startsWith("Screenshots") } })
        val path = File(storage, "Pictures/Screenshots").path
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        assertEquals(path, shadowOf(picker).resultIntent.getStringExtra(MainActivity.EXTRA_SOURCE_PATH))
        assertTrue(picker.isFinishing)
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        await { main.onScreen().keys.firstOrNull { path in it } }
    }
}
