package app.iso.gk.duplicates

import android.app.AppOpsManager
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import android.widget.TextView
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.viewer.DuplicateCompareActivity
import androidx.navigation.findNavController
import app.iso.gk.R
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.custom.DuplicateFolderSelectionView
import app.iso.gk.utils.DuplicateScanMedia
import java.io.RandomAccessFile
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.main.TestMediaStore
import app.iso.gk.ui.DuplicateHistoryActivity
import app.iso.gk.utils.DuplicateActivityHistory
import app.iso.gk.utils.DuplicateScanCheckpoint
import app.iso.gk.utils.DuplicateScanOptions
import app.iso.gk.utils.DuplicateScanSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The duplicate finder's jobs, started the way the Duplicates screens start them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DuplicateJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun photo(file: File, hue: Float, shift: Float = 0f) {
        val bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.HSVToColor(floatArrayOf(hue, 0.6f, 0.9f)))
            drawCircle(50f + shift, 60f, 30f, Paint().apply { color = Color.BLACK })
            drawRect(100f, 10f, 150f, 50f, Paint().apply { color = Color.WHITE })
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it) }
    }

    /** A chosen folder: a photo, its exact copy, a re-saved near copy, another photo, two equal notes. */
    private fun folder(): File {
        val store = TestMediaStore.install()
        val dir = File(app.getExternalFilesDir(null), "DCIM/trip").apply { mkdirs() }
        photo(File(dir, "beach.jpg"), 200f)
        File(dir, "beach.jpg").copyTo(File(dir, "beach copy.jpg"))
        photo(File(dir, "beach edit.jpg"), 200f, 1f)
        photo(File(dir, "forest.jpg"), 110f)
        listOf("beach.jpg", "beach copy.jpg", "beach edit.jpg", "forest.jpg")
            .forEach { store.add(File(dir, it), TestMediaStore.IMAGE, "image/jpeg") }
        File(dir, "notes.txt").writeText("same words")
        File(dir, "notes (1).txt").writeText("same words")
        return dir
    }

    private fun waitFor(done: () -> Boolean) {
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        error("timed out")
    }

    private fun allFilesAccess() = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)

    private fun scan(dir: File): DuplicateScanSession.Request {
        DuplicateScanSession.setEnabled(app, true)
        assertTrue(DuplicateScanSession.startFolders(app, listOf(Uri.fromFile(dir)), DuplicateScanOptions(files = true)))
        return DuplicateScanSession.all().last()
    }

    private fun names(request: DuplicateScanSession.Request) =
        request.model.state.value!!.groups.map { group -> group.map { it.media.nameRaw }.toSet() }.toSet()

    @Test
    fun scanOfAChosenFolderGroupsExactAndSimilarCopies() {
        val dir = folder()
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO")
        allFilesAccess()
        // The user opens the Duplicates tab, taps "New duplicate scan", adds the folder and taps Find.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findNavController(R.id.main_nav_host_fragment).navigate(R.id.duplicateActivityFragment)
        shadowOf(Looper.getMainLooper()).idle()
        val tab = activity.supportFragmentManager.findFragmentById(R.id.main_nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!
        val menu = tab.requireView().findViewById<Toolbar>(R.id.toolbar).menu as MenuBuilder
        menu.performItemAction((0 until menu.size()).map(menu::getItem).first { it.title == "New duplicate scan" }, 0)
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = tab.parentFragmentManager.findFragmentByTag("duplicate-folders")!!
        val selection = views(sheet).filterIsInstance<DuplicateFolderSelectionView>().first()
        selection.mediaButtons[DuplicateScanMedia.FILES.ordinal].performClick()
        selection.addFolder.performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("app.iso.gk.SOURCE_PATH", dir.path))
        selection.find.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val request = DuplicateScanSession.all().last()
        waitFor { request.finished }
        assertEquals(
            setOf(setOf("beach.jpg", "beach copy.jpg", "beach edit.jpg"), setOf("notes.txt", "notes (1).txt")),
            names(request),
        )
        // Compare from the results sheet opens the side-by-side screen with the group's photos.
        val results = tab.parentFragmentManager.findFragmentByTag("duplicate-finder")!!
        views(results).filterIsInstance<TextView>().first { it.text == "Compare" }.performClick()
        val compare = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(3, compare.getParcelableArrayListExtra("compareItems", MediaItemObj::class.java)!!.size)
        assertFalse(Robolectric.buildActivity(DuplicateCompareActivity::class.java, compare).setup().get().isFinishing)
    }

    private fun views(sheet: Fragment) = (sheet as DialogFragment).dialog!!.findViewById<ViewGroup>(android.R.id.content).let { content ->
        generateSequence(listOf<View>(content)) { level -> level.flatMap { (it as? ViewGroup)?.children?.toList().orEmpty() }.ifEmpty { null } }.flatten()
    }

    @Test
    fun freeEditionRefusesAScanOverItsAllowance() {
        val dir = File(app.getExternalFilesDir(null), "Backup").apply { mkdirs() }
        RandomAccessFile(File(dir, "disk.img"), "rw").use { it.setLength(1_100_000_000L) }
        File(dir, "disk copy.img").writeText("x")
        val request = scan(dir)
        waitFor { request.model.state.value?.message?.contains("free edition") == true }
        assertTrue(request.model.state.value!!.groups.isEmpty())
    }

    @Test
    fun pausedScanKeepsItsCheckpointAndFinishesOnResume() {
        val request = scan(folder())
        request.model.pause()
        waitFor { request.model.state.value!!.paused && !request.model.state.value!!.pausing }
        assertTrue(DuplicateScanCheckpoint.loadAll(app).any { it.runId == request.model.diagnosticId && it.resumeOnReopen })
        DuplicateScanSession.select(request.id)
        assertTrue(DuplicateScanSession.resumeSelected())
        waitFor { request.finished }
        assertEquals(2, names(request).size)
        assertTrue(DuplicateScanCheckpoint.loadAll(app).none { it.runId == request.model.diagnosticId })
    }

    @Test
    fun historyShowsTheFinishedScan() {
        val request = scan(folder())
        waitFor { request.finished }
        var titles = emptyList<String>()
        DuplicateActivityHistory.list(app) { result -> titles = result.getOrThrow().map { it.title } }
        waitFor { "Scan complete" in titles }
        assertFalse(Robolectric.buildActivity(DuplicateHistoryActivity::class.java).setup().get().isFinishing)
    }
}
