package app.iso.gk.offcanvas

import android.app.Activity
import android.content.Intent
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
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.offcanvas.SettingsOffCanvas
import app.iso.gk.utils.LibrarySortMode
import app.iso.gk.utils.LibraryViewType
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.ThumbnailCacheStorage
import app.iso.gk.utils.TransferDialogPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The settings sheet from the bottom bar's Settings item: each choice is saved and reaches the screen that reads it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SettingsJobsTest {
    private fun start(): MainActivity = FromStart.start {
        add(File(storage, "DCIM/Zoo/z.jpg"), TestMediaStore.IMAGE, "image/jpeg")
        add(File(storage, "Pictures/Alpha/a.jpg"), TestMediaStore.IMAGE, "image/jpeg")
    }

    /** Albums tab -> Settings in the bottom strip: the sheet the app opens for the albums. */
    private fun MainActivity.settings(): SettingsOffCanvas {
        tap("Settings")
        return await { supportFragmentManager.findFragmentByTag("settings") as? SettingsOffCanvas }
    }

    /** A row of the sheet that shows no title of its own, tapped as its click listener would be. */
    private fun SettingsOffCanvas.row(id: Int) { requireView().findViewById<View>(id)!!.performClick(); FromStart.idle() }

    private fun dialog(label: String) = tap(ShadowDialog.getLatestDialog().window!!.decorView, label)

    @Test
    fun noticesAreSwitchedFromTheAdvancedPage() {
        val activity = start()
        val before = TransferDialogPrefs.pluginEnabled(activity, "automation")
        activity.settings().row(R.id.btnSettings)
        activity.tap("Notices")
        activity.tap("Automation suggestions")
        assertNotEquals(before, TransferDialogPrefs.pluginEnabled(activity, "automation"))
    }
}
