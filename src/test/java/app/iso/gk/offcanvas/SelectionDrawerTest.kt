package app.iso.gk.offcanvas

import androidx.appcompat.app.AppCompatActivity
import app.iso.gk.R
import app.iso.gk.main.TestMediaStore
import app.iso.gk.ui.offcanvas.SelectionOffCanvas
import app.iso.gk.utils.SelectionGroupSummary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The selection drawer as the grids open it: count, groups, range mode and the screen's actions. */
@RunWith(RobolectricTestRunner::class)
class SelectionDrawerTest {
    @Test
    fun drawerShowsTheSelectionAndHandsBackTheUsersChoices() {
        TestMediaStore.install()
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        controller.get().setTheme(R.style.AppTheme)
        val activity = controller.setup().get()
        val clicked = mutableListOf<Int>()
        val removed = mutableListOf<Long>()
        var range = false
        var cancelled = false
        var closed = false
        val drawer = SelectionOffCanvas()
        drawer.setActions(listOf(
            SelectionOffCanvas.Action(R.id.actionSelectAll, R.drawable.ic_check, R.string.select_all),
            SelectionOffCanvas.Action(R.id.actionDelete, R.drawable.ic_delete, R.string.delete),
        ))
        drawer.setGroups(listOf(SelectionGroupSummary(7L, "Camera", 0, 3)))
        drawer.setCount("3 selected")
        drawer.setOnActionClick { clicked += it }
        drawer.setOnGroupRemoved { removed += it.id }
        drawer.setOnRangeModeChanged { range = it }
        drawer.setOnUserCancel { cancelled = true }
        drawer.setOnClosed { closed = true }
        drawer.show(activity.supportFragmentManager, "selectionOffCanvas")
        idle()
        val root = drawer.requireView()
        tap(root, "Delete")
        tap(root, "Range selection")
        tap(root, "Remove Camera")
        assertEquals(listOf(R.id.actionDelete), clicked)
        assertTrue(range)
        assertEquals(listOf(7L), removed)
        tap(root, activity.getString(R.string.cancel))
        assertTrue(cancelled)
        assertTrue(closed)
        assertNull(activity.supportFragmentManager.findFragmentByTag("selectionOffCanvas"))
    }
}
