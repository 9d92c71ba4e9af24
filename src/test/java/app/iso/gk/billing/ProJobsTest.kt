package app.iso.gk.billing

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import app.iso.gk.R
import app.iso.gk.adapter.LibraryAdapter
import app.iso.gk.edit.EditorRun
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.enter
import app.iso.gk.main.FromStart.longTap
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.shownFragment
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.FromStart.type
import app.iso.gk.main.TestMediaStore
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.folderPair
import app.iso.gk.sync.pairs
import app.iso.gk.sync.startPaired
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.album.AlbumInfoFragment
import app.iso.gk.ui.edit.VideoEditActivity
import app.iso.gk.ui.mainnavigation.GalleryBottomNavigationView
import app.iso.gk.ui.viewer.GridNativeAds
import app.iso.gk.utils.AutoOrganizeRule
import app.iso.gk.utils.AutoOrganizeStore
import app.iso.gk.utils.FFmpegProcessState
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.viewholder.PhotoViewHolder
import app.iso.gk.viewmodel.EditVideoViewModel
import billing.example.ProServerStandIn
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.io.RandomAccessFile

/**
 * Started with one custom profile already made (the free edition's one), editing the active profile
 * (a double tap on the Profiles tab, which that profile puts in the bottom bar).
 */
internal fun startEditingTheActiveProfile(): MainActivity {
    GalleryProfiles.save(RuntimeEnvironment.getApplication(), null, "Kids", setOf(File(storage, "DCIM/Camera").path))
    FromStart.start { add(File(storage, "DCIM/Camera/a.jpg"), TestMediaStore.IMAGE, "image/jpeg") }.tap("Not now")
    FromStart.resumed<MainActivity>().tap("Continue")
    val main = FromStart.resumed<MainActivity>()
    main.findViewById<GalleryBottomNavigationView>(R.id.nav_view).onProfileDoubleTap!!.invoke()
    FromStart.idle()
    return main
}

/** Pro from the program's start: the sheet, restoring, the free limits and how each lifts when a test sets paid, and empty ad slots. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ProJobsTest {
    @After
    fun unpaid() = ProAccess.publish(ProGrant())

    private fun profiles(): MainActivity = startEditingTheActiveProfile().also { it.tap("Close") }

    private fun MainActivity.shows(text: String) = FromStart.await { takeIf { text in onScreen() } }

    /** The bottom bar's arrangement (a long press on a tab) puts [tab] in the bar. */
    private fun MainActivity.arrangeInBottomBar(tab: String) {
        longTap("Albums")
        tap(tab)
        tap("Save arrangement")
    }

    /** The folder picker the app started answers with the folder the user picks. */
    private fun MainActivity.answerPicker(path: String) {
        val asked = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(asked.intent, Activity.RESULT_OK, Intent().putExtra("app.iso.gk.SOURCE_PATH", path))
        FromStart.idle()
    }

    /** Paid, set by this test alone: a verified grant with a day left. */
    private fun paid() = ProAccess.publish(verifiedGrant(ProStatus.ACTIVE, 86_400_000L, 0L, SystemClock.elapsedRealtime()))

    @Test
    fun proSheetShowsWhatProAddsAndTheStoreRefusesThePurchase() {
        val main = profiles()
        main.tap("Create profile")
        assertTrue(main.onScreen().keys.toString(), "obvoTo Pro" in main.onScreen() && "• Unlimited profiles" in main.onScreen())
        main.tap("Subscribe")
        // No store answers: checkout does not open and the app stays unpaid.
        assertFalse(ProAccess.active)
    }

    @Test
    fun restoreSignInAndCodesAreRefusedAndTheAppSaysSo() = ProServerStandIn().use { server ->
        System.setProperty("obvoto.pro.server", server.origin)
        val main = profiles()
        main.tap("Create profile")
        main.tap("Restore purchases")
        main.tap("Sign in with Google")
        main.shows("Google account linking is not configured on the server yet.")
        main.enter("Pro code", "ABCD-1234")
        main.tap("Activate Pro")
        main.shows("Sign in to your licensed account first.")
        main.tap("Create code")
        main.shows("Sign in to your licensed account first.")
        // Signing out clears an Internet Sync grant that was linked to the account.
        DeviceSync.configure(main) { it.put("pushToken", "linked").put("pushLinkedAccount", true) }
        main.tap("Sign out")
        FromStart.await { true.takeIf { !DeviceSync.config(main).has("pushToken") } }
        assertTrue(server.requests.toString(), "GET /pro/config" in server.requests)
        assertFalse(ProAccess.active)
    }

    @Test
    fun freeEditionKeepsOneCustomProfileUntilATestSetsPaid() {
        val main = profiles()
        main.tap("Create profile")
        assertTrue("obvoTo Pro" in main.onScreen())
        main.tap("Close")
        paid()
        main.tap("Create profile")
        assertTrue(main.onScreen().keys.toString(), "Step 1 of 3 · Create profile" in main.onScreen())
        assertFalse("obvoTo Pro" in main.onScreen())
    }

    @Test
    fun autoOrganizeRefusesASecondPairingWithTheProSheetUntilATestSetsPaid() {
        val app = RuntimeEnvironment.getApplication()
        // All files access granted in Android settings, and the free edition's one pairing made earlier.
        shadowOf(app).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE")
        AutoOrganizeStore.save(app, AutoOrganizeRule("r1", File(storage, "Download").path, "receipt", File(storage, "Pictures/Receipts").path))
        val main = FromStart.start()
        main.arrangeInBottomBar("Auto Organize")
        main.tap("Auto Organize")
        main.tap("Add rule")
        main.tap("Choose source folder")
        main.answerPicker(File(storage, "Download").path)
        main.tap("Choose destination folder")
        main.answerPicker(File(storage, "Pictures/Tickets").path)
        main.type("ticket")
        main.tap("Save rule")
        main.shows("obvoTo Pro")
        assertEquals(listOf("receipt"), AutoOrganizeStore.rules(app).map { it.keyword })
        main.tap("Close")
        paid()
        main.tap("Save rule")
        assertEquals(listOf("receipt", "ticket"), AutoOrganizeStore.rules(app).map { it.keyword })
    }

    @Test
    fun paidVideoExportCarriesNoWatermark() {
        val main = EditorRun.fromCamera(listOf(EditorRun.media("clip.mp4")), "Edit video")
        val editor = FromStart.next(main, VideoEditActivity::class.java)
        val edits = ViewModelProvider(editor)[EditVideoViewModel::class.java]
        FromStart.await { edits.rawVideoReady.value?.takeIf { it } }
        val before = edits.inputPath
        editor.tap("Rotate")
        val rotated = File(FromStart.await { edits.inputPath.takeIf { it != before && edits.processState.value == FFmpegProcessState.PROCESSED } })
        paid()
        // The copy is the edit's own bytes: no signature encoded in.
        assertArrayEquals(rotated.readBytes(), EditorRun.saveCopy(editor).readBytes())
    }

    @Test
    fun paidDuplicateScanGoesPastTheFreeAllowance() {
        // All files access granted in Android settings; a 1.1 GB disk image beside two equal notes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE")
        val dir = File(storage, "Backup").apply { mkdirs() }
        RandomAccessFile(File(dir, "disk.img"), "rw").use { it.setLength(1_100_000_000L) }
        File(dir, "notes.txt").writeText("same words")
        File(dir, "notes (1).txt").writeText("same words")
        val main = FromStart.start()
        paid()
        main.arrangeInBottomBar("Duplicates")
        main.tap("Duplicates")
        main.tap("New duplicate scan")
        main.tap("Add Folder")
        main.answerPicker(dir.path)
        FromStart.await { main.onScreen().keys.firstOrNull { "Total size: 1.10 GB" in it && "Free allowance: Unlimited" in it } }
        main.tap("Compare using: Contents")
        main.tap("Find duplicates")
        main.shows("Group 1 of 1 · 2 versions")
    }

    @Test
    fun paidSyncTakesASecondFolderPair() {
        paid()
        val main = startPaired(folderPair("f1", "Trips"))
        main.tap("Kitchen tablet · Expand folder pairs")
        main.tap("+ Add folder pair")
        main.tap("Use the obvoTo Sync folder")
        main.shows("Folder pair options").tap("Save")
        FromStart.await { pairs().takeIf { it.size == 2 } }
    }

    @Test
    fun adSlotsInAnAlbumGridStayEmptyAndEveryPhotoShows() {
        val main = FromStart.start { repeat(40) { add(File(storage, "DCIM/Camera/p$it.jpg"), TestMediaStore.IMAGE, "image/jpeg") } }
        main.tap("Camera")
        val album = main.shownFragment<AlbumInfoFragment>()
        // The album's grid and its ad slots, as the screen made them.
        fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)
        val grid = (field(album, "adapter\$delegate") as Lazy<*>).value as LibraryAdapter
        val ads = field(grid, "gridAds") as GridNativeAds
        // The slot on screen asked the ads stand-in, which filled none: the slot is dropped from the grid.
        FromStart.await { ads.omitted.takeIf { it.isNotEmpty() } }
        FromStart.await { grid.displayRows().takeIf { rows -> rows.none { it.slot in ads.omitted } } }
        assertEquals((0 until 40).toList(), grid.displayRows().map { it.source }.filter { it >= 0 })
        fun holders(view: View): List<Any> = listOfNotNull(view.tag) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { holders(g.getChildAt(it)) } }.orEmpty())
        val shown = holders(album.requireView())
        assertTrue(shown.any { it is PhotoViewHolder } && shown.filterIsInstance<GridNativeAds.Holder>().all { it.root.childCount == 0 })
    }
}
