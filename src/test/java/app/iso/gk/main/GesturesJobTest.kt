package app.iso.gk.main

import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import app.iso.gk.R
import app.iso.gk.main.FromStart.idle
import app.iso.gk.main.FromStart.longTap
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.FromStart.shownFragment
import app.iso.gk.main.FromStart.storage
import app.iso.gk.ui.mainnavigation.AlbumsFragment
import app.iso.gk.ui.offcanvas.AutoDuplicateScanPage
import app.iso.gk.ui.offcanvas.AutoOrganizeSheet
import app.iso.gk.ui.offcanvas.AutomationsPage
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** The grids' pinch and the pages' swipe, from the start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class GesturesJobTest {
    /** Two fingers on [view] at y = 400 px, at x = [xs] each step: down, second down, the moves, then both up. */
    private fun pinch(view: View, vararg xs: Pair<Float, Float>) {
        val time = SystemClock.uptimeMillis()
        fun send(action: Int, step: Int, vararg at: Float) {
            val properties = Array(at.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(at.size) { MotionEvent.PointerCoords().apply { x = at[it]; y = 400f } }
            MotionEvent.obtain(time, time + step * 16L, action, at.size, properties, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
                .also { view.dispatchTouchEvent(it) }.recycle()
        }
        val (a, b) = xs.first()
        send(MotionEvent.ACTION_DOWN, 0, a)
        send(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 1, a, b)
        xs.drop(1).forEachIndexed { i, (x0, x1) -> send(MotionEvent.ACTION_MOVE, i + 2, x0, x1) }
        val (c, d) = xs.last()
        send(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), xs.size + 1, c, d)
        send(MotionEvent.ACTION_UP, xs.size + 2, c)
        idle()
    }

    /** Widths of the grid's tiles (each hosted view is tagged with its position). */
    private fun tiles(view: View): List<Int> = when {
        view.getTag(R.id.albumLoopIdentity) is Int -> listOf(view.width)
        view is ViewGroup -> (0 until view.childCount).flatMap { tiles(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The tiles' widths, once Compose has laid out what changed (Robolectric draws nothing, so it is asked here). */
    private fun tileWidths(view: View): List<Int> = (view as ViewGroup).getChildAt(0).let { (it as RootForTest).measureAndLayoutForTest(); tiles(it) }

    @Test
    fun pinchingTheLibraryGridChangesItsColumnsAndTheCountIsKept() {
        val activity = FromStart.start {
            (0 until 6).forEach { add(File(storage, "DCIM/Camera/$it.jpg"), TestMediaStore.IMAGE, "image/jpeg", 100L + it) }
        }
        fun library() = activity.shownFragment<AlbumsFragment>().requireView().findViewById<View>(R.id.btnHeaderLibrary).performClick().also { idle() }
        library()
        fun grid() = activity.window.decorView.findViewWithTag<View>("shared.library.collection")
        val before = SettingsSharedPrefs.getPortraitSpanCount(SettingsSortTarget.LIBRARY, activity)
        val wide = FromStart.await { tileWidths(grid()).maxOrNull()?.takeIf { it > 0 } }
        // Two fingers spread from 200 px apart to 300: one step, one column more.
        pinch(grid(), 400f to 600f, 375f to 625f, 350f to 650f)
        assertEquals(before + 1, SettingsSharedPrefs.getPortraitSpanCount(SettingsSortTarget.LIBRARY, activity))
        val narrow = FromStart.await { tileWidths(grid()).takeIf { it.isNotEmpty() && it.all { w -> w < wide } }?.max() }
        assertEquals(wide * before / (before + 1f), narrow.toFloat(), 4f)
        // Albums and back to Library: the grid keeps the pinched count.
        activity.onBackPressedDispatcher.onBackPressed(); idle()
        library()
        FromStart.await { tileWidths(grid()).takeIf { it.isNotEmpty() && it.all { w -> w <= narrow } } }
    }

    @Test
    fun swipingTheAutomationsPageLeftOpensItsNextTab() {
        val activity = FromStart.start { add(File(storage, "DCIM/Camera/a.jpg"), TestMediaStore.IMAGE, "image/jpeg") }
        // The automations tool is put on the bar through its long-press sheet and opened there.
        activity.longTap(activity.getString(R.string.albums))
        activity.tap("Automations"); activity.tap("Save arrangement"); activity.tap("Automations")
        val page = activity.supportFragmentManager.findFragmentByTag("automations") as AutomationsPage
        fun shown() = FromStart.await { page.childFragmentManager.findFragmentById(R.id.automationPageContent) }
        assertTrue(shown() is AutoOrganizeSheet)
        // One finger from x = 900 to 300 px in 80 ms: a swipe to the next tab.
        val time = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 900f, MotionEvent.ACTION_MOVE to 700f, MotionEvent.ACTION_MOVE to 500f,
            MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_UP to 300f).forEachIndexed { i, (action, x) ->
            MotionEvent.obtain(time, time + 20L * i, action, x, 800f, 0).also { page.requireView().dispatchTouchEvent(it) }.recycle()
        }
        idle()
        FromStart.await { shown() as? AutoDuplicateScanPage }
    }
}
