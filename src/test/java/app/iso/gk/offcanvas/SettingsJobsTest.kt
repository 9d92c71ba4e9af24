/*
 * Five Robolectric tests open the settings sheet from MainActivity, each work one control and
 * check the choice twice: in the store that keeps it (SettingsSharedPrefs, AlbumsCache,
 * TransferDialogPrefs) and in what the app then shows or does. Each starts over two images in
 * folders Zoo and Alpha, so name sorting has a visible order. Rows with no title are clicked by
 * view id through row(); dialog choices are tapped by their labels.
 */
package app.iso.gk.offcanvas

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import app.iso.gk.main.App
import app.iso.gk.R
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.TestMediaStore
import app.iso.gk.startup.NoColorOverride
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.offcanvas.SettingsOffCanvas
import app.iso.gk.utils.LibrarySortMode
import app.iso.gk.utils.LibraryViewType
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.AlbumsCache
import app.iso.gk.utils.TransferDialogPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The settings sheet from the bottom bar's Settings item: each choice is saved and reaches the screen that reads it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SettingsJobsTest {
    /**
     * Zoo and Alpha sort differently by name, so a descending sort shows Zoo first.
     */
    private fun start(): MainActivity = FromStart.start {
        add(File(storage, "DCIM/Zoo/z.jpg"), TestMediaStore.IMAGE, "image/jpeg")
        add(File(storage, "Pictures/Alpha/a.jpg"), TestMediaStore.IMAGE, "image/jpeg")
    }

    /** Albums tab -> Settings in the bottom strip: the sheet the app opens for the albums. */
    private fun MainActivity.settings(): SettingsOffCanvas {
        tap("Settings")
        // The cast gives null until the fragment tagged "settings" is added, so await waits for
        // the sheet to open.
        return await { supportFragmentManager.findFragmentByTag("settings") as? SettingsOffCanvas }
    }

    /** A row of the sheet that shows no title of its own, tapped as its click listener would be. */
    private fun SettingsOffCanvas.row(id: Int) { requireView().findViewById<View>(id)!!.performClick(); FromStart.idle() }

    @Test
    fun sortViewTypeAndColumnsChangeTheAlbumsScreen() {
        val activity = start()
        val sheet = activity.settings()
        sheet.row(R.id.btnSorting)
        activity.tap("Name (Z–A)")
        activity.tap("OK")
        assertEquals(LibrarySortMode.NAME_DESCENDING, SettingsSharedPrefs.getSortMode(SettingsSortTarget.ALBUMS, activity))
        val albums = (activity.application as App).libraryViewModel.albums
        // Albums reload in the background; the takeIf keeps await polling until the LiveData holds
        // the new order, and the returned list is what gets compared.
        assertEquals(listOf("Zoo", "Alpha"), await { albums.value?.map { it.name }?.takeIf { it == listOf("Zoo", "Alpha") } })
        // The current count is read first, so the check is one more than before, whatever the
        // default is.
        val columns = SettingsSharedPrefs.getPortraitSpanCount(SettingsSortTarget.ALBUMS, activity)
        sheet.row(R.id.btnColumnCount)
        activity.tap("Increase Portrait columns")
        activity.tap("OK")
        assertEquals(columns + 1, SettingsSharedPrefs.getPortraitSpanCount(SettingsSortTarget.ALBUMS, activity))
        sheet.row(R.id.btnViewType)
        activity.tap("List")
        activity.tap("OK")
        assertEquals(LibraryViewType.LIST, SettingsSharedPrefs.getLibraryViewType(SettingsSortTarget.ALBUMS, activity))
        // As a list, each album row shows its folder.
        await { activity.onScreen().keys.firstOrNull { it.endsWith("DCIM/Zoo") } }
    }

    @Test
    fun themeAppliesToTheApp() {
        // A returning user: the first-run theme chooser was seen before.
        RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0).edit().putBoolean("ThemeChooserSeen", true).commit()
        val activity = start()
        activity.settings().row(R.id.btnTheme)
        activity.tap("Dark")
        activity.tap("Apply theme")
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, SettingsSharedPrefs.getTheme(activity))
        // Both the saved preference and AppCompat's process-wide night mode must change.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // The screen is made again, dark.
        await { shownMain().takeIf { it !== activity && it.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES } }
    }

    /**
     * Robolectric instruments the material color package here so the NoColorOverride shadow can
     * apply to it.
     */
    @Test
    @Config(shadows = [NoColorOverride::class], instrumentedPackages = ["com.google.android.material.color"])
    fun aNewColourWithTheSameLightnessRemakesTheScreen() {
        RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0).edit().putBoolean("ThemeChooserSeen", true).commit()
        val activity = start()
        activity.settings().row(R.id.btnTheme)
        // System to Light on a light system: AppCompat remakes nothing, so the sheet does.
        activity.tap("Light")
        activity.tap("Use color #006C4C")
        activity.tap("Apply theme")
        // Only a new MainActivity replacing the old one is checked, which shows the screen was
        // made again.
        await { shownMain().takeIf { it !== activity } }
    }

    @Test
    fun folderAccessIsGrantedAndTheCacheCleared() {
        val activity = start()
        val sheet = activity.settings()
        // The internal storage row shows a figure containing "free of".
        assertTrue(sheet.binding.txtInternalStorage.text.toString(), sheet.binding.txtInternalStorage.text.contains("free of"))
        sheet.row(R.id.btnSdCardAccess)
        // The SD card row asks the system document-tree picker for a result; the test answers it
        // below.
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.intent.action)
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3ADCIM")
        // Returning a tree uri as the picker would makes the sheet count one granted folder and
        // offer Revoke.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(tree))
        FromStart.idle()
        assertEquals("1 folder(s) granted", sheet.binding.txtSdCardAccess.text.toString())
        assertTrue(activity.onScreen().keys.toString(), "Revoke" in activity.onScreen())
        // The albums snapshot the app saved at the start is cached data.
        await { AlbumsCache.load(activity).takeIf { it.isNotEmpty() } }
        sheet.row(R.id.btnDeleteCache)
        activity.tap("All cached data")
        // Clearing runs asynchronously; the "Cache cleared" toast marks its end, so the cache is
        // checked only after it.
        await { ShadowToast.getTextOfLatestToast()?.takeIf { it == "Cache cleared" } }
        assertTrue(AlbumsCache.load(activity).isEmpty())
    }

    @Test
    fun noticesAreSwitchedFromTheAdvancedPage() {
        val activity = start()
        // The setting is read first, so the test only needs it flipped, whatever its default.
        val before = TransferDialogPrefs.pluginEnabled(activity, "automation")
        activity.settings().row(R.id.btnSettings)
        activity.tap("Notices")
        activity.tap("Automation suggestions")
        // Tapping the row toggles the "automation" flag in TransferDialogPrefs.
        assertNotEquals(before, TransferDialogPrefs.pluginEnabled(activity, "automation"))
    }
}
