package app.iso.gk.transfer

import android.Manifest
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.fragment.app.DialogFragment
import app.iso.gk.R
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.idle
import app.iso.gk.main.FromStart.longTap
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.shownFragment
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.FromStart.tiles
import app.iso.gk.main.TestMediaStore
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.album.AlbumInfoFragment
import app.iso.gk.utils.RecycleBinUtil
import app.iso.gk.utils.RecycleExitRecovery
import app.iso.gk.main.App
import android.app.Application
import android.content.Context
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The recycle bin screen's jobs from the program's start (a class of its own: run after these in one JVM, RecycleBinJobsTest's delete confirmation did not show). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [MediaScanShadow::class])
class RecycleBinScreenTest {
    /** The media tiles a grid shows (each hosted row keeps its view holder in its frame's tag). */
    private fun binned() = RecycleBinUtil.recycleBinDirectory.list()!!.filter { it.endsWith(".jpg") }.toSet()

    /** Starts the program on Camera's [photos] and moves them all to the bin: Camera, long-press one, tap the others, Delete, OK. */
    private fun startAndRecycle(vararg photos: File): MainActivity {
        val activity = FromStart.start { photos.forEach { add(it, TestMediaStore.IMAGE, "image/jpeg") } }
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.tap("Camera")
        val album = activity.shownFragment<AlbumInfoFragment>()
        await { tiles(album.requireView()).takeIf { it.size == photos.size } }.first().performLongClick()
        idle()
        tiles(album.requireView()).drop(1).forEach { it.performClick(); idle() }
        activity.tap("Delete")
        activity.tap("OK")
        await { photos.none { it.exists() }.takeIf { it } }
        activity.onBackPressedDispatcher.onBackPressed(); idle()
        return activity
    }

    /** The bottom bar's organisation sheet (a long press on the bar) puts the Recycle Bin in the bar; the bar opens it. */
    private fun MainActivity.openBin(): AlbumInfoFragment {
        longTap(getString(R.string.albums))
        val sheet = supportFragmentManager.findFragmentByTag("bottom-bar-organization") as DialogFragment
        fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::nodes)
        fun roots(view: View): List<RootForTest> = listOfNotNull(view as? RootForTest) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } }.orEmpty())
        // The unselected destinations lie below the fold: the list scrolls as a finger would.
        roots(sheet.dialog!!.window!!.decorView).flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
            .first { SemanticsActions.ScrollBy in it.config }.config[SemanticsActions.ScrollBy].action!!(0f, 10_000f)
        idle()
        tap("Recycle Bin · Bottom bar")
        tap("Save arrangement")
        // The bar's item tells how many items the bin holds.
        tap(onScreen().keys.first { it.startsWith(getString(R.string.recycle_bin) + ", ") })
        return shownFragment()
    }

    @Test
    fun binRestoresDeletesForeverAndEmpties() {
        val photos = listOf("a.jpg", "b.jpg", "c.jpg").map { File(storage, "DCIM/Camera/$it") }
        val activity = startAndRecycle(*photos.toTypedArray())
        assertEquals(setOf("a.jpg", "b.jpg", "c.jpg"), binned())
        // The bin lists the three; one is restored to its album.
        val bin = activity.openBin()
        await { tiles(bin.requireView()).takeIf { it.size == 3 } }.first().performLongClick()
        idle()
        activity.tap("Restore")
        val restored = await { photos.singleOrNull { it.isFile } }
        assertEquals(setOf("a.jpg", "b.jpg", "c.jpg") - restored.name, binned())
        // One is deleted forever.
        await { tiles(bin.requireView()).takeIf { it.size == 2 } }.first().performLongClick()
        idle()
        activity.tap("Delete forever")
        activity.tap("OK")
        await { binned().takeIf { it.size == 1 } }
        // Emptying the bin (from the selection's actions) deletes the last one.
        await { tiles(bin.requireView()).takeIf { it.size == 1 } }.first().performLongClick()
        idle()
        activity.tap(activity.getString(R.string.empty_recycle_bin))
        activity.tap("OK")
        await { binned().takeIf { it.isEmpty() } }
        assertEquals(listOf(restored), photos.filter { it.exists() })
    }

    @Test
    fun interruptedRestoreAndEmptyAreSettledAtTheNextStart() {
        val photos = listOf("a.jpg", "b.jpg").map { File(storage, "DCIM/Camera/$it") }
        val activity = startAndRecycle(*photos.toTypedArray())
        val app = activity.application as App
        val (a, b) = await { app.libraryViewModel.recycleBinItems.value?.takeIf { it.size == 2 }?.sortedBy { it.nameRaw } }
        val origins = app.getSharedPreferences("recycle_origins", 0)
        val origin = listOf(a.uri.toString(), File(a.folderPath, a.nameRaw!!).path).first(origins::contains)
        // The process dies in the middle of two exits from the bin, each journaled first: a restore whose file
        // already moved back, and an empty that had not yet deleted its file. Its open files close with it.
        val restore = RecycleExitRecovery.prepare(app, a, RecycleExitRecovery.Operation.RESTORE, photos[0])
        assertTrue(File(a.folderPath, a.nameRaw!!).renameTo(photos[0]))
        val purge = RecycleExitRecovery.prepare(app, b, RecycleExitRecovery.Operation.PURGE)
        RecycleExitRecovery.release(restore); RecycleExitRecovery.release(purge)
        // The process starts again: Android creates the App and calls onCreate, which settles the journal.
        val restarted = App()
        ReflectionHelpers.callInstanceMethod<Any>(Application::class.java, restarted, "attach", ClassParameter.from(Context::class.java, app.baseContext))
        restarted.onCreate()
        await { (!RecycleExitRecovery.pending(app)).takeIf { it } }
        // The restore is finished (its bin record forgotten), the empty undone: b.jpg waits in the bin.
        assertTrue(photos[0].isFile)
        assertEquals(setOf("b.jpg"), binned())
        assertFalse(origins.contains(origin))
    }

    @Test
    fun duplicateFinderInTheBinDeletesTheCopiesForGood() {
        val photos = listOf("beach.jpg", "beach copy.jpg").map { File(storage, "DCIM/Camera/$it") }
        val activity = startAndRecycle(*photos.toTypedArray())
        val bin = activity.openBin()
        await { tiles(bin.requireView()).takeIf { it.size == 2 } }
        // The bin's own duplicate finder: the copy of a binned photo can only go for good.
        activity.tap("Find likely duplicates")
        await { activity.onScreen()["Group 1 of 1 · 2 versions"] }
        activity.tap(activity.onScreen().keys.first { it.startsWith("Delete all 1 copies") })
        activity.tap("Delete permanently")
        await { binned().takeIf { it.size == 1 } }
        assertTrue(photos.none { it.exists() })
    }
}
