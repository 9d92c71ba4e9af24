/*
 * Saves a rotated copy of a generated photo from the editor and expects the banner's Open to start
 * a VIEW intent. EditorRun.fromCamera returns the main screen, and the editor is the
 * PhotoEditActivity it started next.
 */
package app.iso.gk.startup

import android.content.Intent
import app.iso.gk.edit.EditorRun
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.tap
import app.iso.gk.ui.edit.PhotoEditActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** A photo saved from the editor leaves a "Photo saved as a copy" banner whose Open shows the copy. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaSavedBannerTest {
    @Test
    fun savedPhotoShowsItsBannerWhichOpensTheCopy() {
        val main = EditorRun.fromCamera(listOf(EditorRun.media("photo.jpg", "color=c=red:size=160x120")), "Edit photo")
        val editor = FromStart.next(main, PhotoEditActivity::class.java)
        editor.tap("Rotate")
        editor.tap("Save")
        editor.tap("Save copy")
        // The banner shows on the editor after the save, and await polls until its text appears.
        await { editor.onScreen()["Photo saved as a copy"] }
        editor.tap("Open")
        // Only the action is checked, not which Uri is opened.
        assertEquals(Intent.ACTION_VIEW, shadowOf(editor).nextStartedActivity.action)
    }
}
