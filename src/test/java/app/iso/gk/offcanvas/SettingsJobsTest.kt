package app.iso.gk.offcanvas

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.R
import app.iso.gk.main.TestMediaStore
import app.iso.gk.ui.offcanvas.ProfilesSheet
import app.iso.gk.ui.offcanvas.SettingsOffCanvas
import app.iso.gk.ui.offcanvas.TransferConflictSheet
import app.iso.gk.utils.AutoOrganizeJobService
import app.iso.gk.utils.AutoOrganizeRule
import app.iso.gk.utils.AutoOrganizeRunner
import app.iso.gk.utils.AutoOrganizeStore
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.LibrarySortMode
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.TransferConflicts
import app.iso.gk.viewmodel.MoveMediaViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The settings sheet, profiles and the automatic organizer, as the user drives them. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    private val store = TestMediaStore.install()

    private fun host(): AppCompatActivity {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        controller.get().setTheme(R.style.AppTheme)
        return controller.setup().get()
    }

    private fun <T : DialogFragment> open(activity: AppCompatActivity, sheet: T, tag: String): T {
        sheet.show(activity.supportFragmentManager, tag)
        idle()
        return sheet
    }

    /** Runs one organizer pass on the main thread as the app does, letting the looper work meanwhile. */
    private fun pass(runner: AutoOrganizeRunner): Int {
        val moved = CoroutineScope(Dispatchers.Main).async { runner.tick() }
        repeat(1500) { if (!moved.isCompleted) { idle(); Thread.sleep(10) } }
        return runBlocking { moved.await() }
    }


    @Test
    fun settingsSheetSavesTheLibrarySortAndTellsTheScreens() {
        val activity = host()
        var changed: String? = null
        activity.supportFragmentManager.setFragmentResultListener("settingsOffCanvasSortChanged", activity) { _, result ->
            changed = result.getString("sortTarget")
        }
        val sheet = open(activity, SettingsOffCanvas.newInstance(SettingsSortTarget.LIBRARY), "settings")
        val root = sheet.requireView()
        root.findViewById<View>(R.id.btnSorting).performClick()
        tap(root, "Name (A–Z)")
        root.findViewById<View>(R.id.btnApplySorting).performClick()
        assertEquals(LibrarySortMode.NAME_ASCENDING, SettingsSharedPrefs.getSortMode(SettingsSortTarget.LIBRARY, app))
        assertEquals("LIBRARY", changed)
    }

    @Test
    fun profilesSheetReordersSwitchesAndAsksForProBeforeASecondProfile() {
        val kids = GalleryProfiles.save(app, null, "Kids", setOf("/storage/emulated/0/DCIM/Camera"))
        val activity = host()
        val sheet = open(activity, ProfilesSheet(), ProfilesSheet.TAG)
        tap(sheet.requireView(), "Create profile")
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("obvoto-pro"))
        tap(sheet.requireView(), "Options for Kids")
        tap(sheet.requireView(), "Move up")
        assertEquals(listOf("Kids", "All media"), GalleryProfiles.list(app).map { it.name })
        tap(sheet.requireView(), "Open profile Kids")
        repeat(500) { if (GalleryProfiles.active(app).id != kids.id) { idle(); Thread.sleep(10) } }
        assertEquals(kids.id, GalleryProfiles.active(app).id)
    }

    @Test
    fun organizerRuleMovesMatchingMediaAndASecondFreePairingIsRefused() {
        val root = android.os.Environment.getExternalStorageDirectory()
        val source = File(root, "Download")
        val destination = File(root, "Pictures/Receipts")
        store.add(File(source, "receipt_march.jpg"), TestMediaStore.IMAGE, "image/jpeg")
        store.add(File(source, "holiday.jpg"), TestMediaStore.IMAGE, "image/jpeg")
        assertTrue(AutoOrganizeStore.save(app, AutoOrganizeRule("r1", source.path, "receipt", destination.path, runExisting = true)))
        // A second pairing is over the free allowance.
        assertFalse(AutoOrganizeStore.save(app, AutoOrganizeRule("r2", source.path, "scan", File(root, "Scans").path)))
        // The periodic job's own pass, with the mover it builds.
        val service = Robolectric.buildService(AutoOrganizeJobService::class.java).create().get()
        val runner = AutoOrganizeRunner(app, MoveMediaViewModel(app, service.favorites))
        assertEquals(AutoOrganizeStore.status(app, "r1"), 1, pass(runner))
        val moved = store.query(android.provider.MediaStore.Files.getContentUri("external"), arrayOf("_data", "relative_path"),
            "_display_name = ?", arrayOf("receipt_march.jpg"), null).use { it.moveToFirst(); "${it.getString(0)}|${it.getString(1)}" }
        assertTrue(moved, "Pictures/Receipts" in moved)
        assertTrue(File(source, "holiday.jpg").exists())
    }

    @Test
    fun conflictSheetAnswersThePendingTransferWithTheChoice() {
        val activity = host()
        val request = TransferConflicts.Request(1L, "beach.jpg", 2048, 1024, 2_000L, 1_000L, sourcePath = "/a/beach.jpg", targetPath = "/b/beach.jpg")
        // As TransferFeedback does for the resumed activity once a transfer asks.
        TransferConflicts.pending.value = request
        val sheet = TransferConflictSheet().also { it.showNow(activity.supportFragmentManager, TransferConflictSheet.TAG) }
        val root = sheet.requireDialog().window!!.decorView
        tap(root, "Apply to all files")
        tap(root, "Keep both")
        assertEquals(TransferConflicts.Decision(TransferConflicts.Action.RENAME, true), runBlocking { request.answer.await() })
        idle()
        assertEquals(null, TransferConflicts.pending.value)
    }
}
