/*
 * Drives the web pages screen and the media details screen under Robolectric. Three tests hand a
 * VIEW intent for a site page straight to PrivacyPolicyActivity. One then checks the page and
 * saves its log zip through the document picker, one recreates the screen while that picker is
 * open, and one expects an unknown page to close the screen. The last test selects a seeded photo
 * in its album and reads the details screen opened from the selection.
 */
package app.iso.gk.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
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
import app.iso.gk.ui.PrivacyPolicyActivity
import app.iso.gk.ui.album.AlbumInfoFragment
import app.iso.gk.ui.info.DetailsMediaActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipFile

/** The website pages screen, the media details page, the language chooser, access prompts and pickers. */
@RunWith(RobolectricTestRunner::class)
class InfoScreensTest {
    private val app: App = ApplicationProvider.getApplicationContext()

    /**
     * Searches the view tree depth-first and returns the first WebView, or null when the subtree
     * holds none.
     */
    private fun webView(view: View): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }

    @Test
    fun aLinkToTheSitesReportPageOpensItAndSavesTheLogZip() {
        FromStart.start()
        // Android hands a link to the site to the app's web screen (the manifest's VIEW filter).
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://photoviewer.example/report-bug.php")).addCategory(Intent.CATEGORY_BROWSABLE)
        // resolveActivity reads the manifest, so this fails if no filter on the web screen matches
        // this link.
        assertEquals(PrivacyPolicyActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        val page = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, link).setup().get().also { idle() }
        assertTrue(page.onScreen().keys.toString(), "Report a bug" in page.onScreen())
        assertEquals(link.dataString, shadowOf(webView(page.window.decorView)).lastLoadedUrl)
        page.tap("Save log")
        page.tap("Save log")
        val save = await { shadowOf(page).nextStartedActivityForResult }
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.action)
        val chosen = File(app.cacheDir, "chosen.zip")
        // Answering the CREATE_DOCUMENT request with a file Uri in the cache makes the page write
        // there, and the await polls until the file has content.
        shadowOf(page).receiveResult(save.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(chosen)))
        await { chosen.takeIf { it.length() > 0 } }
        // ZipFile throws if the saved bytes are not a readable zip archive, so opening it is the
        // whole check.
        ZipFile(chosen).close() // a zip archive
    }

    @Test
    fun theLogIsStillSavedWhenTheScreenTurnsWhileTheSavePickerIsOpen() {
        FromStart.start()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://photoviewer.example/report-bug.php"))
        val screen = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, link).setup().also { idle() }
        screen.get().tap("Save log")
        screen.get().tap("Save log")
        val save = await { shadowOf(screen.get()).nextStartedActivityForResult }
        // recreate destroys the activity that launched the picker and builds a new one. The result
        // then reaches the new instance with the old request's intent, so the save must outlast
        // the configuration change.
        val page = screen.recreate().get().also { idle() }
        val chosen = File(app.cacheDir, "turned.zip")
        shadowOf(page).receiveResult(save.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(chosen)))
        await { chosen.takeIf { it.length() > 0 } }
    }

    @Test
    fun aLinkToNoKnownPageOfTheSiteClosesTheScreen() {
        FromStart.start()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://photoviewer.example/no-such-page.php"))
        // Only create runs, not setup, because the screen is expected to be finishing already
        // inside onCreate for a page it does not know.
        val screen = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, link).create()
        assertTrue(screen.get().isFinishing)
        screen.destroy()
    }

    @Test
    fun detailsPageShowsTheSelectedMedia() {
        val activity = FromStart.start { add(File(storage, "DCIM/Camera/p1.jpg"), TestMediaStore.IMAGE, "image/jpeg") }
        val item = await { app.libraryViewModel.mediaItems.value?.singleOrNull() }
        activity.tap("Camera")
        val album = activity.shownFragment<AlbumInfoFragment>()
        // Selection is keyed by the media id as a string, and idle lets the screen react before
        // Details is tapped.
        album.selection.toggle(item.id.toString())
        idle()
        activity.tap("Details")
        val details = FromStart.next(activity, DetailsMediaActivity::class.java)
        // If the size never shows within the await, the keys visible so far are used instead. The
        // assertion then fails with the shown text as its message rather than with a timeout.
        val shown = runCatching { await { details.onScreen().keys.takeIf { "64 × 64" in it } } }.getOrElse { details.onScreen().keys }
        assertTrue(shown.toString(), listOf("p1", "image/jpeg", "64 × 64").all { it in shown })
    }
}
